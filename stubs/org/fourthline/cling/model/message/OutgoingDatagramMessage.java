// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: an SSDP
// message to send, and where to.
package org.fourthline.cling.model.message;

import java.net.InetAddress;

public class OutgoingDatagramMessage<O extends UpnpOperation> extends UpnpMessage<O> {

    private final InetAddress destinationAddress;
    private final int destinationPort;

    public OutgoingDatagramMessage(O operation, InetAddress destinationAddress, int destinationPort) {
        super(operation);
        this.destinationAddress = destinationAddress;
        this.destinationPort = destinationPort;
    }

    public InetAddress getDestinationAddress() {
        return destinationAddress;
    }

    public int getDestinationPort() {
        return destinationPort;
    }
}
