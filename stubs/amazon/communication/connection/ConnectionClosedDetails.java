// Stand-in for the cloud messaging SDK, which no registry serves: why a gateway connection closed.
package amazon.communication.connection;

public class ConnectionClosedDetails {
}
