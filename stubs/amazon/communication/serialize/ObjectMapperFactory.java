// Stand-in for the cloud messaging SDK, which no registry serves: the forms that request and
// response bodies take.
package amazon.communication.serialize;

public final class ObjectMapperFactory {

    private ObjectMapperFactory() {
    }

    public enum ContentType {
        JSON
    }
}
