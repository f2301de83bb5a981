package com.amazon.whisperlink.services;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;

import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;

/**
 * A service or callback that a {@link WPServer} serves.
 */
public interface WPProcessor {

    /**
     * Whether a service is served on an internal channel. ALLOW serves it there; DEFAULT serves
     * it only on the platform's default internal channel.
     */
    enum TransportPermission {
        ALLOW, DEFAULT
    }

    Description getDescription();

    TProcessor createProcessor();

    Object getProcessorImpl();

    TransportPermission allowTransport(TInternalCommunicationChannelFactory channel);

    void initialize(Object context);

    /**
     * Registers the service, reachable on the given internal channels, with the registrar.
     */
    void register(Registrar.Iface registrar, List<String> channelIds) throws TException;

    /**
     * Milliseconds a caller waits to connect.
     */
    int getConnectionTimeout();

    void onServerStart();

    void onServerStop();
}
