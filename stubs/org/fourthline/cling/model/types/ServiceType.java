// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: a UPnP
// service type, urn:<namespace>:service:<type>:<version>.
package org.fourthline.cling.model.types;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServiceType {

    private static final Pattern PATTERN = Pattern.compile("urn:([^:]+):service:([^:]+):([0-9]+)");

    private final String namespace;
    private final String type;
    private final int version;

    public ServiceType(String namespace, String type, int version) {
        this.namespace = namespace;
        this.type = type;
        this.version = version;
    }

    /**
     * The service type that the text names, or null.
     */
    public static ServiceType valueOf(String s) {
        Matcher m = PATTERN.matcher(s.trim());
        return m.matches() ? new ServiceType(m.group(1), m.group(2), Integer.parseInt(m.group(3))) : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ServiceType && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return "urn:" + namespace + ":service:" + type + ":" + version;
    }
}
