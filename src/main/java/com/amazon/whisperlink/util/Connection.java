/*
 * Opens a Thrift client on one service or callback and keeps it until close. connect picks the
 * path: a null or local device, or a bridge service, goes through the platform's internal channel;
 * any other device goes over the first external channel that both has a route on the device and is
 * provided by the platform. The byte stream is wrapped in a WhisperLink transport that sends the
 * header naming service, caller and target and waits for the response code, except for the
 * in-process cache transport, which carries the target UUID itself. connect and close are
 * synchronized, so later calls share one client.
 */
package com.amazon.whisperlink.util;

import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.service.Security;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;
import com.amazon.whisperlink.transport.TWpObjectCacheTransport;

import java.util.Map;

import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * A client connection to a service or callback: on this device over an internal channel, on
 * another device over an external channel that reaches one of its routes.
 *
 * @param <I> the service's interface
 * @param <C> the service's client
 */
public class Connection<I, C extends TServiceClient> {
    private static final String TAG = "Connection";
    /**
     * Used by the no-argument connect and by connect(String).
     */
    private static final int DEFAULT_TIMEOUT_MILLIS = 30000;
    /**
     * External channels in the order they are tried.
     */
    private static final String[] PREFERRED_CHANNELS = { "inet", "cloud", "wfd", "bt" };

    private final Device device;
    private final Description description;
    private final TServiceClientFactory<C> factory;
    /**
     * Null for a direct service connection; for a callback, the internal channel the callback
     * registered with, used instead of the default internal channel.
     */
    private final String callbackChannel;
    private TTransport transport;
    private TWhisperLinkTransport whisperLinkTransport;
    private C client;

    /**
     * Called when a connection is made for a callback, or when it cannot be made.
     */
    public interface ConnectCompleteHandler<N> {
        void connectSuccess(N client) throws TException;

        void connectFail(int reason) throws TException;
    }

    public Connection(Device device, Description description, TServiceClientFactory<C> factory) {
        this.device = device;
        this.description = description;
        this.factory = factory;
        this.callbackChannel = null;
    }

    public Connection(DeviceCallback callback, TServiceClientFactory<C> factory) {
        this.device = callback.getDevice();
        this.description = callback.getCallbackService();
        this.factory = factory;
        this.callbackChannel = callback.getCommChannelId();
    }

    public I connect() throws TException {
        return connect(DEFAULT_TIMEOUT_MILLIS);
    }

    public I connect(int timeout) throws TException {
        return connect(null, timeout);
    }

    /**
     * Connects over the given external channel.
     */
    public I connect(String channel) throws TException {
        return connect(channel, DEFAULT_TIMEOUT_MILLIS);
    }

    @SuppressWarnings("unchecked")
    private synchronized I connect(String channel, int timeout) throws TException {
        // A repeated connect returns the cached client and ignores the channel and timeout it is
        // given; close clears it so the next call opens again.
        if (client != null) {
            return (I) client;
        }
        if (description == null || StringUtil.isEmpty(description.getSid())) {
            throw new TTransportException(TTransportException.UNKNOWN, "No service to connect to");
        }
        // The remote path needs the device's routes, so a null device always goes local; a bridge
        // service is reached locally even when the device is another one.
        TTransport opened = device == null || WhisperLinkUtil.isLocalDevice(device)
                || WhisperLinkUtil.isBridgeService(description)
                ? openLocal(timeout) : openRemote(channel, timeout);
        transport = opened;
        client = factory.getClient(new TBinaryProtocol(opened));
        return (I) client;
    }

    private TTransport openLocal(int timeout) throws TException {
        PlatformManager platform = PlatformManager.getPlatform();
        TInternalCommunicationChannelFactory channel = platform.getInternalChannel(description,
                callbackChannel != null ? callbackChannel : WPServer.DEFAULT_INTERNAL_CHANNEL);
        if (channel == null) {
            throw new TTransportException(TTransportException.NOT_OPEN, "No internal channel for " + description.getSid());
        }
        TTransport internal = channel.getTransport(description.getSid(), timeout);
        String target = device == null ? null : device.getUuid();
        // The cache transport passes the target UUID to the service end itself and sends no
        // header, so whisperLinkTransport stays null for it.
        if (internal instanceof TWpObjectCacheTransport) {
            ((TWpObjectCacheTransport) internal).setTargetUUID(target);
        } else {
            // Opening side with awaitResponse true and encrypted false: open writes the header and
            // throws WPTException unless the answer is WPRSP/1 200.
            whisperLinkTransport = new TWhisperLinkTransport(internal, description.getSid(),
                    description.getFriendlyName(), description.getVersion(), WhisperLinkUtil.getLocalDeviceUUID(),
                    platform.getAppId(), null, channel.getCommunicationChannelId(), true, null, null, null, null,
                    true, false);
            whisperLinkTransport.setTargetUUID(target);
            internal = whisperLinkTransport;
        }
        internal.open();
        return internal;
    }

    private TTransport openRemote(String channelId, int timeout) throws TException {
        PlatformManager platform = PlatformManager.getPlatform();
        Map<String, Route> routes = device.getRoutes();
        if (routes == null || routes.isEmpty()) {
            throw new TTransportException(TTransportException.NOT_OPEN,
                    "No route to " + WhisperLinkUtil.printDeviceUuid(device));
        }
        // An explicit channel is the only one tried; otherwise inet, cloud, wfd, bt in turn.
        // Example: routes for bt and inet with platform channels wfd and bt pick bt, since inet
        // has no platform channel.
        String[] candidates = channelId != null ? new String[] { channelId } : PREFERRED_CHANNELS;
        TExternalCommunicationChannelFactory channel = null;
        Route route = null;
        for (String candidate : candidates) {
            if (routes.containsKey(candidate) && platform.getExternalChannel(candidate) != null) {
                channel = platform.getExternalChannel(candidate);
                route = routes.get(candidate);
                break;
            }
        }
        if (channel == null) {
            throw new TTransportException(TTransportException.NOT_OPEN,
                    "No channel reaches " + WhisperLinkUtil.printDeviceUuidAndRoutes(device));
        }
        // The description's EXTERNAL_ENCRYPTION bit both selects a secure transport from the
        // channel and is sent as enc in the header.
        boolean secure = ThriftEnumBitFieldUtil.contains(description.getSecurity(), Security.EXTERNAL_ENCRYPTION);
        whisperLinkTransport = new TWhisperLinkTransport(channel.getTransport(route, secure, timeout),
                description.getSid(), description.getFriendlyName(), description.getVersion(),
                WhisperLinkUtil.getLocalDeviceUUID(), platform.getAppId(), null, channel.getCommunicationChannelId(),
                true, null, null, null, null, true, secure);
        // On a refused response open closes the stream and throws, so transport and client stay
        // unset.
        whisperLinkTransport.open();
        Log.debug(TAG, "Connected to " + description.getSid() + " on " + WhisperLinkUtil.printDeviceUuid(device)
                + " over " + channel.getCommunicationChannelId());
        return whisperLinkTransport;
    }

    public synchronized C getClient() {
        return client;
    }

    /**
     * The connection's WhisperLink transport, or null for an in-process connection.
     */
    public synchronized TWhisperLinkTransport getWhisperLinkTransport() {
        return whisperLinkTransport;
    }

    public synchronized void close() {
        // Closing a WhisperLink transport also closes any associated transport it holds.
        if (transport != null) {
            transport.close();
        }
        transport = null;
        client = null;
    }
}
