// Stand-in for the cloud messaging SDK, which no registry serves: the device's messaging client,
// made on first use for this device's identity and the account signed in then (see LocalCloud).
package amazon.communication;

import amazon.communication.srr.SrrManager;

import android.content.Context;

import java.io.IOException;

public final class CommunicationFactory {

    private static CommunicationManager manager;

    private CommunicationFactory() {
    }

    public static synchronized CommunicationManager getCommunicationManager(Context context) {
        if (manager == null) {
            manager = new CommunicationManager(LocalCloud.localIdentity(context), LocalCloud.account(context));
        }
        return manager;
    }

    public static GatewayConnectivity getGatewayConnectivity(Context context) throws TCommServiceDownException {
        try {
            LocalCloud.folder("endpoints");
        } catch (IOException e) {
            throw new TCommServiceDownException("The gateway can't be reached", e);
        }
        return new GatewayConnectivity(getCommunicationManager(context));
    }

    public static SrrManager getSrrManager(Context context) {
        return new SrrManager(LocalCloud.account(context));
    }
}
