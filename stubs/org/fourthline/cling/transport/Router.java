// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: the network
// side of a UPnP stack: SSDP over UDP multicast and the HTTP server.
package org.fourthline.cling.transport;

import java.net.InetSocketAddress;

import org.fourthline.cling.model.message.IncomingDatagramMessage;
import org.fourthline.cling.model.message.OutgoingDatagramMessage;
import org.fourthline.cling.protocol.ProtocolFactory;
import org.fourthline.cling.transport.spi.UpnpStream;

public interface Router {

    ProtocolFactory getProtocolFactory();

    boolean enable();

    boolean disable();

    void shutdown();

    /**
     * Hands a received SSDP message to the protocol that handles it.
     */
    void received(IncomingDatagramMessage message);

    /**
     * Runs an accepted HTTP connection.
     */
    void received(UpnpStream stream);

    void send(OutgoingDatagramMessage message);

    /**
     * Where the HTTP server listens; null while the router is disabled.
     */
    InetSocketAddress getStreamServerAddress();
}
