// Stand-in for the cloud messaging SDK, which no registry serves:
// a connection did not open in time.
package amazon.communication;

public class TimeoutException extends Exception {

    public TimeoutException(String message) {
        super(message);
    }
}
