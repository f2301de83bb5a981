// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: an SSDP
// message received from the network.
package org.fourthline.cling.model.message;

import java.net.InetAddress;

public class IncomingDatagramMessage<O extends UpnpOperation> extends UpnpMessage<O> {

    private final InetAddress sourceAddress;
    private final int sourcePort;

    public IncomingDatagramMessage(O operation, InetAddress sourceAddress, int sourcePort) {
        super(operation);
        this.sourceAddress = sourceAddress;
        this.sourcePort = sourcePort;
    }

    public InetAddress getSourceAddress() {
        return sourceAddress;
    }

    public int getSourcePort() {
        return sourcePort;
    }
}
