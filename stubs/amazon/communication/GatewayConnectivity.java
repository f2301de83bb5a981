// Stand-in for the cloud messaging SDK, which no registry serves: the state of the device's
// connection to the gateway. The gateway of this machine (the shared folder) is up for a device
// whose messaging client is signed in; that state does not change while the client lives, so the
// monitors registered are never called.
package amazon.communication;

import amazon.communication.connection.ConnectionClosedDetails;

public class GatewayConnectivity {

    private static final int DISCONNECTED = 0;
    private static final int CONNECTED = 2;

    private final CommunicationManager manager;

    GatewayConnectivity(CommunicationManager manager) {
        this.manager = manager;
    }

    public void registerGatewayConnectivityMonitor(GatewayConnectivityMonitor monitor) {
    }

    public int getGatewayConnectionState() {
        return manager.isSignedIn() ? CONNECTED : DISCONNECTED;
    }

    public interface GatewayConnectivityMonitor {

        void onGatewayConnectionEstablished();

        void onGatewayConnectionClosed(ConnectionClosedDetails details);
    }
}
