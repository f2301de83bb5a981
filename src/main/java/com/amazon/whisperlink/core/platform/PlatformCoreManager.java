/*
 * Builds and runs the core platform: a map of built-in and plugin system services, a separate
 * authorization server, the discovery explorers, and two thread-pool routers (secured and
 * unsecured) for each external channel. Initialization creates the executors, then the services
 * and servers, then the explorers, then the routers, which need both the registrar and the
 * external-connection pool. The volatile active flag is shared by start, sleep, wakeUp and stop
 * and by the router serve tasks, which stop retrying once it is false. Sleep and wake stop and
 * restart only the channels and routers that channelChangesStateOnSleep selects, using a flag
 * captured at sleep time.
 */
package com.amazon.whisperlink.core.platform;

import com.amazon.whisperlink.annotation.Concurrency;
import com.amazon.whisperlink.core.activity.ActivityStore;
import com.amazon.whisperlink.core.android.feature.DialServer;
import com.amazon.whisperlink.core.eventnotifier.PropertyBrokerService;
import com.amazon.whisperlink.core.eventnotifier.PropertySubscriptionService;
import com.amazon.whisperlink.internal.AuthDaemonExternalService;
import com.amazon.whisperlink.internal.AuthDaemonInternalService;
import com.amazon.whisperlink.internal.AuthenticationData;
import com.amazon.whisperlink.internal.DeviceManagerService;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.internal.NonceManager;
import com.amazon.whisperlink.internal.RegistrarService;
import com.amazon.whisperlink.internal.StateProviderService;
import com.amazon.whisperlink.internal.TThreadPoolServiceRouter;
import com.amazon.whisperlink.platform.AccountInfoProvider;
import com.amazon.whisperlink.platform.AuthDataStorageProvider;
import com.amazon.whisperlink.platform.HashServicesProvider;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.platform.WPCorePlatform;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Flags;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TWhisperLinkServerTransport;
import com.amazon.whisperlink.transport.TWpObjectCacheChannelFactory;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.PlatformUtil;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.TaskExecutor;
import com.amazon.whisperlink.util.ThriftEnumBitFieldUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.thrift.TException;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Process-wide singleton, created through the static initialize and stored in the superclass field
 * mPlatformManager. Most lifecycle methods are synchronized on the instance so that the router
 * list and the active flag change together.
 */
public class PlatformCoreManager extends PlatformManager {
    private static final String TAG = "PlatformCoreManager";
    /**
     * Total time in milliseconds that stop allows the helper executor to shut down.
     */
    private static final long TOTAL_TIMEOUT = 5000;
    /**
     * Milliseconds stop waits for the helper executor before forcing it down, within
     * TOTAL_TIMEOUT.
     */
    private static final long TIMEOUT_BEFORE_FORCE = 2000;
    /**
     * Counts every serve attempt of a router task, the first one included, so a router is served
     * at most four times before its task gives up.
     */
    private static final int MAX_THREAD_POOL_ROUTER_SERVE_RETRIES = 4;
    private static final String HELPER_EXECUTOR_NAME = "HelperPool";
    /**
     * The helper pool only runs the short tasks from updateGlobalActivityAccessLevel, so two
     * threads are enough.
     */
    private static final int NUM_HELPER_THREADS = 2;

    // The maximum number of threads allowed in the external connection pool to serve external device
    // connection in concurrent
    private static final int MAX_EXTERNAL_CONNECT_THREADS = 100;
    private static final String EXTERNAL_CONN_POOL_EXECUTOR_NAME = "ExternalConnectionPool";
    // retry 3 times when encounter network issue to open a server transport
    private static final int MAX_SERVER_TRANSPORT_CREATION_RETRIES = 3;

    /**
     * Keyed by each explorer's own identifier, not by the configuration key it was loaded under.
     */
    private HashMap<String, Explorer> explorers;
    /**
     * System services keyed by service id; the registrar is found here under its well-known sid.
     */
    private HashMap<String, DefaultSystemService> services;
    /**
     * Authorization daemons are kept apart from the other system services so they are served by
     * their own server and thread budget.
     */
    private HashMap<String, DefaultSystemService> authorizationServices;
    private WPBypassServer server;
    private WPBypassServer authorizationServer;
    /**
     * Helper executor, created in doInitialization and shut down in stop.
     */
    private TaskExecutor executor;
    /**
     * Shared by all routers, both to run each router's serve loop and to hand to the routers at
     * construction.
     */
    private TaskExecutor externalConnectionPool;

    /**
     * Iterated by start, sleep, wakeUp, stop and removeExternalChannel, which all hold the
     * instance lock, so removing a router never races an iteration.
     */
    @Concurrency.GuardedBy("this")
    private ArrayList<TThreadPoolServiceRouter> routers;

    private static final int MAX_SYSTEM_SERVICE_THREADS = 30;
    private static final int MAX_AUTH_SERVICE_THREADS = 30;

    /**
     * Volatile because onNetworkConnected reads it without taking the lock.
     */
    private volatile boolean active;
    /**
     * Captured once in sleep and reused by wakeUp, so the same channels that were stopped on sleep
     * are restarted on wake.
     */
    private boolean hasConnectableServiceWhileSleeping;
    /**
     * One instance, built around a single NonceManager, is shared by both the external and
     * internal authorization daemons.
     */
    private AuthenticationData authData;

    /**
     * Server for in-process system services: it skips opening a registrar connection and instead
     * hands back the registrar object from the services map.
     */
    private class WPBypassServer extends WPServer {
        public WPBypassServer(Args args) {
            super(args);
        }

        @Override
        protected Connection<Registrar.Iface, Registrar.Client> openRegistrarConn()
                throws TException {
            //All communication to system services is handled through TWPCacheTransports.  Thus,
            //Connection objects are no-ops.  Thus, implementation returns null
            return null;
        }

        @Override
        protected void closeRegistrarConn(
                Connection<Registrar.Iface, Registrar.Client> registrar) {
            //All communication to system services is handled through TWPCacheTransports.  Thus,
            //Connection objects are no-ops.  Thus, implementation does nothing
        }

        @Override
        //Returns the local registrar service directly
        protected Registrar.Iface getRegistrar(Connection<Registrar.Iface, Registrar.Client> conn) {
            // Reads the outer services map, so this only works after loadServices has put the
            // registrar there.
            return (Registrar.Iface) services.get(WhisperLinkUtil.getRegistrarServiceDescription().getSid());
        }

        @Override
        protected boolean restartServicesOnExit() {
            return true;
        }
    }

    /**
     * The executors are created first because loadRouters passes externalConnectionPool to every
     * router. loadServices must run before loadRouters, since creating a router calls getRegistrar
     * and gets null until the registrar is in the services map.
     */
    @Override
    protected synchronized void doInitialization(Object platformObject, Map<String, Object> parameterMap)
            throws IllegalArgumentException {
        executor = new TaskExecutor(HELPER_EXECUTOR_NAME);
        executor.initialize(NUM_HELPER_THREADS);
        externalConnectionPool = new TaskExecutor(EXTERNAL_CONN_POOL_EXECUTOR_NAME);
        externalConnectionPool.initialize(MAX_EXTERNAL_CONNECT_THREADS, null, true);
        super.doInitialization(platformObject, parameterMap);
        loadServices(parameterMap);
        loadExplorers(parameterMap);
        loadRouters();
    }

    /**
     * A second call throws InvalidParameterException, which is a subclass of
     * IllegalArgumentException, instead of replacing the running platform.
     */
    public synchronized static PlatformCoreManager initialize(Object platformObject, Map<String, Object> parameterMap)
            throws IllegalArgumentException {
        if (mPlatformManager != null) {
            throw new InvalidParameterException("Platform already initialized!!");
        }


        mPlatformManager = new PlatformCoreManager();
        ((PlatformCoreManager) mPlatformManager).doInitialization(platformObject, parameterMap);
        return (PlatformCoreManager) mPlatformManager;
    }

    /**
     * Returns null until initialize has been called.
     */
    public synchronized static PlatformCoreManager getPlatform() {
        return (PlatformCoreManager) mPlatformManager;
    }

    public synchronized static PlatformCoreManager getPlatformManager() {
        return getPlatform();
    }

    /**
     * Reads a map from configuration key to candidate class names and, for each key, loads the
     * first class that can be created and initialized. A failed candidate is logged and the next
     * one is tried. For example, with key k mapped to [A, B], if A throws then B is loaded and
     * counter becomes 1. The local map shadows the field, which is why the field is reached
     * through PlatformCoreManager.this.
     */
    @SuppressWarnings("unchecked")
    private void loadExplorers(Map<String, Object> parameterMap) {
        explorers = new HashMap<String, Explorer>();

        Map<String, List<String>> explorers = (Map<String, List<String>>) parameterMap
                .get("wp.property.core.explorers");

        if (explorers != null && !explorers.isEmpty()) {
            Log.debug(TAG, "explorers=" + explorers.keySet());
            int counter = 0;

            for (String exp : explorers.keySet()) {
                Log.debug(TAG, "loading explorer for key=" + exp);
                List<String> expClasses = explorers.get(exp);

                if (expClasses != null && !expClasses.isEmpty()) {
                    for (String expClass : expClasses) {
                        try {
                            Log.info(TAG, "Loading explorer: " + expClass);
                            Explorer explorer = (Explorer) PlatformUtil.createObject(expClass);
                            explorer.initialize(mPlatformObject);
                            PlatformCoreManager.this.explorers.put(explorer
                                    .getExplorerIdentifier(), explorer);
                            counter++;
                            // Only one explorer per key is kept, so later candidates are
                            // fallbacks, not additions.
                            break;
                        } catch (Throwable e) {
                            Log.warning(TAG,
                                    "Failed to load Explorer.  Explorer needs to implement Explorer. Failed: "
                                            + exp, e);
                        }
                    }
                }
            }

            // counter counts keys that produced an explorer; zero means every candidate failed.
            if (counter == 0)
                Log.error(TAG, "There are explorers but none is supported on the device!! "
                        + "Won't be able to find any devices");
        } else {
            Log.error(TAG, "No explorers identified!! Won't be able to find any devices");
        }
    }

    /**
     * Built-in services go in first and configured plugins go in after them, all keyed by sid. A
     * plugin whose sid matches a built-in therefore replaces it. Both servers are built from
     * copies of the map values taken at the end, so a service added to a map afterwards is not
     * served.
     */
    @SuppressWarnings("unchecked")
    private void loadServices(Map<String, Object> parameterMap) throws IllegalArgumentException {
        Log.info(TAG, "Loading system services:");

        services = new HashMap<String, DefaultSystemService>();
        authorizationServices = new HashMap<String, DefaultSystemService>();

        // The registrar is created first because DeviceManagerService is built on its discovery
        // manager.
        RegistrarService registrar = new RegistrarService();
        {
            services.put(registrar.getDescription().getSid(), registrar);
            Log.info(TAG, "Registrar loaded.");
        }

        {
            DefaultSystemService defService = new DeviceManagerService(registrar
                    .getDiscoveryManager());
            services.put(defService.getDescription().sid, defService);
            Log.info(TAG, "DeviceManagerService loaded");
        }

        {
            DefaultSystemService defService = new PropertyBrokerService();
            services.put(defService.getDescription().sid, defService);
            Log.info(TAG, "PropertyBrokerService loaded.");
        }

        {
            DefaultSystemService defService = new PropertySubscriptionService();
            services.put(defService.getDescription().sid, defService);
            Log.info(TAG, "PropertySubscriptionService loaded.");
        }

        {
            DefaultSystemService defService = new StateProviderService();
            services.put(defService.getDescription().sid, defService);
            Log.info(TAG, "StateProviderService loaded.");
        }

        // A single nonce manager backs the shared authentication data, so both auth daemons see
        // the same nonces.
        NonceManager nonceManager = new NonceManager();
        authData = new AuthenticationData(nonceManager);

        {
            DefaultSystemService authExt = new AuthDaemonExternalService(authData);
            authorizationServices.put(authExt.getDescription().sid, authExt);
            Log.info(TAG, "AuthDaemonExternalService loaded.");
        }

        {
            DefaultSystemService authInt = new AuthDaemonInternalService(authData);
            authorizationServices.put(authInt.getDescription().sid, authInt);
            Log.info(TAG, "AuthDaemonInternalService loaded.");
        }

        List<String> serviceList = (List<String>) parameterMap.get("wp.property.core.services");

        if (serviceList != null && !serviceList.isEmpty()) {
            for (String serv : serviceList) {
                try {
                    Log.info(TAG, "Loading service: " + serv);
                    // Only plugin services get initialize(mPlatformObject) here; a plugin that
                    // fails to load or cast is logged and skipped, and loading continues.
                    DefaultSystemService service = (DefaultSystemService) PlatformUtil.createObject(serv);
                    service.initialize(mPlatformObject);
                    services.put(service.getDescription().sid, service);
                } catch (Throwable e) {
                    Log.error(TAG,
                            "Failed to load system service.  Plugin needs to extend DefaultSystemService. Failed: "
                                    + serv, e);
                }
            }
        }

        List<WPProcessor> auth = new ArrayList<WPProcessor>(authorizationServices.values());
        // Each server gets its own cap of 30 worker threads, so load on system services cannot use
        // up the auth daemons' threads.
        WPServer.Args authArg = new WPServer.Args(auth).maxWorkerThreads(MAX_AUTH_SERVICE_THREADS);
        authorizationServer = new WPBypassServer(authArg);

        List<WPProcessor> all = new ArrayList<WPProcessor>(services.values());
        WPServer.Args arg = new WPServer.Args(all).maxWorkerThreads(MAX_SYSTEM_SERVICE_THREADS);
        server = new WPBypassServer(arg);
    }

    // Create all the routers associated with external communication channels. For every
    // channel, a secured and an unsecured router are created.
    private void loadRouters() {
        Log.info(TAG, "loading routers");
        routers = new ArrayList<TThreadPoolServiceRouter>(mExternalChannels.size() * 2);
        for (TExternalCommunicationChannelFactory f : mExternalChannels.values()) {
            TThreadPoolServiceRouter secureRouter = null;
            TThreadPoolServiceRouter unsecureRouter = null;
            try {
                // Create routers
                secureRouter = createThreadPoolRouterByTransport(f, true);
                unsecureRouter = createThreadPoolRouterByTransport(f, false);

                if (secureRouter == null || unsecureRouter == null) {
                    Log.error(TAG, "Can't start underlying transports, secured=" + secureRouter
                            + ", unsecured=" + unsecureRouter);
                    continue;
                }
                routers.add(secureRouter);
                routers.add(unsecureRouter);
            } catch (Exception e) {
                Log.error(TAG, "Failed to start service router", e);
                if (secureRouter != null) {
                    secureRouter.stop();
                }
                if (unsecureRouter != null) {
                    unsecureRouter.stop();
                }
                if (f != null) {
                    f.stop();
                }
            }
        }
    }

    /**
     * Returns null when no delegate transport could be opened after the retries. Otherwise the
     * delegate is wrapped so the router's transport carries the channel id and the secure flag,
     * which sleep, wake and removeExternalChannel later read back through the router.
     */
    private TThreadPoolServiceRouter createThreadPoolRouterByTransport(
            TExternalCommunicationChannelFactory factory, boolean isSecure) {
        // Create a TWhisperLink server transport from the delegate server transport to hold the channel id
        // and secured type information.
        TServerTransport delegateServerTransport = getDelegateServerTransportWithRetries(factory,
                isSecure);
        TThreadPoolServiceRouter router = null;
        RegistrarService registrar = getRegistrar();
        String channelId = factory.getCommunicationChannelId();
        if (delegateServerTransport != null) {
            TServerTransport trans =
                    new TWhisperLinkServerTransport(delegateServerTransport, channelId, isSecure);
            router = new TThreadPoolServiceRouter(trans, registrar, isSecure, externalConnectionPool, channelId);
            Log.info(TAG, "Loading Service router for external transport=" + channelId + ", secure=" + isSecure);
        }
        return router;
    }

    /**
     * active is set before anything starts because the router serve tasks check isActive and would
     * exit at once if it were still false. If the system server is already serving, the method
     * returns after setting the flag, without restarting the servers or routers. Start order is
     * superclass, authorization server, system server, then routers.
     */
    @Override
    public synchronized void start() throws Exception {
        if (active) {
            Log.info(TAG, "Platform core manager already started, skip");
            return;
        }
        active = true;
        if (server.isServing()) {
            return;
        }

        super.start();
        Log.info(TAG, "Starting WP System servers...");
        authorizationServer.start();
        server.start();
        Log.info(TAG, "Start listening on external connections");
        startRouters();
    }

    /**
     * Stops only the routers whose channel goes down on sleep; their serve tasks then see
     * isStopped and end.
     */
    private void sleepRouters() {
        for (TThreadPoolServiceRouter router : routers) {
            if (channelChangesStateOnSleep(getExternalChannel(router.getChannel()))) {
                Log.debug(TAG, "sleepRouters - stopping: " + router.getChannel() +
                        ": isSecure :" + router.isSecure());
                router.stop();
            }
        }
    }

    private void stopRouters() {
        for (TThreadPoolServiceRouter router : routers) {
            router.stop();
        }
    }

    /**
     * Submits fresh serve tasks for the same routers sleepRouters stopped; wakeUp has already
     * given them new transports through reinitializeRouters.
     */
    private void wakeRouters() {
        for (TThreadPoolServiceRouter router : routers) {
            if (channelChangesStateOnSleep(getExternalChannel(router.getChannel()))) {
                Log.debug(TAG, "wakeRouters - starting: " + router.getChannel() +
                        ": isSecure :" + router.isSecure());
                startRouter(router);
            }
        }
    }

    private void startRouters() {
        for (final TThreadPoolServiceRouter router : routers) {
            startRouter(router);
        }
    }

    /**
     * Runs the router on the connection pool with up to four serve attempts (counter 0 to 3).
     * Attempt 0 starts and serves directly. If serve returns or throws while the router is not
     * stopped, the router is stopped and the next attempt first rebuilds its transport. A failed
     * rebuild also uses up an attempt. The loop ends early when the platform is no longer active
     * or when the router reports it was stopped, which is what sleep, stop and channel removal
     * cause.
     */
    private void startRouter(final TThreadPoolServiceRouter router) {
        externalConnectionPool.execute(new Runnable() {
            @Override
            public void run() {
                int serveAttemptCounter = 0;
                while (serveAttemptCounter < MAX_THREAD_POOL_ROUTER_SERVE_RETRIES) {
                    if (!PlatformCoreManager.this.isActive()) {
                        Log.info(TAG, "Platform is not started, no need to serve thread pool router anymore");
                        break;
                    }
                    // If not the first time, try to re-initialize the thread pool router
                    if (serveAttemptCounter != 0) {
                        boolean reinitialized = reinitializeRouter(router);
                        if (!reinitialized) {
                            Log.info(TAG, "Fail to recreate thread pool router, try again");
                            serveAttemptCounter++;
                            continue;
                        }
                    }

                    try {
                        router.start();
                        router.serve();
                    } catch (TTransportException tte) {
                        Log.warning(TAG, "Thread pool serve failed, retry=" + serveAttemptCounter + ", channel="
                                + router.getChannel() + ", isSecure=" + router.isSecure(), tte);
                    }

                    // A router stopped from outside is taken as a normal shutdown. Only a serve
                    // that ended on its own leads to a retry.
                    if (router.isStopped()) {
                        Log.info(TAG, "Thread pool is stopped normally, don't need to retry anymore");
                        break;
                    }
                    // Stop current router in order to make it retry
                    router.stop();
                    serveAttemptCounter++;
                }
            }
        });
    }

    /**
     * Returns false only when the factory exists, some local service is connectable while
     * sleeping, and the factory stays available on sleep. Any other combination, including a null
     * factory, means the channel is stopped on sleep and restarted on wake.
     */
    private boolean channelChangesStateOnSleep(
            TExternalCommunicationChannelFactory externalChannelFactory) {
        if (externalChannelFactory == null ||
                !hasConnectableServiceWhileSleeping ||
                !externalChannelFactory.isAvailableOnSleep()) {
            return true;
        }
        return false;
    }

    protected void whisperlinkConsumerInit() {
        //Do Nothing
    }

    /**
     * Connect events are passed to the registrar only while active; events that arrive during
     * sleep reach the superclass alone.
     */
    @Override
    public void onNetworkConnected(String externalChannelId) {
        super.onNetworkConnected(externalChannelId);
        if (active) {
            RegistrarService registrar = getRegistrar();
            if (registrar != null) {
                registrar.onNetworkConnected(externalChannelId);
            } else {
                Log.warning(TAG, "Explorer onNetworkConnected change ignored since registrar is null");
            }
        } else {
            Log.debug(TAG, "Explorer onNetworkConnected change ignored while sleeping");
        }
    }

    /**
     * Disconnects are always passed on so the registrar does not keep state for a network that is
     * gone, even while asleep.
     */
    @Override
    public void onNetworkDisconnected(String externalChannelId) {
        // Handled whether or not the platform is active.
        super.onNetworkDisconnected(externalChannelId);
        RegistrarService registrar = getRegistrar();
        if (registrar != null) {
            registrar.onNetworkDisconnected(externalChannelId);
        } else {
            Log.warning(TAG, "Explorer onNetworkDisconnected change ignored since registrar is null");
        }
    }

    /**
     * Does nothing unless the platform is active and canPlatformSleep allows it. active is cleared
     * first so running router tasks stop retrying. The connectable-service flag must be captured
     * before channels and routers are stopped, because channelChangesStateOnSleep reads it.
     */
    @Override
    public synchronized void sleep() {
        Log.metric(null, TAG, Log.LogHandler.Metrics.RECORD, 0.0d);
        if (!active) {
            Log.info(TAG, "Platform not active. Ignoring request to sleep");
            return;
        }
        if (!canPlatformSleep()) {
            Log.info(TAG, "Platform can't go to sleep nor wake up, skip");
            return;
        }
        active = false;
        super.sleep();
        hasConnectableServiceWhileSleeping = hasConnectableServiceWhileSleeping();
        Log.debug(TAG, "Stopping discovery");
        RegistrarService registrar = getRegistrar();
        if (registrar != null) registrar.sleep();
        sleepExternalChannels();
        sleepRouters();
        Log.metric(null, TAG, Log.LogHandler.Metrics.RECORD, 0.0d);
    }

    /**
     * True as soon as one locally registered service has the CONNECTABLE_WHILE_SLEEPING flag. If
     * the registrar query fails, it returns false, which makes every channel stop on sleep.
     */
    private boolean hasConnectableServiceWhileSleeping() {
        try {
            List<Description> localDescriptions = getRegistrar().getLocalRegisteredServices();
            for (Description description : localDescriptions) {
                if (ThriftEnumBitFieldUtil.contains(description.getFlags(),
                        Flags.CONNECTABLE_WHILE_SLEEPING)) {
                    return true;
                }
            }
        } catch (TException e) {
            Log.warning(TAG,
                    "Cannot get local services. Returning no connectable (while sleeping) service.", e);
        }
        return false;
    }

    /**
     * The mirror of sleep, under the same canPlatformSleep gate. Routers get new transports before
     * their channels are started, and they are served again only after the registrar wakes, so
     * announcements and incoming connections use the fresh transports.
     */
    @Override
    public synchronized void wakeUp() {
        Log.metric(null, TAG, Log.LogHandler.Metrics.RECORD, 0.0d);
        if (active) {
            Log.info(TAG, "Platform active. Ignoring request to wake up");
            return;
        }
        if (!canPlatformSleep()) {
            Log.info(TAG, "Platform can't go to sleep nor wake up, skip");
            return;
        }
        active = true;
        Log.perf(TAG, "PlatformManager_Wakeup", "Perf Logging", Log.LogHandler.PerfIndicator.START);
        super.wakeUp();
        reinitializeRouters();
        wakeExternalChannels();
        Log.debug(TAG, "Starting discovery");
        RegistrarService registrar = getRegistrar();
        if (registrar != null) {
            registrar.wakeUp();
        }
        wakeRouters();
        Log.perf(TAG, "PlatformManager_Wakeup", "Perf Logging", Log.LogHandler.PerfIndicator.END);
    }

    /**
     * Routers bound to the channel are stopped and dropped from the list. An explorer is stopped
     * and removed only when this channel is its only transport; explorers that use several
     * transports are kept.
     */
    @Override
    public synchronized void removeExternalChannel(String channel) {
        if (StringUtil.isEmpty(channel)) {
            Log.warning(TAG, "Cannot remove empty Channel");
            return;
        }
        super.removeExternalChannel(channel);

        Iterator<TThreadPoolServiceRouter> routerIter = routers.iterator();
        while (routerIter.hasNext()) {
            TThreadPoolServiceRouter router = routerIter.next();
            if (channel.equals(router.getChannel())) {
                Log.debug(TAG, "removeExternalChannel: Stopping router with secure :" + router.isSecure()
                        + " since the channel :" + channel + " is stopped");
                router.stop();
                routerIter.remove();
            }
        }

        Iterator<Map.Entry<String, Explorer>> explorerIter = explorers.entrySet().iterator();
        while (explorerIter.hasNext()) {
            Map.Entry<String, Explorer> entry = explorerIter.next();
            String[] transports = entry.getValue().getAssociatedTransportIdentifiers();
            // One explorer for one channel case, need to stop the explorer
            if (transports.length == 1 && channel.equals(transports[0])) {
                Log.debug(TAG, "Stopping explorer with id :" + entry.getKey()
                        + " since the channel :" + channel + " is stopped");
                entry.getValue().stop(false);
                explorerIter.remove();
            }
        }
    }

    /**
     * Uses the flag captured in sleep, so channels needed by services that are connectable while
     * sleeping stay up.
     */
    private void sleepExternalChannels() {
        for (TExternalCommunicationChannelFactory f : mExternalChannels.values()) {
            if (channelChangesStateOnSleep(f)) {
                Log.debug(TAG, "sleepExternalChannels - stopping: " + f.getCommunicationChannelId());
                f.stop();
            }
        }
    }

    /**
     * Applies the same test as sleepExternalChannels, so exactly the channels stopped there are
     * started again.
     */
    private void wakeExternalChannels() {
        for (TExternalCommunicationChannelFactory f : mExternalChannels.values()) {
            if (channelChangesStateOnSleep(f)) {
                Log.debug(TAG, "wakeExternalChannels - starting: " + f.getCommunicationChannelId());
                f.start();
            }
        }
    }

    /**
     * Re-initialize the TThreadPoolServiceRouter
     * The method will be run when wake up, it will create new delegate server
     * transport and wrap it with TWhisperLinkServerTransport.
     * For secured connection, It needs to get secured instance of delegate
     * server transport and put it into a TWhisperLinkServerTransport object, then
     * calling the TThreadPoolServiceRouter.setServerTransport(...) method
     */
    private void reinitializeRouters() {
        for (TThreadPoolServiceRouter router : routers) {
            String channel = router.getChannel();
            boolean secure = router.isSecure();
            if (channel != null) {
                TExternalCommunicationChannelFactory f = mExternalChannels.get(channel);
                // When the channel stays up during sleep, the router kept its transport and is not
                // touched.
                if (!channelChangesStateOnSleep(f)) {
                    /*
                     * Lazy wake-up indicates that this transport isn't
                     * necessary on sleep. So we don't need to re-initialize the
                     * transport.
                     */
                    Log.debug(TAG, "reinitializeRouters - Skipping: " + channel + ":" + f);
                    continue;
                }
                Log.debug(TAG, "reinitializeRouters "
                        + "Reinitializing router for channel :" + channel + ": Secure? :" + secure);
                // The router is stopped before its transport is replaced so that no serve loop is
                // still using the old transport.
                router.stop();
                TServerTransport delegateServerTransport =
                        getDelegateServerTransportWithRetries(f, secure);
                if (delegateServerTransport != null) {
                    TServerTransport trans =
                            new TWhisperLinkServerTransport(delegateServerTransport, channel, secure);
                    router.setServerTransport(trans);
                } else {
                    Log.error(TAG, "Can't get delegate server transport after all retries. "
                            + "The code should never reach here.");
                }
            }
        }
    }

    /**
     * This method will re-create the server transport
     * and re-start channel flow
     *
     * @return true indicates that the transport is re-initialized successfully, false for fail to recreate
     */
    private boolean reinitializeRouter(TThreadPoolServiceRouter router) {
        if (!router.hasTWhisperLinkTransport()) {
            Log.error(TAG, "The server transport is not a valid TWhisperLinkServerTransport");
            return false;
        }

        String channel = router.getChannel();
        TExternalCommunicationChannelFactory f = mExternalChannels.get(channel);

        if (f == null) {
            Log.error(TAG, "Invalid external communication channel factory");
            return false;
        }

        boolean secure = router.isSecure();
        TServerTransport delegateServerTransport = getDelegateServerTransportWithRetries(f, secure);
        if (delegateServerTransport == null) {
            Log.error(TAG, "Fail to get a delegate server transport after retries. ");
            return false;
        }

        TServerTransport trans = new TWhisperLinkServerTransport(delegateServerTransport, channel, secure);
        router.setServerTransport(trans);

        // Channel flow
        f.start();

        RegistrarService registrar = getRegistrar();
        registrar.reAnnounceDiscoveryRecords(false);
        return true;
    }

    /**
     * Get the delegate server transport from a channel factory, with retry when encounter network issue.
     */
    private TServerTransport getDelegateServerTransportWithRetries(
            TExternalCommunicationChannelFactory f, boolean secure) {
        TServerTransport delegateServerTransport = null;
        int retries = 0;
        while (delegateServerTransport == null && retries < MAX_SERVER_TRANSPORT_CREATION_RETRIES) {
            try {
                if (secure) {
                    delegateServerTransport = f.getSecureServerTransport();
                } else {
                    delegateServerTransport = f.getServerTransport();
                }
            } catch (Exception e) {
                Log.warning(TAG, "Exception when creating server transport for channel :"
                        + f.getCommunicationChannelId() + ": is secure? :" + secure + ", retries=" + retries);
            } finally {
                retries++;
            }
        }

        return delegateServerTransport;
    }

    /**
     * Returns every explorer whose associated transports include the given id, in the map's
     * iteration order, or an empty list when none match.
     */
    public List<Explorer> getExplorersHavingTransport(String transport) {
        List<Explorer> matchingExplorers = new ArrayList<Explorer>();
        for (String explorerId : explorers.keySet()) {
            Set<String> transports = new HashSet<String>();
            transports.addAll(Arrays.asList(explorers.get(explorerId)
                    .getAssociatedTransportIdentifiers()));
            if (transports.contains(transport)) matchingExplorers.add(explorers.get(explorerId));
        }

        return matchingExplorers;
    }

    public Explorer getExplorer(String explorerId) {
        return explorers.get(explorerId);
    }

    /**
     * Descriptions whose sid belongs to a system or authorization service are routed over the
     * in-process object-cache channel; anything else, including a null description, uses the
     * requested id.
     */
    @Override
    public TInternalCommunicationChannelFactory getInternalChannel(Description description, String id) {
        return super.getInternalChannel(description,
                (description != null
                        && (services.containsKey(description.getSid()) || authorizationServices
                        .containsKey(description.getSid())))
                        ? TWpObjectCacheChannelFactory.CHANNEL_ID
                        : id);
    }

    public Collection<Explorer> getExplorers() {
        return explorers.values();
    }

    public void removeExplorer(String explorerIdentifier) {
        // The explorer is stopped as well as removed from the map.
        explorers.remove(explorerIdentifier).stop(false);
    }

    /**
     * Returns null before loadServices has filled the map.
     */
    public synchronized RegistrarService getRegistrar() {
        if (services == null || services.isEmpty()) {
            return null;
        }

        return (RegistrarService) services.get(WhisperLinkUtil.getRegistrarServiceDescription()
                .getSid());
    }

    public AuthenticationData getAuthData() {
        return this.authData;
    }

    /**
     * Looks in the system services first and then in the authorization services, so a sid present
     * in both resolves to the system service. Both results are cast to Registrar.Iface.
     */
    @Deprecated
    public synchronized Registrar.Iface getSystemService(String sid) {
        if (StringUtil.isEmpty(sid)) return null;

        Registrar.Iface service = (Registrar.Iface) services.get(sid);
        if (service == null) {
            service = (Registrar.Iface) authorizationServices.get(sid);
        }

        return service;
    }

    /**
     * The change is applied asynchronously on the helper executor, so the store may still hold the
     * old mode when this returns.
     */
    public void updateGlobalActivityAccessLevel(final boolean isInPrivateMode) {
        executor.execute(new TaskExecutor.Task() {
            @Override
            protected void doRun() {
                ActivityStore.getSingletonInstance().setIsInPrivateMode(isInPrivateMode);
            }
        });
    }

    /**
     * active is cleared first so router serve loops exit rather than retry after their routers are
     * stopped. Routers are stopped before discovery and the servers, so no external connection
     * arrives at a service that is shutting down. The helper executor is shut down last.
     */
    @Override
    public synchronized void stop() {
        active = false;
        Log.metric(null, TAG, Log.LogHandler.Metrics.RECORD, 0.0d);
        Log.debug(TAG, "Stopping core manager");
        super.stop();
        Log.debug(TAG, "stopping routers");
        stopRouters();
        Log.debug(TAG, "stopping system server");
        RegistrarService registrar = getRegistrar();
        if (registrar != null) {
            registrar.stopDiscovery();
        }
        server.shutdown();
        authorizationServer.shutdown();
        // Try to shut down the executor, forcing it after a timeout.
        executor.shutDown(TIMEOUT_BEFORE_FORCE, TOTAL_TIMEOUT);
    }

    /**
     * This and the other provider accessors below cast the platform implementation to
     * WPCorePlatform and delegate to it.
     */
    public HashServicesProvider getHashServicesProvider() {
        return ((WPCorePlatform) mPlatformImpl).getHashServicesProvider();
    }

    public boolean verifyAmazonApp(String otherPackageIdentifer) {
        return ((WPCorePlatform) mPlatformImpl).verifyAmazonApp(otherPackageIdentifer);
    }

    public AuthDataStorageProvider getAuthDataStorageProvider() {
        return ((WPCorePlatform) mPlatformImpl).getAuthDataStorageProvider();
    }

    /**
     * False when the DialServer feature is not present on this platform.
     */
    public boolean supportsDialServices() {
        DialServer dialServer = getFeature(DialServer.class);
        return dialServer != null && dialServer.supportsDialServices();
    }

    public AccountInfoProvider getAccountInfoProvider() {
        return ((WPCorePlatform) mPlatformImpl).getAccountInfoProvider();
    }

    /**
     * Synchronized read used by router tasks on pool threads.
     */
    private synchronized boolean isActive() {
        return this.active;
    }
}
