// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: searches
// the network for devices; the answers reach the registry through the router.
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.model.message.OutgoingDatagramMessage;
import org.fourthline.cling.model.message.UpnpRequest;
import org.fourthline.cling.model.message.header.UpnpHeader;
import org.fourthline.cling.transport.RouterImpl;

public class ControlPoint {

    private static final int MX_SECONDS = 3;

    private final UpnpService upnpService;

    public ControlPoint(UpnpService upnpService) {
        this.upnpService = upnpService;
    }

    /**
     * Multicasts an M-SEARCH for the given search target.
     */
    public void search(UpnpHeader searchType) {
        OutgoingDatagramMessage<UpnpRequest> search = new OutgoingDatagramMessage<UpnpRequest>(
                new UpnpRequest(UpnpRequest.Method.MSEARCH), RouterImpl.SSDP_GROUP, RouterImpl.SSDP_PORT);
        search.getHeaders().add(UpnpHeader.Type.HOST.getHttpName(), RouterImpl.SSDP_HOST);
        search.getHeaders().add(UpnpHeader.Type.MAN.getHttpName(), "\"ssdp:discover\"");
        search.getHeaders().add(UpnpHeader.Type.MX.getHttpName(), String.valueOf(MX_SECONDS));
        search.getHeaders().add(UpnpHeader.Type.ST, searchType);
        upnpService.getRouter().send(search);
    }
}
