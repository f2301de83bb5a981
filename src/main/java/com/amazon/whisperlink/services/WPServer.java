/*
 * Runs the listeners and worker threads that serve a set of WPProcessors over the platform's
 * internal channels. start() builds the worker pool and picks each processor's channels. It opens
 * a Listener per processor and channel, registers the processor with the registrar over a
 * connection it closes afterwards, and only then calls onServerStart on all processors. Each
 * Listener accepts on its own daemon thread and hands accepted connections to a ConnectionHandler
 * on the worker pool, which puts the connection in a thread-local for getCurrentTransport while it
 * runs the processor's calls. shutdown() stops the listeners and the pool and calls onServerStop;
 * start and shutdown are synchronized, and that lock guards the listener list.
 */
package com.amazon.whisperlink.services;

import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TTransportManager;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.TaskExecutor;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Serves services and callbacks on the internal channels they allow and registers them with the
 * registrar. Each connection is served on a worker thread, where {@link #getCurrentTransport}
 * returns it.
 */
public class WPServer {
    private static final String TAG = "WPServer";
    /**
     * The platform's default internal channel.
     */
    public static final String DEFAULT_INTERNAL_CHANNEL = "unx";
    /**
     * Default size handed to the worker pool when Args doesn't set one.
     */
    private static final int DEFAULT_MAX_WORKER_THREADS = 10;
    /**
     * Force and total timeouts passed to the pool's shutDown when listening stops.
     */
    private static final long SHUTDOWN_FORCE_TIMEOUT = 2000;
    private static final long SHUTDOWN_TOTAL_TIMEOUT = 5000;

    /**
     * Set by ConnectionHandler only while it serves a connection and removed afterwards, so on a
     * worker thread getCurrentTransport returns the connection being served right now.
     */
    private static final ThreadLocal<TTransport> currentTransport = new ThreadLocal<TTransport>();

    private final Args args;
    /**
     * Listeners opened by the current start; only start and stopListening change it, both under
     * the server's lock.
     */
    private final List<Listener> listeners = new ArrayList<Listener>();
    private TaskExecutor workers;
    /**
     * Volatile as well as read under the lock in isServing; start sets it before any listener
     * opens, and stopListening clears it.
     */
    private volatile boolean serving;

    public static class Args {
        final List<WPProcessor> processors;
        int maxWorkerThreads = DEFAULT_MAX_WORKER_THREADS;

        public Args(List<WPProcessor> processors) {
            this.processors = processors;
        }

        /**
         * Returns this so calls can chain on a new Args.
         */
        public Args maxWorkerThreads(int maxWorkerThreads) {
            this.maxWorkerThreads = maxWorkerThreads;
            return this;
        }
    }

    public WPServer(Args args) {
        this.args = args;
    }

    /**
     * The connection that the calling worker thread serves, or null off a worker thread.
     */
    public static TTransport getCurrentTransport() {
        return currentTransport.get();
    }

    public synchronized boolean isServing() {
        return serving;
    }

    /**
     * Listens for every processor on its channels, registers it and then tells each processor
     * that the server started.
     */
    public synchronized void start() throws TException {
        // A second start while serving does nothing, so processors aren't listened for or
        // registered twice.
        if (serving) {
            return;
        }
        workers = new TaskExecutor(TAG);
        workers.initialize(args.maxWorkerThreads, null, true);
        serving = true;
        Connection<Registrar.Iface, Registrar.Client> conn = openRegistrarConn();
        try {
            Registrar.Iface registrar = getRegistrar(conn);
            for (WPProcessor processor : args.processors) {
                List<TInternalCommunicationChannelFactory> channels = channelsFor(processor);
                // A processor with no channel is logged and skipped; the other processors still
                // start.
                if (channels.isEmpty()) {
                    Log.error(TAG, "No internal channel for " + processor.getClass().getName());
                    continue;
                }
                List<String> channelIds = new ArrayList<String>();
                for (TInternalCommunicationChannelFactory channel : channels) {
                    channelIds.add(channel.getCommunicationChannelId());
                }
                // A callback registers first because its sid only comes back from the registrar;
                // it then listens on the first channel in the transport manager's order. Other
                // services listen on every channel under their own sid before registering, so they
                // are already accepting on all of them when registered.
                if (processor instanceof DefaultCallback) {
                    // A callback's sid comes from the registrar, on one channel.
                    channelIds = channelIds.subList(0, 1);
                    processor.register(registrar, channelIds);
                    listen(processor, channels.get(0),
                            ((DefaultCallback) processor).getRegisteredCallback().getCallbackService().getSid());
                } else {
                    for (TInternalCommunicationChannelFactory channel : channels) {
                        listen(processor, channel, processor.getDescription().getSid());
                    }
                    processor.register(registrar, channelIds);
                }
            }
        } catch (TException e) {
            // A failure stops every listener opened so far and the worker pool, and clears
            // serving, before the error reaches the caller; onServerStart is then not called.
            stopListening();
            throw e;
        } finally {
            // The registrar connection is closed on both success and failure.
            closeRegistrarConn(conn);
        }
        // Reached only after every processor is listening and registered.
        for (WPProcessor processor : args.processors) {
            processor.onServerStart();
        }
    }

    private List<TInternalCommunicationChannelFactory> channelsFor(WPProcessor processor) {
        List<TInternalCommunicationChannelFactory> channels = new ArrayList<TInternalCommunicationChannelFactory>();
        for (TInternalCommunicationChannelFactory channel : TTransportManager.getTransportManager().getInternalChannels()) {
            WPProcessor.TransportPermission permission = processor.allowTransport(channel);
            // The default channel is taken whatever the processor answers, so a processor gets at
            // least that channel whenever it is registered with the transport manager.
            if (permission == WPProcessor.TransportPermission.ALLOW
                    || DEFAULT_INTERNAL_CHANNEL.equals(channel.getCommunicationChannelId())) {
                channels.add(channel);
            }
        }
        return channels;
    }

    private void listen(WPProcessor processor, TInternalCommunicationChannelFactory channel, String sid)
            throws TTransportException {
        // The transport is listening before the listener is tracked or its thread starts, so a
        // failed bind throws out of start with nothing left to stop for this channel.
        Listener listener = new Listener(processor, channel, sid);
        listener.listen();
        listeners.add(listener);
        Thread thread = new Thread(listener, TAG + "-" + channel.getCommunicationChannelId() + "-" + sid);
        // Daemon, so accept threads never keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    private void stopListening() {
        // Each stop sets the listener's flag and interrupts its server transport, which ends its
        // accept loop.
        for (Listener listener : listeners) {
            listener.stop();
        }
        listeners.clear();
        serving = false;
        if (workers != null) {
            workers.shutDown(SHUTDOWN_FORCE_TIMEOUT, SHUTDOWN_TOTAL_TIMEOUT);
        }
    }

    /**
     * Stops serving and tells each processor that the server stopped.
     */
    public synchronized void shutdown() {
        // Calling shutdown when not serving, including after a start that failed, does nothing and
        // calls no onServerStop.
        if (!serving) {
            return;
        }
        stopListening();
        for (WPProcessor processor : args.processors) {
            processor.onServerStop();
        }
    }

    public void stop() {
        shutdown();
    }

    /**
     * Overridable hooks for reaching the registrar; start calls open, then getRegistrar, then
     * close in a finally.
     */
    protected Connection<Registrar.Iface, Registrar.Client> openRegistrarConn() throws TException {
        return WhisperLinkUtil.getRegistrarConnection();
    }

    protected void closeRegistrarConn(Connection<Registrar.Iface, Registrar.Client> registrar) {
        if (registrar != null) {
            registrar.close();
        }
    }

    protected Registrar.Iface getRegistrar(Connection<Registrar.Iface, Registrar.Client> conn) {
        return conn.getClient();
    }

    /**
     * Whether a listener whose server transport fails listens again.
     */
    protected boolean restartServicesOnExit() {
        // Off by default, so a Listener whose transport closes on its own ends. A subclass
        // returning true makes it listen again on the same channel and sid.
        return false;
    }

    /**
     * Accepts the connections to one processor on one channel.
     */
    private class Listener implements Runnable {
        private final WPProcessor processor;
        private final TInternalCommunicationChannelFactory channel;
        private final String sid;
        private volatile TServerTransport serverTransport;
        private volatile boolean stopped;

        Listener(WPProcessor processor, TInternalCommunicationChannelFactory channel, String sid) {
            this.processor = processor;
            this.channel = channel;
            this.sid = sid;
        }

        void listen() throws TTransportException {
            TServerTransport transport = channel.getServerTransport(sid);
            transport.listen();
            serverTransport = transport;
        }

        void stop() {
            stopped = true;
            TServerTransport transport = serverTransport;
            if (transport != null) {
                transport.interrupt();
            }
        }

        @Override
        public void run() {
            while (!stopped) {
                TTransport client;
                try {
                    client = serverTransport.accept();
                } catch (TTransportException e) {
                    // stop sets stopped before interrupting, so an accept that fails from that
                    // interrupt ends the loop without logging.
                    if (stopped) {
                        break;
                    }
                    // Other failure types only drop that one connection attempt; NOT_OPEN means
                    // the server transport itself is closed.
                    if (e.getType() != TTransportException.NOT_OPEN) {
                        Log.debug(TAG, "Failed connection to " + sid + ": " + e.getMessage());
                        continue;
                    }
                    Log.warning(TAG, "Server transport for " + sid + " on " + channel.getCommunicationChannelId()
                            + " closed");
                    // Ends the thread unless restarting is on and listening again succeeds.
                    if (!restartServicesOnExit() || !relisten()) {
                        break;
                    }
                    continue;
                }
                try {
                    // Each connection gets its own TProcessor from createProcessor.
                    workers.execute(new ConnectionHandler(processor.createProcessor(), client));
                } catch (RejectedExecutionException e) {
                    Log.warning(TAG, "All workers busy, dropping connection to " + sid);
                    // When the pool rejects the task, a WhisperLink transport is given response
                    // code 503 before the connection is closed.
                    if (client instanceof TWhisperLinkTransport) {
                        ((TWhisperLinkTransport) client).setResponseCode(503);
                    }
                    client.close();
                }
            }
        }

        private boolean relisten() {
            try {
                listen();
                return true;
            } catch (TTransportException e) {
                Log.error(TAG, "Cannot listen again for " + sid, e);
                return false;
            }
        }
    }

    /**
     * Serves the calls on one connection until it closes.
     */
    private static class ConnectionHandler implements Runnable {
        private final TProcessor processor;
        private final TTransport client;

        ConnectionHandler(TProcessor processor, TTransport client) {
            this.processor = processor;
            this.client = client;
        }

        @Override
        public void run() {
            currentTransport.set(client);
            try {
                if (client instanceof TWhisperLinkTransport) {
                    ((TWhisperLinkTransport) client).checkAndWrite();
                }
                TProtocol protocol = new TBinaryProtocol(client);
                // Serves one call per pass until the peer closes; that close surfaces as
                // END_OF_FILE or NOT_OPEN and is not logged.
                while (client.isOpen()) {
                    processor.process(protocol, protocol);
                }
            } catch (TTransportException e) {
                if (e.getType() != TTransportException.END_OF_FILE && e.getType() != TTransportException.NOT_OPEN) {
                    Log.debug(TAG, "Connection ended: " + e.getMessage());
                }
            } catch (TException e) {
                Log.warning(TAG, "Error while serving a call", e);
            } catch (RuntimeException e) {
                Log.error(TAG, "Service failed while serving a call", e);
            } finally {
                // Removed before the thread returns to the pool, so a later task on that thread
                // doesn't see this connection.
                currentTransport.remove();
                client.close();
            }
        }
    }
}
