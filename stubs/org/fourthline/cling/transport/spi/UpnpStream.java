// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: one HTTP
// connection; its requests are answered by the protocols the factory creates.
package org.fourthline.cling.transport.spi;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.fourthline.cling.model.message.StreamRequestMessage;
import org.fourthline.cling.model.message.StreamResponseMessage;
import org.fourthline.cling.protocol.ProtocolFactory;
import org.fourthline.cling.protocol.ReceivingSync;

public abstract class UpnpStream implements Runnable {

    private static final Logger log = Logger.getLogger(UpnpStream.class.getName());

    protected final ProtocolFactory protocolFactory;

    protected UpnpStream(ProtocolFactory protocolFactory) {
        this.protocolFactory = protocolFactory;
    }

    /**
     * The answer to the request; null when nothing here answers it (404).
     */
    public StreamResponseMessage process(StreamRequestMessage requestMessage) {
        ReceivingSync protocol = protocolFactory.createReceivingSync(requestMessage);
        return protocol == null ? null : protocol.execute();
    }

    /**
     * The answer went out; no protocol here waits for that.
     */
    protected void responseSent(StreamResponseMessage responseMessage) {
        log.fine("Response sent: " + (responseMessage == null ? "404" : responseMessage.getOperation().getStatusCode()));
    }

    /**
     * The connection failed before or while answering; no protocol here waits for the answer.
     */
    protected void responseException(Throwable t) {
        log.log(Level.FINE, "HTTP connection failed", t);
    }
}
