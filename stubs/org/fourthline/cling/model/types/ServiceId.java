// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: a service's
// identifier, urn:<namespace>:serviceId:<id>.
package org.fourthline.cling.model.types;

public class ServiceId {

    private final String namespace;
    private final String id;

    public ServiceId(String namespace, String id) {
        this.namespace = namespace;
        this.id = id;
    }

    /**
     * The service identifier that the text names, or null.
     */
    public static ServiceId valueOf(String s) {
        String[] parts = s.trim().split(":");
        return parts.length == 4 && parts[0].equals("urn") && parts[2].equals("serviceId")
                ? new ServiceId(parts[1], parts[3]) : null;
    }

    @Override
    public String toString() {
        return "urn:" + namespace + ":serviceId:" + id;
    }
}
