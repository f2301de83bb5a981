// Stand-in for the cloud messaging SDK, which no registry serves: a cloud service, known by its
// name.
package amazon.communication.identity;

public class ServiceIdentity extends EndpointIdentity {

    static final String SERVICE = "service:";

    private final String name;

    ServiceIdentity(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return URN_PREFIX + SERVICE + DeviceIdentity.encode(name);
    }
}
