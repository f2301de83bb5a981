// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: turns
// received messages into the protocols that handle them.
package org.fourthline.cling.protocol;

import org.fourthline.cling.model.message.IncomingDatagramMessage;
import org.fourthline.cling.model.message.StreamRequestMessage;

public interface ProtocolFactory {

    /**
     * The protocol for an SSDP message, or null when the message is to be dropped.
     */
    ReceivingAsync createReceivingAsync(IncomingDatagramMessage message) throws ProtocolCreationException;

    /**
     * The protocol that answers an HTTP request, or null when nothing here answers it.
     */
    ReceivingSync createReceivingSync(StreamRequestMessage requestMessage);
}
