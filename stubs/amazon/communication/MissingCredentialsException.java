// Stand-in for the cloud messaging SDK, which no registry serves:
// the device has no signed-in account to send under.
package amazon.communication;

public class MissingCredentialsException extends Exception {

    public MissingCredentialsException(String message) {
        super(message);
    }
}
