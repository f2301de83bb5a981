// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: settings of the
// HTTP server over Apache HttpCore.
package org.fourthline.cling.transport.impl.apache;

public class StreamServerConfigurationImpl {

    private final int listenPort;

    /**
     * @param listenPort 0: a port the system picks
     */
    public StreamServerConfigurationImpl(int listenPort) {
        this.listenPort = listenPort;
    }

    public int getListenPort() {
        return listenPort;
    }

    /**
     * How long a connection may stay idle.
     */
    public int getDataWaitTimeoutSeconds() {
        return 60;
    }
}
