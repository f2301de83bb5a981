// Stand-in for the cloud messaging SDK, which no registry serves: a request to a cloud service
// could not be delivered.
package amazon.communication;

public class RequestFailedException extends Exception {

    public RequestFailedException(String message) {
        super(message);
    }
}
