package com.amazon.whisperlink.transport;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * A channel between a service and its callers on this device. Services listen per service id.
 */
public interface TInternalCommunicationChannelFactory {

    String getCommunicationChannelId();

    /**
     * A server transport that accepts the connections made to the service id.
     */
    TServerTransport getServerTransport(String serviceId) throws TTransportException;

    /**
     * An unopened client transport to the service id.
     */
    TTransport getTransport(String serviceId, int timeout) throws TTransportException;

    TTransport getSecureTransport(String serviceId, int timeout) throws TTransportException;
}
