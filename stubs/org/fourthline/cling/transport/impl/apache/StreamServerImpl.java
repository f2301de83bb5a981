// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: the HTTP server
// over Apache HttpCore: its socket, connection parameters and router. The accept loop and stop are
// the application's.
package org.fourthline.cling.transport.impl.apache;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.fourthline.cling.transport.Router;
import org.fourthline.cling.transport.spi.StreamServer;

public abstract class StreamServerImpl implements StreamServer {

    private static final int BACKLOG = 50;

    protected final StreamServerConfigurationImpl configuration;
    protected final HttpParams globalParams = new BasicHttpParams();
    protected Router router;
    protected ServerSocket serverSocket;

    public StreamServerImpl(StreamServerConfigurationImpl configuration) {
        this.configuration = configuration;
    }

    @Override
    public synchronized void init(InetAddress bindAddress, Router router) throws IOException {
        this.router = router;
        serverSocket = new ServerSocket(configuration.getListenPort(), BACKLOG, bindAddress);
        globalParams.setIntParameter(CoreConnectionPNames.SO_TIMEOUT,
                configuration.getDataWaitTimeoutSeconds() * 1000);
        globalParams.setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true);
    }

    @Override
    public synchronized int getPort() {
        return serverSocket.getLocalPort();
    }
}
