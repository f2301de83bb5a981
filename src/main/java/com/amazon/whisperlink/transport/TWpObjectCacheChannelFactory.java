/*
 * Connects in-process callers to services through a static registry keyed by service id. A
 * service's server transport registers itself on listen and unregisters on close; a caller's
 * transport, on open, hands its service-side end to connect, which queues it for that server's
 * accept. Connecting fails when no server is registered for the id or the registered one has
 * stopped listening. Close queues a marker so that a thread blocked in accept wakes and throws.
 */
package com.amazon.whisperlink.transport;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * The in-process "cache" channel: services and their callers in this process talk over
 * in-memory byte pipes.
 */
public class TWpObjectCacheChannelFactory implements TInternalCommunicationChannelFactory {
    public static final String CHANNEL_ID = "cache";

    /**
     * Shared by every factory instance; a second listen for the same id replaces the earlier
     * entry, and remove(serviceId, this) on close removes only an entry that is still this server.
     */
    private static final Map<String, CacheServerTransport> servers =
            new ConcurrentHashMap<String, CacheServerTransport>();

    @Override
    public String getCommunicationChannelId() {
        return CHANNEL_ID;
    }

    @Override
    public TServerTransport getServerTransport(String serviceId) throws TTransportException {
        return new CacheServerTransport(serviceId);
    }

    @Override
    public TTransport getTransport(String serviceId, int timeout) throws TTransportException {
        return new TWpObjectCacheTransport(serviceId);
    }

    @Override
    public TTransport getSecureTransport(String serviceId, int timeout) throws TTransportException {
        // The connection never leaves the process.
        return getTransport(serviceId, timeout);
    }

    static void connect(String serviceId, TWpObjectCacheTransport serverEnd) throws TTransportException {
        CacheServerTransport server = servers.get(serviceId);
        // The pending queue is unbounded, so offer refuses only when the server is no longer
        // listening.
        if (server == null || !server.offer(serverEnd)) {
            throw new TTransportException(TTransportException.NOT_OPEN, "No service listening for " + serviceId);
        }
    }

    private static class CacheServerTransport extends TServerTransport {
        private final String serviceId;
        private final BlockingQueue<Object> pending = new LinkedBlockingQueue<Object>();
        /**
         * Queued by close so accept can tell a shutdown from a real connection and throw instead
         * of returning it.
         */
        private final Object closedMark = new Object();
        private volatile boolean listening;

        CacheServerTransport(String serviceId) {
            this.serviceId = serviceId;
        }

        boolean offer(TWpObjectCacheTransport serverEnd) {
            return listening && pending.offer(serverEnd);
        }

        @Override
        public void listen() throws TTransportException {
            listening = true;
            servers.put(serviceId, this);
        }

        @Override
        public TTransport accept() throws TTransportException {
            if (!listening) {
                throw new TTransportException(TTransportException.NOT_OPEN, "Not listening for " + serviceId);
            }
            try {
                Object next = pending.take();
                if (next == closedMark) {
                    throw new TTransportException(TTransportException.NOT_OPEN, "Closed: " + serviceId);
                }
                return (TTransport) next;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new TTransportException(TTransportException.UNKNOWN, e);
            }
        }

        @Override
        public void close() {
            // The listening check makes a repeated close do nothing, so the marker is queued at
            // most once per listen.
            if (listening) {
                listening = false;
                servers.remove(serviceId, this);
                pending.offer(closedMark);
            }
        }

        @Override
        public void interrupt() {
            close();
        }
    }
}
