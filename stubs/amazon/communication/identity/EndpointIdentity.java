// Stand-in for the cloud messaging SDK, which no registry serves: who sends or receives a
// message. Its text form is its URN, which EndpointIdentityFactory.createFromUrn reads back.
package amazon.communication.identity;

public abstract class EndpointIdentity {

    static final String URN_PREFIX = "urn:tcomm:";

    @Override
    public abstract String toString();

    @Override
    public boolean equals(Object other) {
        return other instanceof EndpointIdentity && toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
