// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: handles one
// received SSDP message, on an executor thread.
package org.fourthline.cling.protocol;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.model.message.UpnpMessage;

public abstract class ReceivingAsync<M extends UpnpMessage> implements Runnable {

    private static final Logger log = Logger.getLogger(ReceivingAsync.class.getName());

    private final UpnpService upnpService;
    private final M inputMessage;

    protected ReceivingAsync(UpnpService upnpService, M inputMessage) {
        this.upnpService = upnpService;
        this.inputMessage = inputMessage;
    }

    public UpnpService getUpnpService() {
        return upnpService;
    }

    public M getInputMessage() {
        return inputMessage;
    }

    @Override
    public void run() {
        try {
            execute();
        } catch (Exception e) {
            log.log(Level.WARNING, "Handling " + getClass().getSimpleName() + " failed", e);
        }
    }

    protected abstract void execute() throws Exception;
}
