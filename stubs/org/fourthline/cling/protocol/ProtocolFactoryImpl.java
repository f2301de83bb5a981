// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: creates the
// protocols for received SSDP messages and HTTP requests.
package org.fourthline.cling.protocol;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.model.message.IncomingDatagramMessage;
import org.fourthline.cling.model.message.StreamRequestMessage;
import org.fourthline.cling.model.message.UpnpMessage;
import org.fourthline.cling.model.message.UpnpRequest;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.message.header.UpnpHeader;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.protocol.async.ReceivingNotification;
import org.fourthline.cling.protocol.async.ReceivingSearch;
import org.fourthline.cling.protocol.async.ReceivingSearchResponse;

public class ProtocolFactoryImpl implements ProtocolFactory {

    protected final UpnpService upnpService;

    public ProtocolFactoryImpl(UpnpService upnpService) {
        this.upnpService = upnpService;
    }

    /**
     * Byebyes and supported advertisements become notifications, M-SEARCHes searches, and
     * supported search answers search responses; other advertisements and answers are dropped.
     */
    @SuppressWarnings("unchecked")
    @Override
    public ReceivingAsync createReceivingAsync(IncomingDatagramMessage message) throws ProtocolCreationException {
        if (message.getOperation() instanceof UpnpRequest) {
            IncomingDatagramMessage<UpnpRequest> request = message;
            switch (request.getOperation().getMethod()) {
                case NOTIFY:
                    return isByeBye(request) || isSupportedServiceAdvertisement(request)
                            ? createReceivingNotification(request) : null;
                case MSEARCH:
                    return createReceivingSearch(request);
                default:
                    break;
            }
        } else if (message.getOperation() instanceof UpnpResponse) {
            return isSupportedServiceAdvertisement(message) ? createReceivingSearchResponse(message) : null;
        }
        throw new ProtocolCreationException("Protocol for incoming datagram message not found: " + message);
    }

    protected ReceivingAsync createReceivingNotification(IncomingDatagramMessage<UpnpRequest> incomingRequest) {
        return new ReceivingNotification(upnpService, incomingRequest);
    }

    protected ReceivingAsync createReceivingSearch(IncomingDatagramMessage<UpnpRequest> incomingRequest) {
        return new ReceivingSearch(upnpService, incomingRequest);
    }

    protected ReceivingAsync createReceivingSearchResponse(IncomingDatagramMessage<UpnpResponse> incomingResponse) {
        return new ReceivingSearchResponse(upnpService, incomingResponse);
    }

    public static boolean isByeBye(UpnpMessage<?> message) {
        String nts = message.getHeaders().getFirstValue(UpnpHeader.Type.NTS.getHttpName());
        return nts != null && nts.trim().equals("ssdp:byebye");
    }

    /**
     * Whether a notification's NT or a search answer's ST is one of the configuration's exclusive
     * service types; with none configured, every advertisement is.
     */
    protected boolean isSupportedServiceAdvertisement(IncomingDatagramMessage message) {
        // Here null accepts all advertisements and an empty array none; in Cling null drops all
        // (discovery off) and an empty array accepts all.
        ServiceType[] exclusive = upnpService.getConfiguration().getExclusiveServiceTypes();
        if (exclusive == null) {
            return true;
        }
        // Cling reads the type from the USN header and accepts higher versions too; here the NT or
        // ST type must be equal.
        UpnpHeader target = message.getHeaders().getFirstHeader(
                message.getOperation() instanceof UpnpRequest ? UpnpHeader.Type.NT : UpnpHeader.Type.ST);
        if (target != null) {
            for (ServiceType type : exclusive) {
                if (type.equals(target.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public ReceivingSync createReceivingSync(StreamRequestMessage requestMessage) {
        // Cling also answers POST, SUBSCRIBE, UNSUBSCRIBE and NOTIFY requests and throws
        // ProtocolCreationException where this stub returns null.
        return requestMessage.getOperation().getMethod() == UpnpRequest.Method.GET
                ? new ReceivingSync(upnpService, requestMessage) : null;
    }
}
