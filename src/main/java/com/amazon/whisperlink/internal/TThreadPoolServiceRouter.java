/*
 * Accepts connections on a server transport and connects each one to a locally registered service
 * or callback. serve() listens, then loops on accept and hands each client to a connection pool as
 * a TransportConnection. That task checks the target's description through the registrar, gets an
 * internal route, writes connection headers, and starts TransportBridge tasks on the bridge pool
 * that copy bytes in each direction. The stopped_ flag is shared by serve(), stop(), start() and
 * setServerTransport(). When the router created its own bridge pool, both pools are shut down
 * after the accept loop ends.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.services.ServiceInfo;
import com.amazon.whisperlink.transport.TWhisperLinkServerTransport;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.TaskExecutor;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.thrift.TException;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Routes incoming connections to registered services and callbacks. Accepted connections are handed to a connection
 * pool, and the data is bridged between the client and the service by the transport bridge pool. NOTE: If the router
 * is given an executor, it will never shut it down.
 */
public class TThreadPoolServiceRouter {

    /**
     * Bridge pool size used when maxThreads is zero or negative, such as the -1 passed by the
     * five-argument constructor.
     */
    private static final int DEF_MAX_THREADS = 30;
    /**
     * Limit on consecutive accept failures. Because the counter is reset after each successful
     * accept, the fourth TTransportException in a row (other than NOT_OPEN) ends serve().
     */
    private static final int MAX_ACCEPT_RETRIES = 3;
    /**
     * Number of passes of the connect loop in TransportConnection.run. Each pass that fails with
     * NOT_OPEN deregisters the target before the next pass.
     */
    static final int MAX_SERVICE_START_ATTEMPTS = 2;

    private static final String TRANSPORT_BRIDGE_POOL_NAME = "TransportBridgePool";
    private static final String CONN_INIT_POOL_NAME = "ConnInitPool";

    /**
     * How long handleService lets registrar.startAndWait wait for a service to start, which is 30
     * 000 ms.
     */
    private static long LAUNCHER_WAIT_TIME = TimeUnit.SECONDS.toMillis(30);

    private TServerTransport serverTransport_;

    /**
     * Per instance, because the constructor prefixes it with the channel name.
     */
    private String TAG = "TThreadPoolServiceRouter";
    private final AtomicBoolean stopped_ = new AtomicBoolean();
    /**
     * connectionService runs one TransportConnection per accepted client. transportBridgePool runs
     * the copy tasks, two per connection plus one when there is an associated transport.
     */
    private TaskExecutor transportBridgePool, connectionService;
    private final RegistrarService registrar;

    /**
     * True only when the router built transportBridgePool itself. Only then does serve() shut down
     * both pools.
     */
    private boolean shutdownExecutor;
    private final boolean isSecure;
    /**
     * Passed as the two timeout arguments, in milliseconds, to TaskExecutor.shutDown when serve()
     * ends.
     */
    private static final long TIMEOUT_BEFORE_FORCE = 2000;
    private static final long TOTAL_TIMEOUT = 5000;

    private final String channel;

    /**
     * When executorService is null, a bridge pool is built from maxThreads. Otherwise the given
     * executor is used as the bridge pool and is left running.
     */
    public TThreadPoolServiceRouter(TServerTransport serverTransport, RegistrarService registrar, int maxThreads,
                                    TaskExecutor executorService, boolean isSecure, String channel) {

        // For example, channel "inet" gives the tag "TThreadPoolServiceRouter: INET: ", and a null
        // channel gives "... null: ".
        TAG = String.format("%s: %s: ", TAG, ((channel == null ? "null" : channel.toUpperCase())));
        this.isSecure = isSecure;
        if (executorService == null) {
            initExecutorService(maxThreads);
            shutdownExecutor = true;
        } else {
            shutdownExecutor = false;
            transportBridgePool = executorService;
        }

        // The connection pool is created here whether or not an executor was supplied.
        connectionService = new TaskExecutor(CONN_INIT_POOL_NAME);
        connectionService.initialize(15, null, true);

        this.registrar = registrar;
        this.serverTransport_ = serverTransport;
        this.channel = channel;
    }

    /**
     * Passes -1 for maxThreads, so a router-built bridge pool gets DEF_MAX_THREADS threads.
     */
    public TThreadPoolServiceRouter(TServerTransport serverTransport, RegistrarService registrar, boolean isSecure,
                                    TaskExecutor executorService, String channel) {
        this(serverTransport, registrar, -1, executorService, isSecure, channel);
    }

    /**
     * Replacing the transport is allowed only when none is set or the router has been stopped.
     */
    public void setServerTransport(TServerTransport serverTransport) {
        if (serverTransport_ != null && !stopped_.get()) {
            throw new IllegalStateException(
                    "Cannot reset an active server transport for channel :" + channel + ". is secure? :" + isSecure);
        }
        serverTransport_ = serverTransport;
    }

    public String getChannel() {
        return channel;
    }

    public boolean isSecure() {
        return isSecure;
    }

    /**
     * For example, 7 becomes 8, 8 stays 8, and 0 or -1 gives 30.
     */
    private void initExecutorService(int maxWorkThreads) {
        int numThreads = DEF_MAX_THREADS;

        // Round an odd thread count up to the next even number
        if (maxWorkThreads > 0) {
            numThreads = (maxWorkThreads % 2) == 0 ? maxWorkThreads : (maxWorkThreads + 1);
        }

        transportBridgePool = new TaskExecutor(TRANSPORT_BRIDGE_POOL_NAME);
        transportBridgePool.initialize(numThreads);
    }

    public boolean isStopped() {
        return stopped_.get();
    }

    /**
     * Blocks the calling thread until the router is stopped or accept fails in a way that ends the
     * loop. Each failure path interrupts the server transport before throwing.
     */
    public void serve() throws TTransportException {
        if (stopped_.get() || serverTransport_ == null) {
            stopServerTransport();
            throw new IllegalStateException(
                    "Fail to serve the thread pool, stopped=" + stopped_.get() + ", serverTransport=" + serverTransport_);
        }

        int retryCounter = 0;
        try {
            // If listen fails, the transport is interrupted and the error is rethrown, so the
            // accept loop never starts.
            serverTransport_.listen();
        } catch (TTransportException tte) {
            stopServerTransport();
            throw new TTransportException("Error occurred during listening", tte);
        }

        // stop() sets stopped_ from another thread, and the flag is checked on every pass.
        while (!stopped_.get()) {
            TTransport client;

            try {
                client = serverTransport_.accept();

            } catch (WPTException e) {
                Log.metric(TAG, String.format("%s%s_%s", "ROUTER_WPTE_ERROR_CODE_", e.getType(), channel),
                        Log.LogHandler.Metrics.COUNTER, 1);
                Log.info(TAG, "Incoming connection exception. Code: " + e.getType() + " in " + channel + ": is secure? " + isSecure);
                // Code 699 only changes what is logged. Both this branch and the warning below
                // continue the loop without touching retryCounter.
                if (e.getType() == 699) {
                    Log.debug(TAG, "Remote side closed prematurely. Ignoring exception.");
                    continue;
                }

                Log.warning(TAG, "Incoming exception failed: ", e);
                continue;
            } catch (TTransportException tte) {
                Log.metric(TAG, String.format("%s%s_%s", "ROUTER_TTE_ERROR_CODE_", tte.getType(), channel),
                        Log.LogHandler.Metrics.COUNTER, 1);
                // The limit is checked before the NOT_OPEN test. A NOT_OPEN failure ends serve()
                // at once, without using up any retries.
                if (retryCounter == MAX_ACCEPT_RETRIES) {
                    stopServerTransport();
                    throw new TTransportException("Threadpool router server transport reaches maximum retry", tte);
                }

                if (tte.getType() == TTransportException.NOT_OPEN) {
                    // Server transport closed by other reason
                    Log.info(TAG, "Server socket is not open, recover router and try again");
                    stopServerTransport();
                    throw new TTransportException("Threadpool router server transport is not open", tte);
                }

                // try again
                retryCounter++;
                continue;
            }

            // Only consecutive accept failures count toward MAX_ACCEPT_RETRIES.
            retryCounter = 0;

            // wrap around client in TransportConnection(client)
            if (!stopped_.get()) {
                try {
                    connectionService.execute(new TransportConnection(client));
                } catch (RejectedExecutionException ree) {
                    // We were able to get the connection on this thread but
                    // have all other threads tied up?
                    Log.error(TAG, "Execution Rejected, this should not be possible if shutdowns are called correctly", ree);
                    // Sets response code 504 on the rejected client before closing it.
                    if (client instanceof TWhisperLinkTransport) {
                        ((TWhisperLinkTransport) client).setResponseCode(504);
                    }

                    if (client != null && client.isOpen()) {
                        client.close();
                    }
                }
            } else {
                if (client != null && client.isOpen()) {
                    client.close();
                }

                break;
            }

        }
        // An executor supplied by the caller is not shut down here. The connection pool is also
        // left running in that case.
        if (shutdownExecutor) {
            connectionService.shutDown(TIMEOUT_BEFORE_FORCE, TOTAL_TIMEOUT);
            transportBridgePool.shutDown(TIMEOUT_BEFORE_FORCE, TOTAL_TIMEOUT);
        }

    }

    /**
     * A null transport is only logged.
     */
    private void stopServerTransport() {
        if (serverTransport_ != null) {
            serverTransport_.interrupt();
        } else {
            Log.debug(TAG, "Server socket null when stopping :" + channel + ": is secure? :" + isSecure);
        }
    }

    /**
     * compareAndSet makes sure only the first call after a start interrupts the transport. Later
     * calls just log.
     */
    public void stop() {
        if (stopped_.compareAndSet(false, true)) {
            stopServerTransport();
        } else {
            Log.debug(TAG, "Server socket already closed :" + channel + ": is secure? :" + isSecure);
        }
    }

    /**
     * Only clears the stopped flag. serve() must be called again to listen and accept.
     */
    public void start() {
        stopped_.compareAndSet(true, false);
    }

    public boolean hasTWhisperLinkTransport() {
        return serverTransport_ instanceof TWhisperLinkServerTransport;
    }

    /**
     * Copies bytes one way, from in_ to out_, until a read returns nothing or an exception ends
     * the copy. Then it closes both transports.
     */
    private static class TransportBridge implements Runnable {

        private static final String TAG = "TThreadPoolServiceRouter.TransportBridge";
        private final TTransport in_;
        private final TTransport out_;
        private final String ident_;

        public TransportBridge(TTransport in, TTransport out, String ident) {
            this.in_ = in;
            this.out_ = out;
            this.ident_ = ident;
        }

        @Override
        public void run() {
            Log.debug(TAG, "Starting bridge " + ident_ + ", in=" + in_ + ", out_=" + out_);

            // With a missing end, the task returns without closing anything.
            if (in_ == null || out_ == null) {
                return;
            }

            try {
                // Each chunk of up to 4096 bytes is written and flushed straight away, so data
                // reaches the other side as it arrives.
                byte[] tmp = new byte[4096];
                int tmp_len = 0;

                while (true) {
                    // A read result of zero or less ends the copy as a normal close.
                    if ((tmp_len = in_.read(tmp, 0, tmp.length)) <= 0) {
                        break;
                    }

                    out_.write(tmp, 0, tmp_len);
                    out_.flush();
                }
            } catch (TTransportException ttx) {
                // EOF and NOT_OPEN are treated as the other side closing and logged at debug
                // level. Any other transport error is logged as an error.
                if (ttx.getType() == TTransportException.END_OF_FILE) {
                    Log.debug(TAG, ident_ + " closed connection. EOF Reached. Message : " + ttx.getMessage());
                } else if (ttx.getType() == TTransportException.NOT_OPEN) {
                    Log.debug(TAG, ident_ + " closed connection. Socket Not Open. Message : " + ttx.getMessage());
                } else {
                    Log.error(TAG, "Transport error on " + ident_, ttx);
                }
            } catch (Exception x) {
                Log.error(TAG, "Error occurred during processing of message in " + ident_ + " message:" + x.getMessage(), x);
            } finally {
                // The opposite-direction bridge holds the same two transport objects, so whichever
                // bridge finishes first closes both.
                out_.close();
                in_.close();
                // Only the Service->External direction logs the perf END, matching the single
                // START logged in TransportConnection.run.
                if (ident_.equals("Service->External")) {
                    Log.perf(TAG, "Server_TransportBridge", "Perf Logging", Log.LogHandler.PerfIndicator.END);
                }
            }

        }
    }

    /**
     * Inner class, so it uses the router's registrar, isSecure, channel and transportBridgePool.
     * It runs on connectionService, one instance per accepted client.
     */
    class TransportConnection implements Runnable {
        private final TTransport client;

        public TransportConnection(TTransport client) {
            this.client = client;
        }

        @Override
        public void run() {
            // Declared outside the try block so the catch-all can close a route that was already
            // obtained.
            TTransport serviceOrCallback = null;
            try {
                Log.perf(TAG, "Server_TransportBridge", "Perf Logging", Log.LogHandler.PerfIndicator.START);

                TTransport associatedServiceTransport = null;
                // Any other transport type is rejected by the catch-all below, which closes the
                // client.
                if (!(client instanceof TWhisperLinkTransport)) {
                    throw new TTransportException(
                            "Wrong TTransport returned from server.  " + "Does not implement TWhisperLinkTransport.");
                }

                TWhisperLinkTransport twltClient = (TWhisperLinkTransport)client;

                String serviceIdentifier = twltClient.getService();
                Log.info(TAG,
                        String.format("Forwarding connection to Service: %s from Device: %s Connection Id: %s Channel: %s", serviceIdentifier,
                                twltClient.getUUID(), twltClient.getConnectionIdentifier(), twltClient.getChannel()));

                // Each failed check sets a response code on the client and throws, which ends the
                // task through the catch-all.
                Description sd = validateServiceOrCallbackDescription(serviceIdentifier, twltClient);

                // A service gets up to MAX_SERVICE_START_ATTEMPTS passes. A callback sets exitLoop
                // and gets only one pass.
                int serviceStartAttempts = MAX_SERVICE_START_ATTEMPTS;
                boolean success = false;
                boolean exitLoop = false;

                while (serviceStartAttempts > 0 && !exitLoop) {
                    serviceStartAttempts--;
                    // The description's flags are only used to pick the internal route, while
                    // executeConnection reads the router's isSecure field.
                    int flags = sd.getFlags();
                    if (WhisperLinkUtil.isCallback(sd)) {
                        serviceOrCallback = handleCallback(twltClient, serviceIdentifier, flags);
                        exitLoop = true;
                    } else {
                        serviceOrCallback = handleService(twltClient, serviceIdentifier, flags);
                        // The associated route is a second getInternalRoute call with the same
                        // identifier and flags as the main route.
                        if (twltClient.hasAssociatedTransport()) {
                            associatedServiceTransport = registrar.getInternalRoute(serviceIdentifier, flags);
                        }
                    }

                    try {
                        executeConnection(twltClient, serviceOrCallback, associatedServiceTransport);

                        // Reached only after executeConnection has written headers, opened the
                        // service and started the bridges without an exception.
                        twltClient.checkAndWrite();

                        success = true;
                        break;
                    } catch (WPTException wpte) {
                        Log.metric(TAG, String.format("%s%s_%s", "ROUTER_WPTE_ERROR_CODE_", wpte.getType(), channel),
                                Log.LogHandler.Metrics.COUNTER, 1);
                        // Type 1002 maps to response code 503. Every other type, including the
                        // 1001 thrown by executeConnection, maps to 500. Rethrowing sends control
                        // to the catch-all, which closes both transports.
                        switch (wpte.getType()) {
                            case 1002:
                                twltClient.setResponseCode(503);
                                break;

                            default:
                                twltClient.setResponseCode(500);
                                break;
                        }

                        // Make sure to throw exception so we don't continue
                        // with the response
                        throw wpte;
                    } catch (TTransportException tte) {

                        Log.metric(TAG, String.format("%s%s_%s", "ROUTER_TTE_ERROR_CODE_", tte.getType(), channel),
                                Log.LogHandler.Metrics.COUNTER, 1);
                        // Only NOT_OPEN leads to a retry. For a service, a first NOT_OPEN
                        // deregisters it, sets attempts to 1 and tries once more. A second
                        // NOT_OPEN leaves attempts at 0 and falls through to the failure below.
                        if (tte.getType() == TTransportException.NOT_OPEN) {
                            // If we got a Not Open, notify deregistration
                            // and
                            // retry, but only for MAX_SERVICE_START_ATTEMPTS
                            Log.info(TAG, "Unable to connect to service, deregistering: " + sd);
                            if (WhisperLinkUtil.isCallback(sd)) {
                                registrar.deregisterCallback(sd.getSid());
                            } else {
                                registrar.deregisterService(sd);
                            }

                        } else {
                            // Other errors on client connect should be thrown
                            // to the router
                            twltClient.setResponseCode(500);

                            // Make sure to throw exception so we don't
                            // continue with the response
                            throw tte;
                        }
                    }
                }

                // Reached after a loop with no success, either because the service used up both
                // attempts or because a callback's single attempt failed with NOT_OPEN.
                if (!success && (serviceStartAttempts == 0 || exitLoop)) {
                    twltClient.setResponseCode(500);
                    throw new TTransportException("Can't connect to the service after retry, sid=" + serviceIdentifier);
                }
            } catch (Exception e) {
                // Every failure in the task ends here. Nothing is rethrown, so the connection pool
                // thread stays alive.
                Log.info(TAG, "Connection received but execution failed", e);
                if (serviceOrCallback != null) {
                    serviceOrCallback.close();
                }
                if (client != null) {
                    client.close();
                }
            }

        }

        /**
         * Starts the service if needed, waiting up to LAUNCHER_WAIT_TIME, then asks the registrar
         * for a route. If no route exists, response code 404 is set and an exception is thrown.
         */
        private TTransport handleService(TWhisperLinkTransport twltClient, String serviceIdentifier, int flags)
                throws TTransportException, InterruptedException {

            registrar.startAndWait(serviceIdentifier, LAUNCHER_WAIT_TIME);
            TTransport service = registrar.getInternalRoute(serviceIdentifier, flags);

            if (service == null) {
                Log.warning(TAG, "Service is null: " + serviceIdentifier);

                twltClient.setResponseCode(404);
                throw new TTransportException("No running service found for connection, sid=" + serviceIdentifier);
            }

            return service;
        }

        /**
         * Unlike a service, a callback is not started. If the callback has no route, it is
         * deregistered and response code 404 is set.
         */
        private TTransport handleCallback(TWhisperLinkTransport twltClient, String serviceIdentifier, int flags)
                throws TTransportException {

            TTransport callback = registrar.getInternalRoute(serviceIdentifier, flags);
            if (callback == null) {
                registrar.deregisterCallback(serviceIdentifier);
                twltClient.setResponseCode(404);
                throw new TTransportException("No running callback found for connection, sid=" + serviceIdentifier);
            }

            return callback;
        }

        /**
         * Checks run in this order: the description exists (404), the calling device is known when
         * symmetric discovery is required (505), the service is not limited to local access (404),
         * and its encryption requirement matches this router (404).
         */
        private Description validateServiceOrCallbackDescription(String serviceIdentifier, TWhisperLinkTransport twltClient)
                throws TException {

            Description sd = registrar.getServiceDescription(serviceIdentifier);

            if (sd == null) {
                twltClient.setResponseCode(404);
                throw new TTransportException("No runnable service found for sid=" + serviceIdentifier);
            }

            ServiceInfo serviceInfo = new ServiceInfo(sd);
            final String callerUuid = twltClient.getUUID();
            boolean requireSymmetricDiscovery = serviceInfo.requireSymmetricDiscovery();
            Log.debug(TAG, "Service: " + serviceInfo.getServiceId() + " requires symmetric discovery=" + requireSymmetricDiscovery);
            if (requireSymmetricDiscovery) {
                if (WhisperLinkUtil.getDevice(callerUuid) == null) {
                    twltClient.setResponseCode(505);
                    throw new TTransportException("Incoming connection is from unknown device=" + callerUuid);
                }
            }

            if (serviceInfo.isLocalAccessLevel()) {
                twltClient.setResponseCode(404);
                throw new TTransportException("Local service " + serviceIdentifier + " can't be executed from remote device!");
            }

            // The request is rejected whenever the service's requirement differs from isSecure, in
            // either direction.
            if (serviceInfo.requireExternalEncryption() != isSecure) {
                twltClient.setResponseCode(404);
                throw new TTransportException("This service requires a secure connection.");
            }

            return sd;
        }

        /**
         * Headers go to the service transport before it is opened, and the bridges start only
         * after the open succeeds.
         */
        private void executeConnection(TWhisperLinkTransport client, TTransport service,
                                       TTransport associatedServiceTransport) throws TException {
            if (service instanceof TWhisperLinkTransport) {
                // Public keys are set on the client only for a router created with isSecure true.
                if (isSecure) {
                    client.setPublicKeys();
                }
                ((TWhisperLinkTransport)service).writeConnectionHeaders(client);
            }

            service.open();

            try {
                // These two bridges share the client and service transports, one for each
                // direction.
                transportBridgePool.execute(new TransportBridge(client, service, "External->Service"));
                transportBridgePool.execute(new TransportBridge(service, client, "Service->External"));

                // Bridge the associated transport, if there is one
                if (associatedServiceTransport != null && client.hasAssociatedTransport()) {
                    associatedServiceTransport.open();
                    transportBridgePool.execute(new TransportBridge(
                            client.getAssociatedTransport(), associatedServiceTransport,
                            "External(Associated)->Service"));
                }
            } catch (RejectedExecutionException ree) {
                // A full pool becomes WPTException 1001, which run() turns into response code 500.
                Log.error(TAG, "Transport bridge thread pool full. Cannot execute connection :" + ree.getMessage());
                throw new WPTException(1001);
            }
        }
    }
}
