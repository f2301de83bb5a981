// Stand-in for the cloud messaging SDK, which no registry serves:
// no connection to the endpoint could be made.
package amazon.communication;

public class ConnectionAcquisitionFailedException extends Exception {

    public ConnectionAcquisitionFailedException(String message) {
        super(message);
    }

    public ConnectionAcquisitionFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
