// Stand-in for the cloud messaging SDK, which no registry serves:
// a message handler could not be registered or removed.
package amazon.communication;

public class RegistrationFailedException extends Exception {

    public RegistrationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
