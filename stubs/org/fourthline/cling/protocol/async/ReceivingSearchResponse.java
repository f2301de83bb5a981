// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: handles a
// device's answer to a search.
package org.fourthline.cling.protocol.async;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.model.message.IncomingDatagramMessage;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.protocol.ReceivingAsync;
import org.fourthline.cling.protocol.RetrieveRemoteDescriptors;

public class ReceivingSearchResponse extends ReceivingAsync<IncomingDatagramMessage<UpnpResponse>> {

    public ReceivingSearchResponse(UpnpService upnpService, IncomingDatagramMessage<UpnpResponse> inputMessage) {
        super(upnpService, inputMessage);
    }

    @Override
    protected void execute() {
        if (getInputMessage().getOperation().getStatusCode() == 200) {
            RetrieveRemoteDescriptors.discover(getUpnpService(), getInputMessage());
        }
    }
}
