// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: answers an
// M-SEARCH for each local device and target that the search asks for.
package org.fourthline.cling.protocol.async;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.model.message.IncomingDatagramMessage;
import org.fourthline.cling.model.message.UpnpRequest;
import org.fourthline.cling.model.message.header.UpnpHeader;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.protocol.Advertisements;
import org.fourthline.cling.protocol.ReceivingAsync;

public class ReceivingSearch extends ReceivingAsync<IncomingDatagramMessage<UpnpRequest>> {

    private static final String ALL = "ssdp:all";

    public ReceivingSearch(UpnpService upnpService, IncomingDatagramMessage<UpnpRequest> inputMessage) {
        super(upnpService, inputMessage);
    }

    /**
     * Answers at once in this stub, whereas Cling's ReceivingSearch first sleeps for a random time
     * within the search's MX value.
     */
    @Override
    protected void execute() {
        IncomingDatagramMessage<UpnpRequest> search = getInputMessage();
        UpnpHeader searchTarget = search.getHeaders().getFirstHeader(UpnpHeader.Type.ST);
        if (searchTarget == null) {
            return;
        }
        String wanted = searchTarget.getString();
        for (LocalDevice device : getUpnpService().getRegistry().getLocalDevices()) {
            for (String target : device.getTargets()) {
                if (wanted.equals(ALL) || wanted.equals(target)) {
                    getUpnpService().getRouter().send(Advertisements.searchResponse(getUpnpService(),
                            device, target, search.getSourceAddress(), search.getSourcePort()));
                }
            }
        }
    }
}
