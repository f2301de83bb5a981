// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: handles a
// device's alive or byebye notification.
package org.fourthline.cling.protocol.async;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.model.message.IncomingDatagramMessage;
import org.fourthline.cling.model.message.UpnpRequest;
import org.fourthline.cling.model.message.header.UpnpHeader;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.protocol.ProtocolFactoryImpl;
import org.fourthline.cling.protocol.ReceivingAsync;
import org.fourthline.cling.protocol.RetrieveRemoteDescriptors;

public class ReceivingNotification extends ReceivingAsync<IncomingDatagramMessage<UpnpRequest>> {

    public ReceivingNotification(UpnpService upnpService, IncomingDatagramMessage<UpnpRequest> inputMessage) {
        super(upnpService, inputMessage);
    }

    @Override
    protected void execute() {
        if (ProtocolFactoryImpl.isByeBye(getInputMessage())) {
            UDN udn = UDN.valueOf(getInputMessage().getHeaders().getFirstValue(UpnpHeader.Type.USN.getHttpName()));
            RemoteDevice device = udn == null ? null : getUpnpService().getRegistry().getRemoteDevice(udn, false);
            if (device != null) {
                getUpnpService().getRegistry().removeDevice(device);
            }
        } else {
            RetrieveRemoteDescriptors.discover(getUpnpService(), getInputMessage());
        }
    }
}
