/*
 * Decides which cling protocol handles each incoming UDP datagram, and adds a passive mode that
 * filters discovery traffic. The reaction mode is set through setReactionMode and read on every
 * createReceivingAsync call. While it is Passive, NOTIFY requests, M-SEARCH requests and search
 * responses are screened, and a null return drops the message; in any other mode the work goes to
 * the ProtocolFactoryImpl base class. The allowed-target set, managed by the add, remove and clear
 * methods, is checked only for M-SEARCH requests, against the request's ST or NT header value.
 */
package com.amazon.whisperlink.android.upnp;

import com.amazon.whisperlink.core.android.explorers.AmazonUpnpService;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.model.message.IncomingDatagramMessage;
import org.fourthline.cling.model.message.UpnpRequest;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.message.header.UpnpHeader;
import org.fourthline.cling.protocol.ProtocolCreationException;
import org.fourthline.cling.protocol.ProtocolFactory;
import org.fourthline.cling.protocol.ProtocolFactoryImpl;
import org.fourthline.cling.protocol.ReceivingAsync;

public class AmazonProtocolFactory extends ProtocolFactoryImpl {

    private static final Logger log = Logger.getLogger(ProtocolFactory.class
            .getName());
    /**
     * Volatile because it is set from one thread and read by the datagram-receiving path. It
     * starts as null, and null counts as not passive, so until a mode is set every message goes to
     * the base factory.
     */
    private volatile AmazonUpnpService.ReactionMode mReactionMode;
    /**
     * Synchronized because targets can be added or removed while datagrams are being checked.
     * Entries are matched with equals against the ST or NT header's getValue() object, so they
     * must be of the same type as that value to ever match.
     */
    private Set<Object> mTargetList = Collections.synchronizedSet(new HashSet<Object>());

    public AmazonProtocolFactory(UpnpService upnpService) {
        super(upnpService);
    }

    public boolean isPassive() {
        return this.mReactionMode == AmazonUpnpService.ReactionMode.Passive;
    }

    public AmazonUpnpService.ReactionMode getReactionMode() {
        return this.mReactionMode;
    }

    public void setReactionMode(AmazonUpnpService.ReactionMode reaction) {
        this.mReactionMode = reaction;

    }

    public void addAllowedTarget(Object target) {
        mTargetList.add(target);
    }

    public void removeAllowedTarget(Object target) {
        mTargetList.remove(target);
    }

    public void clearAllowedTargets() {
        mTargetList.clear();
    }

    /**
     * In passive mode a null return means no protocol runs, so the datagram is silently ignored. A
     * request method other than NOTIFY or M-SEARCH, or an operation that is neither a request nor
     * a response, ends in a ProtocolCreationException.
     */
    @SuppressWarnings("unchecked")
    @Override
    public ReceivingAsync createReceivingAsync(
            IncomingDatagramMessage message) throws ProtocolCreationException {

        ReceivingAsync async = null;
        if (isPassive()) {

            if (log.isLoggable(Level.FINE)) {
                log.fine("Creating protocol for incoming asynchronous: "
                        + message);
            }

            if (message.getOperation() instanceof UpnpRequest) {

                IncomingDatagramMessage<UpnpRequest> incomingRequest = message;

                switch (incomingRequest.getOperation().getMethod()) {

                    case NOTIFY:

                        // Because && binds tighter than ?:, a NOTIFY is dropped only when it is
                        // neither a bye-bye nor a supported service advertisement; bye-byes always
                        // pass, so departing devices are still removed.
                        return !isByeBye(incomingRequest)
                                && !isSupportedServiceAdvertisement(incomingRequest) ? null
                                : createReceivingNotification(incomingRequest);

                    case MSEARCH:
                        // With no allowed targets, or no ST/NT header, the search gets no reply
                        // protocol in passive mode.
                        if (isTargetAllowed(message)) {
                            async = createReceivingSearch(incomingRequest);
                        }
                        return async;

                    default:
                        break;
                }

            } else if (message.getOperation() instanceof UpnpResponse) {

                IncomingDatagramMessage<UpnpResponse> incomingResponse = message;

                // Search responses get the same advertisement filter as NOTIFY, but without the
                // bye-bye exception.
                if (isSupportedServiceAdvertisement(incomingResponse)) {
                    async = createReceivingSearchResponse(incomingResponse);
                }

                return async;
            }

            throw new ProtocolCreationException(
                    "Protocol for incoming datagram message not found: "
                            + message);

        } else {
            // Non-passive modes keep cling's standard handling of every datagram.
            async = super.createReceivingAsync(message);
        }
        return async;
    }

    private boolean isTargetAllowed(IncomingDatagramMessage message) {

        boolean allowed = false;
        // An empty set means nothing is allowed, so passive mode answers no searches until a
        // target is added.
        if (mTargetList != null && mTargetList.size() != 0) {
            UpnpHeader targetHeader = message.getHeaders().getFirstHeader(
                    UpnpHeader.Type.ST);
            // M-SEARCH carries ST, so NT is only a fallback for messages that use a
            // notification-type header instead.
            if (targetHeader == null)
                targetHeader = message.getHeaders().getFirstHeader(
                        UpnpHeader.Type.NT);

            if (log.isLoggable(Level.FINE)) {
                log.fine("Passive Mode, is Target "
                        + (targetHeader == null ? "<none>" : targetHeader
                                .getValue()) + " allowed?");
            }

            if (targetHeader != null) {
                Object target = targetHeader.getValue();

                allowed = mTargetList.contains(target);
            }
        }
        return allowed;
    }
}
