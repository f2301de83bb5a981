package com.amazon.whisperlink.transport;

import com.amazon.whisperlink.service.Route;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * A channel between devices, such as the network.
 */
public interface TExternalCommunicationChannelFactory {

    String getCommunicationChannelId();

    TServerTransport getServerTransport() throws TTransportException;

    TServerTransport getSecureServerTransport() throws TTransportException;

    /**
     * An unopened client transport to a device's route on this channel.
     */
    TTransport getTransport(Route route, boolean secure, int timeout) throws TTransportException;

    /**
     * How other devices reach this device on this channel, or null when it can't be reached.
     */
    Route getRoute();

    /**
     * Whether the channel may stay up while the device sleeps.
     */
    boolean isAvailableOnSleep();

    void start();

    void stop();
}
