// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: the HTTP
// server of a UPnP stack; it runs on its own thread.
package org.fourthline.cling.transport.spi;

import java.io.IOException;
import java.net.InetAddress;

import org.fourthline.cling.transport.Router;

public interface StreamServer extends Runnable {

    void init(InetAddress bindAddress, Router router) throws IOException;

    int getPort();

    void stop();
}
