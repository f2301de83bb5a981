// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: the SSDP
// messages that advertise a local device: notifications and answers to searches.
package org.fourthline.cling.protocol;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.model.message.OutgoingDatagramMessage;
import org.fourthline.cling.model.message.UpnpHeaders;
import org.fourthline.cling.model.message.UpnpOperation;
import org.fourthline.cling.model.message.UpnpRequest;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.message.header.UpnpHeader.Type;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.transport.RouterImpl;

public class Advertisements {

    private static final String SERVER = System.getProperty("os.name") + "/"
            + System.getProperty("os.version") + " UPnP/1.0 Cling/2.0";

    /**
     * The multicast notification that the device is alive (or leaving) under the target.
     */
    public static OutgoingDatagramMessage<UpnpRequest> notification(UpnpService upnpService,
            LocalDevice device, String target, boolean alive) {
        OutgoingDatagramMessage<UpnpRequest> message = new OutgoingDatagramMessage<UpnpRequest>(
                new UpnpRequest(UpnpRequest.Method.NOTIFY), RouterImpl.SSDP_GROUP, RouterImpl.SSDP_PORT);
        UpnpHeaders headers = message.getHeaders();
        headers.add(Type.HOST.getHttpName(), RouterImpl.SSDP_HOST);
        headers.add(Type.NT.getHttpName(), target);
        headers.add(Type.NTS.getHttpName(), alive ? "ssdp:alive" : "ssdp:byebye");
        headers.add(Type.USN.getHttpName(), usn(device, target));
        if (alive) {
            addAliveHeaders(upnpService, device, message);
        }
        return message;
    }

    /**
     * The unicast answer to a search for the target.
     */
    public static OutgoingDatagramMessage<UpnpResponse> searchResponse(UpnpService upnpService,
            LocalDevice device, String target, InetAddress searcher, int searcherPort) {
        OutgoingDatagramMessage<UpnpResponse> message = new OutgoingDatagramMessage<UpnpResponse>(
                new UpnpResponse(200, "OK"), searcher, searcherPort);
        message.getHeaders().add(Type.ST.getHttpName(), target);
        message.getHeaders().add(Type.USN.getHttpName(), usn(device, target));
        message.getHeaders().add(Type.EXT.getHttpName(), "");
        addAliveHeaders(upnpService, device, message);
        return message;
    }

    private static String usn(LocalDevice device, String target) {
        String udn = device.getIdentity().getUdn().toString();
        return udn.equals(target) ? udn : udn + "::" + target;
    }

    private static void addAliveHeaders(UpnpService upnpService, LocalDevice device,
            OutgoingDatagramMessage<? extends UpnpOperation> message) {
        InetSocketAddress http = upnpService.getRouter().getStreamServerAddress();
        UpnpHeaders headers = message.getHeaders();
        headers.add(Type.MAX_AGE.getHttpName(), "max-age=" + device.getIdentity().getMaxAgeSeconds());
        headers.add(Type.SERVER.getHttpName(), SERVER);
        if (http != null) {
            headers.add(Type.LOCATION.getHttpName(), "http://" + http.getAddress().getHostAddress() + ":"
                    + http.getPort() + ReceivingSync.getDescriptorPath(device.getIdentity().getUdn()));
        }
    }
}
