// Stand-in for the cloud messaging SDK, which no registry serves:
// the messaging service can't be reached.
package amazon.communication;

public class TCommServiceDownException extends Exception {

    public TCommServiceDownException(String message, Throwable cause) {
        super(message, cause);
    }
}
