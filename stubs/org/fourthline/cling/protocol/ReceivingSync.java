// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: answers an
// HTTP request for a local device's description.
package org.fourthline.cling.protocol;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.binding.xml.DescriptorBindingException;
import org.fourthline.cling.model.UnsupportedDataException;
import org.fourthline.cling.model.message.StreamRequestMessage;
import org.fourthline.cling.model.message.StreamResponseMessage;
import org.fourthline.cling.model.message.UpnpHeaders;
import org.fourthline.cling.model.message.UpnpMessage;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.types.UDN;

/**
 * Concrete in this stub and able to serve device descriptions only, unlike Cling, where
 * ReceivingSync is an abstract generic base for synchronous protocols and descriptors are served
 * by a subclass.
 */
public class ReceivingSync {

    private final UpnpService upnpService;
    private final StreamRequestMessage inputMessage;

    public ReceivingSync(UpnpService upnpService, StreamRequestMessage inputMessage) {
        this.upnpService = upnpService;
        this.inputMessage = inputMessage;
    }

    public static String getDescriptorPath(UDN udn) {
        return "/dev/" + udn.getIdentifierString() + "/desc";
    }

    /**
     * The description of the local device that the path names, with the configuration's extra
     * headers for it; null when the path names none.
     */
    public StreamResponseMessage execute() {
        String path = inputMessage.getUri().getPath();
        for (LocalDevice device : upnpService.getRegistry().getLocalDevices()) {
            if (getDescriptorPath(device.getIdentity().getUdn()).equals(path)) {
                UpnpServiceConfiguration configuration = upnpService.getConfiguration();
                StreamResponseMessage response = new StreamResponseMessage(new UpnpResponse(200, "OK"));
                response.getHeaders().add("Content-Type", "text/xml; charset=\"utf-8\"");
                UpnpHeaders extra = configuration.getExtraDeviceHeaders(device);
                if (extra != null) {
                    response.getHeaders().putAll(extra);
                }
                try {
                    response.setBody(UpnpMessage.BodyType.STRING,
                            configuration.getDeviceDescriptorBinderUDA10().generate(device));
                } catch (DescriptorBindingException e) {
                    throw new UnsupportedDataException("Cannot describe " + device, e);
                }
                return response;
            }
        }
        return null;
    }
}
