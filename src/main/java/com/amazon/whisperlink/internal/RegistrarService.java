/*
 * Acts as the device's service registrar. It keeps a route for each locally registered service and
 * callback, keyed by service id, plus the lazily startable services, DIAL apps and system services
 * known to this device. Discovery requests (search, discoverability, explorers, connectivity
 * checks) are forwarded to a DiscoveryManager, and device and service queries are answered from a
 * DiscoveryStore. Discovery events arrive through the Explorer hooks and are relayed to every
 * RegistrarCb listener. onServerStart must run before re-announcements take effect, and
 * onServerStop clears the routes. startAndWait blocks on a lazy service's own monitor until
 * registerService adds its route and notifies that monitor.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.annotation.NotNull;
import com.amazon.whisperlink.core.platform.DefaultSystemService;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.RegistrarCb;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TTransportManager;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;
import com.amazon.whisperlink.transport.TWpObjectCacheTransport;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.SimpleFilter;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.TaskExecutor;
import com.amazon.whisperlink.util.ThriftEnumBitFieldUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Serves the Registrar Thrift interface to clients and provides descriptions to the
 * DiscoveryManager it builds. Listener bookkeeping and callback dispatch come from
 * DefaultSystemService.
 */
public class RegistrarService extends DefaultSystemService implements Registrar.Iface, DescriptionProvider {
    private static final String CDS_PACKAGE_NAME = "com.amazon.whisperplay.cds.settings";
    private static final String TAG = "RegistrarService";
    /**
     * Both descriptions are filled once by the static initializer. The callback description is
     * shared by every callback route that registerCallback creates.
     */
    private static Description WHISPERLINK_REGISTRAR_SERVICE_DESCRIPTION;
    private static Description DEVICE_CB_SERVICE_DESCRIPTION;
    /**
     * Transport id sets used by isDeviceLostOnAllTransports. A device counts as lost for a
     * callback only when it has no route on any id in the set chosen for that callback.
     */
    private final static Set<String> CDS_SUPPORTED_TRANSPORTS = new HashSet<String>();
    private final static Set<String> DAC_SUPPORTED_TRANSPORTS = new HashSet<String>();
    /**
     * Lazily startable services keyed by sid. addStartableServices adds entries and
     * retainStartableServices prunes them. registerService and startAndWait use the entry object
     * as the wait/notify monitor.
     */
    private Map<String, LazyStartableDescription> startableServices;
    /**
     * DIAL apps keyed by their DIAL id rather than by service sid.
     */
    private Map<String, LazyDialStartable> startableDialServices;
    /**
     * Sids in this map are refused by registerService, kept by deregisterService and never started
     * by startAndWait.
     */
    private Map<String, Description> systemServices;
    /**
     * A sid present here means the service or callback is running and reachable. startAndWait
     * polls this map to detect a finished launch, and getInternalRoute reads it to build a
     * transport.
     */
    Map<String, ConnectionRoute> registeredServices;
    /**
     * Plain HashSet, so every access synchronizes on the set itself. It marks sids whose start has
     * been requested but whose route has not appeared yet.
     */
    private Set<String> launchingServices;
    /**
     * A single worker thread, so queued re-announcements run one at a time in submission order.
     */
    private ExecutorService executor;
    private static RegistrarCb.Client.Factory whisperLinkListenerFactory = new RegistrarCb.Client.Factory();
    private DiscoveryStore discoveryStore;
    private DiscoveryManager discoveryManager;
    private CachedServiceUpdates announcementCache;

    /**
     * Shared by all instances. getCBId reads and increments it while holding the lock on the
     * static client factory, so callback ids stay unique across instances.
     */
    private static volatile long sGlobalCallbackId = 0;
    /**
     * Guarded by this instance's monitor. Set by onServerStart, cleared by onServerStop, and
     * checked by reAnnounceDiscoveryRecords.
     */
    private boolean started;

    /**
     * Builds its own store, announcement cache and discovery manager, passing this instance in
     * both DiscoveryManager arguments. init then stores the same objects again.
     */
    public RegistrarService() {
        this.announcementCache = new CachedServiceUpdates();
        this.discoveryStore = new DiscoveryStore();
        this.discoveryManager = new DiscoveryManager(this, this);
        init(this.discoveryStore, this.discoveryManager, this.announcementCache);
    }

    /**
     * Package-private entry point that takes injected collaborators instead of building them.
     */
    RegistrarService(DiscoveryStore store, DiscoveryManager discoveryManager, CachedServiceUpdates announcementCache) {
        init(store, discoveryManager, announcementCache);
    }

    /**
     * Shared by both constructors. It creates fresh concurrent maps and the executor, so no state
     * carries over between instances apart from the static callback counter.
     */
    private void init(DiscoveryStore store, DiscoveryManager discoveryManager, CachedServiceUpdates announcementCache) {
        this.startableServices = new ConcurrentHashMap<String, LazyStartableDescription>();
        this.startableDialServices = new ConcurrentHashMap<String, LazyDialStartable>();
        this.systemServices = new ConcurrentHashMap<String, Description>();
        this.registeredServices = new ConcurrentHashMap<String, ConnectionRoute>();
        this.launchingServices = new HashSet<String>();
        this.executor = Executors.newSingleThreadExecutor();
        started = false;
        this.discoveryStore = store;
        this.discoveryManager = discoveryManager;
        this.announcementCache = announcementCache;
    }

    public DiscoveryManager getDiscoveryManager() {
        return discoveryManager;
    }

    /**
     * Everything needed to open a local connection to a registered service or callback: its
     * description, the internal transport ids it accepts in preference order, and the application
     * it belongs to.
     */
    static class ConnectionRoute {
        Description description;
        List<String> transports;
        /**
         * Computed by the callers as whether the transport list contains the "unx" id.
         */
        boolean usesDefaultInternalChannel;
        /**
         * Null for callback routes created by registerCallback.
         */
        String applicationIdentifier;

        public ConnectionRoute(Description d, List<String> supportedInternalTransports, boolean usesDefaultInternalChannel,
                               String packageIdentifier) {
            this.description = d;
            this.transports = supportedInternalTransports;
            this.usesDefaultInternalChannel = usesDefaultInternalChannel;
            this.applicationIdentifier = packageIdentifier;
        }
    }


    @Override
    protected Class<?>[] getCallbackInterfaces() {
        return new Class<?>[]{RegistrarCb.class};
    }

    public synchronized void initialize() {

    }

    /**
     * Synchronized with onServerStop and reAnnounceDiscoveryRecords, so the started flag is read
     * and written under one lock.
     */
    public synchronized void onServerStart() {
        started = true;
        discoveryManager.start();
    }

    /**
     * Drops every route, including callback routes, and the pending announcements.
     * startableServices, startableDialServices and systemServices are left untouched.
     */
    public synchronized void onServerStop() {
        Log.info(TAG, "Stopping Register Service");
        started = false;
        registeredServices.clear();
        announcementCache.clear();
    }

    public TProcessor createProcessor() {
        return new Registrar.Processor<Registrar.Iface>(this);
    }

    public Object getProcessorImpl() {
        return this;
    }

    @Override
    public Description getSystemServiceDescription() {
        return WHISPERLINK_REGISTRAR_SERVICE_DESCRIPTION;
    }

    /**
     * Looks up the route for the sid, picks an internal channel factory, asks it for a secure or
     * plain transport, and wraps that transport unless it is a TWpObjectCacheTransport. Returns
     * null when the sid has no route or no channel is available.
     */
    public TTransport getInternalRoute(String serviceIdentifier, int flags) throws TTransportException {
        TTransport internalTrans = null;
        ConnectionRoute desc = registeredServices.get(serviceIdentifier);
        if (desc == null) {
            Log.error(TAG, "Service Id is not registered :" + serviceIdentifier);
            return internalTrans;
        }
        TInternalCommunicationChannelFactory channel = null;

        // Prefer the default internal channel when the route uses it
        if (desc.usesDefaultInternalChannel) {
            // Tried first only for routes whose transport list contains "unx". A missing factory
            // leaves channel null, so the list below is searched.
            TInternalCommunicationChannelFactory defInternal = TTransportManager.getTransportManager()
                    .getInternalChannel("unx");
            if (defInternal != null) {
                channel = defInternal; //only set if we get one back
            }
        }

        // Walks the route's transports in list order and keeps the first one with a factory. For
        // example, with transports ["a","b"] and a factory only for "b", the "b" channel is used.
        if (channel == null) {//if didn't search yet or didn't find one
            for (String trans : desc.transports) {
                channel = TTransportManager.getTransportManager().getInternalChannel(trans);
                if (channel != null) {
                    break;
                }
            }
        }

        Log.debug(TAG, "Obtained internal channel :" + channel);
        // The security setting comes from the registered description, not from the caller. It
        // decides both which factory method is used and the last flag passed to the wrapper.
        boolean requiresEncryption = WhisperLinkUtil.serviceRequiresInternalEncryption(desc.description.getSecurity());

        // Get actual internal transport
        if (channel != null) {
            if (requiresEncryption) {
                internalTrans = channel.getSecureTransport(serviceIdentifier, 0);
            } else {
                internalTrans = channel.getTransport(serviceIdentifier, 0);
            }
        }

        // The wrapper carries the service id, friendly name and version of the registered
        // description, so the receiving side sees which service the connection is for.
        if (internalTrans != null && !(internalTrans instanceof TWpObjectCacheTransport)) {
            internalTrans = new TWhisperLinkTransport(internalTrans, serviceIdentifier, desc.description.friendlyName, desc.description.version, null, null, null, null, true, null, null, null, null, true, requiresEncryption);
        }

        return internalTrans;
    }

    /**
     * Exact, case-sensitive match on "unx". The list must not be null, because the for-each loop
     * would throw a NullPointerException.
     */
    private boolean searchForDefault(List<String> transports) {
        for (String transport : transports) {
            if (transport.equals("unx")) {
                return true;
            }
        }
        return false;
    }

    /**
     * A lazily startable entry takes precedence over a route, so installed services report their
     * declared application id even when not running. Unknown sids log an error and return null.
     */
    public String getAppId(String aServiceId) {
        LazyStartableDescription lazyDescription = startableServices.get(aServiceId);
        if (lazyDescription != null) {
            return lazyDescription.getApplicationId();
        } else {
            ConnectionRoute route = registeredServices.get(aServiceId);
            if (route != null) {
                return route.applicationIdentifier;
            } else {
                Log.error(TAG, "Unable to get AppId for service: " + aServiceId);
            }
        }
        return null;
    }

    /**
     * Synchronized, so registrations are serialized. It rejects null-safe cases first (a null
     * description returns null), then system sids and callback-style sids. Installed lazy services
     * are registered under their stored description. Anything else is accepted only as a hidden
     * dynamic service.
     */
    public synchronized Description registerService(Description desc, List<String> supportedInternalTransports) throws TException {
        if (desc == null) {
            return null;
        }

        if (systemServices.containsKey(desc.sid)) {
            throw new TTransportException("Cannot register taken system service names. Service name :" + desc.sid);
        }

        if (WhisperLinkUtil.isCallback(desc)) {
            throw new TTransportException("Cannot register service with callback name. Service name :" + desc.sid);
        }

        // For an installed service the stored description replaces the caller's, and that stored
        // description is what is registered and returned. notifyAll wakes every startAndWait
        // caller blocked on this same entry; it must be called while holding the entry's monitor.
        LazyStartableDescription lazyDescription = startableServices.get(desc.sid);
        if (lazyDescription != null) {
            desc = lazyDescription.getDescription();
            registerServiceInternal(supportedInternalTransports, desc, lazyDescription.getApplicationId());
            synchronized (lazyDescription) {
                lazyDescription.notifyAll();
            }
        } else {
            // Allow dynamic services to be registered but they must be hidden to limit access.
            Log.debug(TAG, "Registering dynamic service: " + desc.getSid());
            // A dynamic service whose access level lacks the HIDDEN bit is refused with a
            // TException, so unlisted services can be reached only by callers that already know
            // the sid.
            if (!ThriftEnumBitFieldUtil.contains(desc.accessLevel, AccessLevel.HIDDEN)) {
                throw new TException("Cannot register the dynamic service " + desc.getSid());
            }
            // When the current request arrived over a TWhisperLinkTransport, the peer's
            // application id owns the service; otherwise the platform's own application id is
            // used.
            String applicationId = WPServer.getCurrentTransport() instanceof TWhisperLinkTransport
                    ? ((TWhisperLinkTransport) WPServer.getCurrentTransport()).getPeerAppId()
                    : PlatformCoreManager.getPlatform().getAppId();
            // Dynamic services get only a route. They are not added to the discovery store or
            // queued for announcement.
            registeredServices.put(desc.sid,
                    new ConnectionRoute(desc, supportedInternalTransports, searchForDefault(supportedInternalTransports), applicationId));
        }
        return desc;
    }

    /**
     * Stores a route for the description, replacing any existing route with the same sid. Nothing
     * is stored when the local device or the description is null; that case is only logged.
     */
    private void registerServiceInternal(List<String> supportedInternalTransports, Description description, String packageIdentifier) {
        Device localDevice = WhisperLinkUtil.getLocalDevice(true);
        if (localDevice != null && description != null) {
            Log.info(TAG, "Registering service: " + description.sid);
            // An empty access-level bit field is logged as "All Access"; otherwise each set bit
            // appends its name followed by a comma.
            Log.info(TAG, "Access level: " + (ThriftEnumBitFieldUtil.isEmpty(description.accessLevel) ? "All Access" : "")
                    + (ThriftEnumBitFieldUtil.contains(description.accessLevel, AccessLevel.HIDDEN) ? "Hidden," : "")
                    + (ThriftEnumBitFieldUtil.contains(description.accessLevel, AccessLevel.LOCAL) ? "Local," : "")
                    + (ThriftEnumBitFieldUtil.contains(description.accessLevel, AccessLevel.AMAZON) ? "Amazon," : "")
                    + (ThriftEnumBitFieldUtil.contains(description.accessLevel, AccessLevel.APPLICATION) ? "Application," : "")
                    + (ThriftEnumBitFieldUtil.contains(description.accessLevel, AccessLevel.FAMILY) ? "Family," : "")
                    + (ThriftEnumBitFieldUtil.contains(description.accessLevel, AccessLevel.GUEST) ? "Guest," : "")
                    + (ThriftEnumBitFieldUtil.contains(description.accessLevel, AccessLevel.ACCOUNT) ? "Account," : ""));
            registeredServices.put(description.sid,
                    new ConnectionRoute(description, supportedInternalTransports, searchForDefault(supportedInternalTransports), packageIdentifier));
        } else {
            Log.error(TAG, "Invalid service input for registerServiceInternal. localDevice: " + (localDevice == null ? "nullDevice" : localDevice.uuid)
                    + ", description : " + (description == null ? "nullDescription" : description.sid));
        }
    }

    /**
     * Runs the re-announcement on the executor thread, so the caller does not wait for the
     * discovery manager. The task does nothing if the server has not started.
     */
    private void handleServiceAnnouncement(final boolean force) {
        executor.execute(new TaskExecutor.Task() {
            @Override
            protected void doRun() {
                reAnnounceDiscoveryRecords(force);
            }
        });
    }

    /**
     * Not synchronized, unlike registerService. System services are kept. Otherwise the sid loses
     * its launching mark and its route, and listeners are told the local service was removed, with
     * a null explorer id. The discovery store entry is not touched here.
     */
    public void deregisterService(Description d) throws TException {
        final Device localDevice = WhisperLinkUtil.getLocalDevice(true);
        if (localDevice != null && d != null) {
            final String sid = d.sid;

            if (systemServices.containsKey(sid)) {
                Log.debug(TAG, "Don't deregister system service=" + sid);
                return;
            }

            // Clearing the launching mark lets a later startAndWait call startService again
            // instead of only waiting.
            synchronized (launchingServices) {
                launchingServices.remove(sid);
            }

            final ConnectionRoute route = registeredServices.remove(sid);
            Log.debug(TAG, "remove service from discovery manager, sid=" + sid);
            // Listeners are notified only when a route actually existed, so deregistering an
            // unknown or stopped sid notifies no one.
            if (route != null) {
                Connection.ConnectCompleteHandler<RegistrarCb.Iface> connectCompleteHandler = new Connection.ConnectCompleteHandler<RegistrarCb.Iface>() {
                    @Override
                    public void connectFail(int reason) throws TException {
                        Log.error(TAG, "Failed to connect to callback: " + reason);
                    }

                    @Override
                    public void connectSuccess(RegistrarCb.Iface iface) throws TException {
                        iface.serviceRemoved(localDevice, route.description, null);
                    }
                };
                this.invokeCallback(RegistrarCb.class, whisperLinkListenerFactory, connectCompleteHandler);
            }
        } else {
            Log.error(TAG, "Invalid service input for registerServiceInternal. localDevice: " + (localDevice == null ? "nullDevice" : localDevice.uuid)
                    + ", description : " + (d == null ? "nullDescription" : d.sid));
        }
    }

    /**
     * Delegates to searchAll with filterByLocal set to true, after starting the end-to-end
     * discovery timer.
     */
    public void search(Description service, List<String> explorerIds) throws TException {
        Log.perf(TAG, "End2EndDiscovery", "Perf Logging", Log.LogHandler.PerfIndicator.START);
        this.searchAll(service, explorerIds, true);
    }

    /**
     * IllegalStateException from the discovery manager is rethrown as a TException, so Thrift
     * clients receive a declared error.
     */
    public void cancelSearch(List<String> explorerIds) throws TException {
        try {
            discoveryManager.stopSearch(explorerIds);
        } catch (IllegalStateException ise) {
            throw new TException("Fail to cancel search on explorers", ise);
        }
    }

    public List<String> getAvailableExplorers() throws TException {
        return discoveryManager.getAvailableExplorers();
    }

    @Override
    public void addRegistrarListener(DeviceCallback cb) throws TException {
        super.addListener(RegistrarCb.class, cb);
    }

    @Override
    public void removeRegistrarListener(DeviceCallback cb) throws TException {
        super.removeListener(RegistrarCb.class, cb);
    }

    @Override
    public List<Description> getLocalRegisteredServices() throws TException {
        return this.discoveryStore.getPublicServicesOnLocalDevice();
    }

    /**
     * A null filter becomes a service-id filter built with null. The unavailable flag counts only
     * when it is set, and the store receives its negation. For example, an unset flag passes true,
     * and a set true flag passes false.
     */
    @Override
    public List<Device> getKnownDevices(DescriptionFilter filter) throws TException {
        if (filter == null) {
            filter = new SimpleFilter.ServiceIdFilter(null);
        }
        boolean unavailable = (filter.isSetUnavailable() && filter.isUnavailable());
        return this.discoveryStore.getDevicesWithExposedService(filter.sid, !unavailable);
    }

    public List<DeviceServices> getAllServices() {
        return this.discoveryStore.getAllExposedDeviceServices();
    }

    public List<DeviceServices> getAllTrackedServices() {
        return this.discoveryStore.getAllDeviceServices();
    }

    /**
     * Fetches every service stored for the device's uuid, then narrows the list to those the
     * store's exposure rules allow for that device.
     */
    @Override
    public List<Description> getServicesByDevice(Device device) {
        List<Description> allServices = this.discoveryStore.getServices(device.getUuid());
        return DiscoveryStore.getExposedServices(allServices, device);
    }

    @Override
    public void clearDiscoveredCache() throws TException {
        discoveryManager.clearExternalDevices();
    }

    /**
     * Returns true only for a registered route whose access level has the LOCAL bit. An unknown
     * sid, or a route without a description, logs an error and returns false.
     */
    public boolean isServiceLocal(String aServiceId) {
        ConnectionRoute route = registeredServices.get(aServiceId);
        if (route != null && route.description != null) {
            return ThriftEnumBitFieldUtil.contains(route.description.accessLevel, AccessLevel.LOCAL);
        } else {
            Log.error(TAG, "Route information null while comparing local access level.");
        }
        return false;
    }

    /**
     * Looks only at enabled services on the local device. When nothing is found, callers get a
     * placeholder description with sid "SERVICE_UNKNOWN" instead of null.
     */
    @Override
    public Description getServiceDescription(String sid) throws TException {
        Description desc = discoveryStore.getEnabledService(WhisperLinkUtil.getLocalDeviceUUID(), sid);
        if (desc == null) {
            desc = new Description();
            desc.sid = "SERVICE_UNKNOWN";
        }
        return desc;
    }

    /**
     * Tells every RegistrarCb listener which explorer has finished its discoverable phase.
     */
    @Override
    public void discoverableComplete(final Explorer explorer) {
        Connection.ConnectCompleteHandler<RegistrarCb.Iface> connectionCompleteHandler = new Connection.ConnectCompleteHandler<RegistrarCb.Iface>() {
            @Override
            public void connectSuccess(RegistrarCb.Iface iface) throws TException {
                iface.discoveryComplete(explorer.getExplorerIdentifier());
            }

            @Override
            public void connectFail(int reason) throws TException {
                Log.error(TAG, "Failed to connect to discoverable complete callback: " + reason);
            }
        };

        this.invokeCallback(RegistrarCb.class, whisperLinkListenerFactory, connectionCompleteHandler);
    }

    /**
     * Tells every RegistrarCb listener which explorer has finished searching.
     */
    @Override
    public void searchComplete(final Explorer explorer) {
        Connection.ConnectCompleteHandler<RegistrarCb.Iface> connectionCompleteHandler = new Connection.ConnectCompleteHandler<RegistrarCb.Iface>() {
            @Override
            public void connectSuccess(RegistrarCb.Iface iface) throws TException {
                iface.searchComplete(explorer.getExplorerIdentifier());
            }

            @Override
            public void connectFail(int reason) throws TException {
                Log.error(TAG, "Failed to connect to discoverable complete callback: " + reason);
            }
        };

        this.invokeCallback(RegistrarCb.class, whisperLinkListenerFactory, connectionCompleteHandler);
    }

    /**
     * Broadcasts serviceAdded to every RegistrarCb listener through invokeCallback, with no
     * per-listener filtering. A null device or description only logs an error.
     */
    private void invokeServiceAddedCallback(final Device d, final Description s, final String e) {
        if (d != null && s != null) {
            Log.perf(TAG, "RegistrarCallBack_ServiceAdded", "Perf Logging", Log.LogHandler.PerfIndicator.START);
            Log.debug(TAG, "RegistrarCallBack_ServiceAdded, device=" + WhisperLinkUtil.getFormattedDeviceUuid(d) + ", service=" + s.getSid());
            this.invokeCallback(RegistrarCb.class, whisperLinkListenerFactory, new Connection.ConnectCompleteHandler<RegistrarCb.Iface>() {
                @Override
                public void connectSuccess(RegistrarCb.Iface iface) throws TException {
                    Log.info(TAG, "Invoking service added callback on device=" + WhisperLinkUtil.getFormattedDeviceUuid(d) + ", service=" + s.getSid() + ", explorer=" + e);

                    iface.serviceAdded(d, s, e);
                }

                @Override
                public void connectFail(int reason) throws TException {
                    Log.error(TAG, "Failed to connect to service added callback: " + reason);
                }
            });
        } else {
            Log.error(TAG, "Invalid service input for invokeServiceAddedCallback. localDevice: " + (d == null ? "nullDevice" : d.uuid) + ", description : "
                    + (s == null ? "nullDescription" : s.sid));
        }
    }

    /**
     * Unlike the added case, delivery goes through invokeCallbackWithReferenceCounting with the
     * device uuid, so each listener is notified only when the device is gone on all transports
     * relevant to that listener. It requires a device and an explorer id.
     */
    private void invokeServiceRemovedCallback(final Device d, final Description s, final String explorerId) {
        if (d != null && explorerId != null) {
            Log.perf(TAG, "RegistrarCallBack_ServiceRemoved", "Perf Logging", Log.LogHandler.PerfIndicator.START);
            Log.debug(TAG, "RegistrarCallBack_ServiceRemoved, device=" + WhisperLinkUtil.getFormattedDeviceUuid(d) + ", service=" + s.getSid() + ", explorerId=" + explorerId);
            Connection.ConnectCompleteHandler<RegistrarCb.Iface> completionHandler = new Connection.ConnectCompleteHandler<RegistrarCb.Iface>() {
                @Override
                public void connectSuccess(RegistrarCb.Iface iface) throws TException {
                    Log.info(TAG, "Invoking service removed callback on device=" + WhisperLinkUtil.getFormattedDeviceUuid(d) + ", service=" + s.getSid() + ",explorer=" + explorerId);
                    iface.serviceRemoved(d, s, explorerId);
                }

                @Override
                public void connectFail(int reason) throws TException {
                    Log.error(TAG, "Failed to connect to service removed callback: " + reason);
                }
            };
            this.invokeCallbackWithReferenceCounting(RegistrarCb.class, whisperLinkListenerFactory, completionHandler, d.getUuid());
        } else {
            Log.error(TAG, "Invalid service input for invokeServiceRemovedCallback. device: " + (d == null ? "nullDevice" : d.uuid) + ", description : "
                    + (s == null ? "nullDescription" : s.sid));
        }
    }

    @Override
    public void deviceFound(Explorer e, Device d) {

    }

    @Override
    public void deviceLost(Explorer e, Device d) {

    }

    @Override
    public void serviceFound(Explorer e, Description sd, Device d) {
        // The access level is derived from hints on the remote device. Services outside that level
        // never produce a serviceAdded callback.
        final int authLevel = WhisperLinkUtil.getHintedAuthLevel(d);
        if (WhisperLinkUtil.isServiceWithinAccessLevel(sd, authLevel)) {
            this.invokeServiceAddedCallback(d, sd, e.getExplorerIdentifier());
        } else {
            Log.debug(TAG, "Service :" + sd + ": from device :" + WhisperLinkUtil.getFormattedDeviceUuid(d) + " to be accessed from this device. Skipping serviceAdded callback");
        }
    }

    @Override
    public void serviceLost(Explorer e, Description sd, Device d) {
        // No access-level check is made here; filtering happens per listener in
        // invokeCallbackWithReferenceCounting.
        this.invokeServiceRemovedCallback(d, sd, e.getExplorerIdentifier());
    }

    /**
     * Returns the value before incrementing, so the first id handed out is 0 and each later call
     * gets the next integer.
     */
    private long getCBId() {
        synchronized (whisperLinkListenerFactory) {
            long id = sGlobalCallbackId;
            sGlobalCallbackId++;
            return id;
        }
    }

    /**
     * Called when a consumer application starts over. It drops the callback routes and store
     * entries that registerCallback created for this appId, then removes its listeners.
     */
    @Override
    public void whisperlinkConsumerInit(String appId) {
        Log.debug(TAG, "whisperlinkConsumerInit: " + appId);
        cleanUpCallbacks(appId);
        super.removeListeners(appId);
    }

    /**
     * Creates a hidden route for a client callback endpoint and publishes it in the local store.
     * For example, with counter value 5 and appId "x" the sid is "wlink_cb_5_x"; with an empty
     * appId it is "wlink_cb_5". internalTransport must be non-null, because equals is called on
     * it.
     */
    @Override
    public DeviceCallback registerCallback(String appId, String internalTransport, int accessLevel, short version) throws TException {
        String serviceCbId = "wlink_cb_" + getCBId() + (StringUtil.isEmpty(appId) ? "" : ("_" + appId));
        Log.info(TAG, "registering callback with serviceId :" + serviceCbId);
        List<String> transports = new ArrayList<String>();
        transports.add(internalTransport);
        // Every callback route shares DEVICE_CB_SERVICE_DESCRIPTION, which is hidden with version
        // 1, while the published description below carries the caller's access level and version.
        registeredServices.put(serviceCbId, new ConnectionRoute(DEVICE_CB_SERVICE_DESCRIPTION, transports, internalTransport.equals("unx"), null));
        DeviceCallback cb = new DeviceCallback();
        cb.callbackService = new Description();
        cb.callbackService.sid = serviceCbId;
        cb.callbackService.accessLevel = accessLevel;
        cb.callbackService.version = version;
        cb.commChannelId = internalTransport;
        cb.device = WhisperLinkUtil.getLocalDevice(true);
        addLocalServiceToStore(cb.callbackService);
        return cb;
    }

    /**
     * Iterates the ConcurrentHashMap key set while deregisterCallback removes entries; that map's
     * iterator tolerates concurrent removal.
     */
    private void cleanUpCallbacks(String appId) {
        Iterator<String> serviceCbs = registeredServices.keySet().iterator();
        String serviceCbId;
        while (serviceCbs.hasNext()) {
            serviceCbId = serviceCbs.next();
            // Only the callback ids that registerCallback built for appId are removed.
            if (serviceCbId.matches("wlink_cb_\\d+" + (StringUtil.isEmpty(appId) ? "" : "_" + Pattern.quote(appId)))) {
                Log.debug(TAG, "Cleaning up callback with id :" + serviceCbId);
                deregisterCallback(serviceCbId);
            }
        }
    }

    /**
     * Removes the route and the local store entry but notifies no listener.
     */
    public void deregisterCallback(String callbackIdentifier) {
        registeredServices.remove(callbackIdentifier);
        removeLocalServiceFromStore(callbackIdentifier);
    }

    @Override
    public void deregisterCallback(DeviceCallback cb) throws TException {
        deregisterCallback(cb.callbackService.sid);
    }

    @Override
    public Device getDevice(String deviceIdentifier) throws TException {
        Device device = discoveryStore.getDevice(deviceIdentifier, true);
        if (device == null) {
            throw new TException("No device found with the input uuid=" + deviceIdentifier);
        } else {
            return device;
        }
    }

    /**
     * A null explorerIds list is logged as "all". The duration is passed on only when enabling
     * discoverability.
     */
    public void setDiscoverable(boolean isDiscoverable, int durationInSecond, List<String> explorerIds)
            throws TException {
        Log.debug(TAG, "set discoverable=" + isDiscoverable + ", explorers="
                + (explorerIds == null ? "all" : String.valueOf(new HashSet<String>(explorerIds))));
        try {
            if (isDiscoverable) {
                discoveryManager.startDiscoverable(durationInSecond, explorerIds);
            } else {
                discoveryManager.stopDiscoverable(explorerIds);
            }
        } catch (IllegalStateException ise) {
            throw new TException("Fail to change discoverability of the explorers", ise);
        }
    }

    @Override
    public void onNetworkConnected(String transportIdentifier) {
        discoveryManager.onNetworkConnected(transportIdentifier);
    }

    @Override
    public void onNetworkDisconnected(String transportIdentifier) {
        discoveryManager.onNetworkDisconnected(transportIdentifier);
    }

    /**
     * Exporter associations live in the RegistrarStore singleton, not in this instance.
     */
    public void registerDataExporter(Description exporter, List<String> exportedServices) {
        RegistrarStore.getRegistrarStore().associateDataExporter(exporter, exportedServices);
    }

    public void deregisterDataExporter(Description exporter) {
        RegistrarStore.getRegistrarStore().removeDataExporter(exporter);
    }

    public void registerSystemService(Description description, List<String> supportedTransports) {
        if (this.announcementCache.addAddedService(description)) {
            Log.error(TAG, "The code should never reach here, please file a bug");
            handleServiceAnnouncement(false);
        }
        // Publishes the service in the local store, marks its sid as a system service so
        // registration, deregistration and startAndWait treat it specially, and routes it under
        // the platform's own application id.
        addLocalServiceToStore(description);
        this.systemServices.put(description.sid, description);
        registerServiceInternal(supportedTransports, description, PlatformCoreManager.getPlatform().getAppId());
    }

    /**
     * Requires a device in the filter. Returns at most one enabled service matching the filter's
     * sid, or an empty list.
     */
    @Override
    public List<Description> getFilteredServices(DescriptionFilter filter) throws TException {
        Device device = filter.getDevice();
        if (device == null)
            throw new TException("Device cannot be null");
        ArrayList<Description> list = new ArrayList<Description>(1);
        String uuid = device.getUuid();
        Description service = discoveryStore.getEnabledService(uuid, filter.getSid());
        if (service != null) {
            list.add(service);
        } else {
            Log.debug(TAG, "service can't be found on device=" + uuid + ", sid=" + filter.getSid());
        }
        return list;
    }

    /**
     * Installs lazily startable services and DIAL apps. New or changed services are published in
     * the store and queued for announcement. A service is skipped only when a running route
     * already holds an equal description, so installed but not running services are re-put each
     * time.
     */
    public void addStartableServices(List<? extends LazyStartableDescription> lazyServices, List<? extends LazyDialStartable> lazyDialApps) {
        List<Description> services = new ArrayList<Description>();
        for (LazyStartableDescription lazyService : lazyServices) {
            Description description = lazyService.getDescription();
            ConnectionRoute old = registeredServices.get(description.sid);
            if (old != null && old.description.equals(description)) {
                Log.debug(TAG, "Re-installing with no change, ignore, sid=" + description.sid);
                continue;
            }

            this.startableServices.put(description.sid, lazyService);
            addLocalServiceToStore(description);
            services.add(description);
        }

        for (LazyDialStartable lazyService : lazyDialApps) {
            this.startableDialServices.put(lazyService.getId(), lazyService);
        }

        Log.debug(TAG, "services added for announcement=" + services.size());
        // The announcement task is queued only when something changed and the cache reports that a
        // new announcement is needed.
        if (!services.isEmpty() && this.announcementCache.addAddedServices(services)) {
            handleServiceAnnouncement(false);
        }
    }

    /**
     * Keeps only the listed ids. Each dropped service is removed from the map and the store,
     * deregistered (which notifies listeners if it was running), and queued for a removal
     * announcement. Dropped DIAL apps are simply forgotten. For example, installed {a,b} with the
     * list [a] removes b.
     */
    public void retainStartableServices(List<String> startableServiceIds, List<String> startableDialAppIds) {
        List<String> removedServiceIds = new ArrayList<String>();
        Iterator<Map.Entry<String, LazyStartableDescription>> iter = startableServices.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, LazyStartableDescription> entry = iter.next();
            String serviceId = entry.getKey();
            if (!startableServiceIds.contains(serviceId)) {
                // Removing through the entry-set iterator of a ConcurrentHashMap does not disturb
                // the ongoing iteration.
                iter.remove();
                removeLocalServiceFromStore(serviceId);
                removedServiceIds.add(serviceId);
                try {
                    this.deregisterService(entry.getValue().getDescription());
                } catch (TException e) {
                    Log.error(TAG, "Fail to deregister the service upon unintallation", e);
                }
            }
        }

        Iterator<Map.Entry<String, LazyDialStartable>> dialIter = startableDialServices.entrySet().iterator();
        while (dialIter.hasNext()) {
            String appId = dialIter.next().getKey();
            if (!startableDialAppIds.contains(appId)) {
                dialIter.remove();
            }
        }

        Log.debug(TAG, "Adding sid(s) to removal queue=" + removedServiceIds.size());
        if (!removedServiceIds.isEmpty() && this.announcementCache.addRemovedServices(removedServiceIds)) {
            handleServiceAnnouncement(false);
        }
    }

    private void addLocalServiceToStore(Description description) {
        // Local services are stored against the local device; the boolean argument here differs
        // from the one used in registerServiceInternal.
        discoveryStore.addOrUpdateService(description, WhisperLinkUtil.getLocalDevice(false));
    }

    private void removeLocalServiceFromStore(String localServiceId) {
        discoveryStore.removeService(WhisperLinkUtil.getLocalDeviceUUID(), localServiceId);
    }

    /**
     * Launches an installed lazy service if needed and blocks until its route appears or
     * waitTimeMs passes. Unknown, system and callback sids return at once. Throws
     * TTransportException on timeout.
     */
    public void startAndWait(String serviceId, long waitTimeMs)
            throws InterruptedException, TTransportException {
        LazyStartable description = startableServices.get(serviceId);
        boolean isSystemService = systemServices.containsKey(serviceId);
        if (description == null) {
            if (!isSystemService && !WhisperLinkUtil.isCallback(serviceId)) {
                Log.error(TAG, "Expected startAndWait to launch a service, service not found for: " + serviceId);
            }
            return;
        }

        // Reached only for sids that also have a lazy entry. System and callback sids are still
        // refused so startService is never called for them.
        if (isSystemService || WhisperLinkUtil.isCallback(serviceId)) {
            Log.error(TAG, "Bad SID found attempting to start system service: " + serviceId);
            return;
        }

        // Holding the entry's monitor makes wait legal, and registerService notifies on this same
        // object when the route is added.
        synchronized (description) {
            if (registeredServices.containsKey(serviceId)) {
                Log.debug(TAG, serviceId + " is already running. Not starting it again.");
                return;
            }

            // start wait timeout logic
            synchronized (launchingServices) {
                // add returns false when a start is already pending, so only the first concurrent
                // caller calls startService and the others just wait.
                if (launchingServices.add(serviceId)) {
                    description.startService();
                } else {
                    Log.debug(TAG, serviceId + " is already being started. Waiting for it to start.");
                }
            }

            try {
                long baseTime = System.currentTimeMillis();
                long remainingTimeout = waitTimeMs;

                Log.metric(null, "SERVICE_LAUNCH_TIME_" + serviceId, Log.LogHandler.Metrics.START_TIMER, 0);
                // The loop tolerates early wakeups by subtracting the elapsed time. With 5000 ms
                // and a wakeup after 1200 ms, 3800 ms remain. A non-positive waitTimeMs skips
                // waiting, and a backwards clock that pushes the remainder above waitTimeMs ends
                // the loop.
                while (remainingTimeout > 0 && remainingTimeout <= waitTimeMs &&
                        !registeredServices.containsKey(serviceId)) {
                    Log.debug(TAG, "Waiting on service " + serviceId + " to launch");
                    description.wait(remainingTimeout);
                    long currentTime = System.currentTimeMillis();
                    long diff = currentTime - baseTime;
                    remainingTimeout -= diff;
                    Log.debug(TAG, "diff=" + diff + ", remaining timeout=" + remainingTimeout);
                    baseTime = currentTime;
                }

                // Without a route after waiting, the launch timer is discarded, a timeout counter
                // is recorded and the caller gets an exception.
                if (!registeredServices.containsKey(serviceId)) {
                    Log.metric(null, "SERVICE_LAUNCH_TIME_" + serviceId, Log.LogHandler.Metrics.REMOVE_TIMER, 0);
                    Log.metric(null, "SERVICE_LAUNCH_TIMED_OUT_" + serviceId, Log.LogHandler.Metrics.COUNTER, 1);
                    Log.error(TAG, serviceId + " timed out trying to launch.");
                    throw new TTransportException(serviceId + " timed out trying to launch.");
                } else {
                    Log.metric(null, "SERVICE_LAUNCH_TIME_" + serviceId, Log.LogHandler.Metrics.STOP_TIMER, 0);
                    Log.debug(TAG, serviceId + " successfully launched, continuing");
                }
            } finally {
                // Always clears the launching mark, so a later call after a timeout calls
                // startService again.
                synchronized (launchingServices) {
                    launchingServices.remove(serviceId);
                }
            }
        }

        Log.debug(TAG, "Service " + serviceId +
                " has launched, continuing to process connection");
    }

    @Override
    public DiscoveryStore getDiscoveryStore() {
        return discoveryStore;
    }

    @Override
    public CachedServiceUpdates getCachedServiceUpdates() {
        return announcementCache;
    }

    public void sleep() {
        // Stops discovery with true, while stopDiscovery passes false.
        discoveryManager.stop(true);
    }

    public void stopExplorers(List<String> explorerIds, boolean discoverableOnly) {
        discoveryManager.stopExplorers(explorerIds, discoverableOnly);
    }

    public void startExplorers(List<String> explorerIds) {
        discoveryManager.startExplorers(explorerIds);
    }

    /**
     * Same effect as startDiscovery.
     */
    public void wakeUp() {
        startDiscovery();
    }

    public void startDiscovery() {
        Log.debug(TAG, "start discovery");
        discoveryManager.start();
    }

    public void stopDiscovery() {
        Log.debug(TAG, "stop discovery");
        discoveryManager.stop(false);
    }

    /**
     * IllegalStateException from the discovery manager is rethrown as a TException.
     */
    public void searchAll(Description filter, List<String> explorerIds, boolean filterByLocal) throws TException {
        try {
            discoveryManager.startSearch(filter, explorerIds, filterByLocal);
        } catch (IllegalStateException ise) {
            throw new TException("Search for all devices on explorers failed", ise);
        }
    }

    /**
     * Synchronized with onServerStart and onServerStop, so a re-announcement never runs while the
     * server is marked stopped.
     */
    public synchronized void reAnnounceDiscoveryRecords(boolean forceClear) {
        if (started) {
            discoveryManager.reAnnounceDiscoveryRecords(forceClear);
        }
    }

    public void verifyConnectivity(List<Device> devices) throws TException {
        discoveryManager.verifyConnectivity(devices);
    }

    /**
     * Returns null for an empty or unknown DIAL id.
     */
    public synchronized String getInstalledDialPackage(String dialId) {
        String applicationId = null;
        if (!StringUtil.isEmpty(dialId)) {
            LazyDialStartable app = startableDialServices.get(dialId);
            if (app != null) {
                applicationId = app.getApplicationId();
            }
        }

        return applicationId;
    }

    /**
     * The installed DIAL applications: each DIAL id with its package.
     */
    public synchronized Map<String, String> getInstalledDialPackages() {
        Map<String, String> packages = new HashMap<String, String>();
        // Builds a new HashMap on each call, so changes to the result do not touch the registry.
        for (Map.Entry<String, LazyDialStartable> app : startableDialServices.entrySet()) {
            packages.put(app.getKey(), app.getValue().getApplicationId());
        }
        return packages;
    }

    /**
     * The web origin that may read the answers to a DIAL application's additional data. An app's
     * whisperplay meta-data declares no such origin, so no application has one: null.
     */
    public String getInstalledDialPackageAuthorizedDomain(String dialId) {
        return null;
    }

    /**
     * Returns null for an empty or unknown DIAL id, or when the app has no optional status info.
     */
    public synchronized String getInstalledDialPackageOptionalInfo(String dialId) {
        String info = null;
        if (!StringUtil.isEmpty(dialId)) {
            LazyDialStartable app = startableDialServices.get(dialId);
            if (app != null) {
                info = app.getOptionalStatusInfo();
            }
        }
        return info;
    }

    /**
     * True means startService was called on a known app, not that the app is running. The local
     * flag shadows the instance field.
     */
    public synchronized boolean startInstalledDialPackage(String dialId, String data) {
        boolean started = false;
        if (!StringUtil.isEmpty(dialId)) {
            LazyDialStartable app = startableDialServices.get(dialId);
            if (app != null) {
                app.startService(data);
                started = true;
            }
        }
        return started;
    }

    /**
     * The callback description gets only a hidden access level and version 1; its sid stays unset
     * because each route's map key identifies the callback.
     */
    private static void setUpRegistrarServiceDescription() {
        WHISPERLINK_REGISTRAR_SERVICE_DESCRIPTION = WhisperLinkUtil.getRegistrarServiceDescription();
        DEVICE_CB_SERVICE_DESCRIPTION = new Description();
        DEVICE_CB_SERVICE_DESCRIPTION.accessLevel = AccessLevel.HIDDEN.getValue();
        DEVICE_CB_SERVICE_DESCRIPTION.version = 1;
    }

    /**
     * Synchronized per instance. The executor check starts it lazily if it is null. Each
     * RegistrarCb listener is invoked only when shallInvokeServiceRemovedCallback approves it for
     * this device uuid; otherwise the skip is logged.
     */
    private synchronized <N, T extends TServiceClient> void invokeCallbackWithReferenceCounting(@NotNull Class<?> callbackInterface,
                                                                                                @NotNull TServiceClientFactory<T> factory, @NotNull Connection.ConnectCompleteHandler<N> cch, String deviceUuid) {
        if (executor == null) {
            initExecutor();
        }
        for (DeviceCallback localCallback : deviceCallbackRegistry.getDeviceCallbacks(callbackInterface)) {
            if (this.shallInvokeServiceRemovedCallback(localCallback, deviceUuid)) {
                this.invokeCallbackForDevice(callbackInterface, localCallback, factory, cch);
            } else {
                Log.debug(TAG, "Registrar callback skipped, callback=" + WhisperLinkUtil.getFormattedDeviceCallback(localCallback) + " for device :" + deviceUuid);
            }
        }
    }

    static {
        // Runs once when the class loads. Static fields are initialized in textual order, so the
        // transport sets already exist when they are filled.
        setUpRegistrarServiceDescription();
        setUpDACSupportedTransports();
        setUpCDSSupportedTransports();
    }

    private static void setUpDACSupportedTransports() {
        DAC_SUPPORTED_TRANSPORTS.add("inet");
        DAC_SUPPORTED_TRANSPORTS.add("cloud");
    }

    private static void setUpCDSSupportedTransports() {
        CDS_SUPPORTED_TRANSPORTS.add("inet");
        CDS_SUPPORTED_TRANSPORTS.add("wfd");
    }

    /**
     * Listeners from the CDS settings package check one transport set and all others check the DAC
     * set. For example, a device still routed on "inet" is not lost for either kind, so no removal
     * is sent.
     */
    private boolean shallInvokeServiceRemovedCallback(DeviceCallback callback, String deviceUuid) {

        return isCallbackFromCDSSetting(callback) ? isDeviceLostOnAllTransports(
                deviceUuid, CDS_SUPPORTED_TRANSPORTS) : isDeviceLostOnAllTransports(deviceUuid,
                DAC_SUPPORTED_TRANSPORTS);
    }

    /**
     * Matches when the callback's sid contains the CDS package name anywhere. Null callbacks, null
     * services and empty sids give false.
     */
    boolean isCallbackFromCDSSetting(DeviceCallback callback) {
        boolean result = false;
        if (callback != null) {
            Description service = callback.getCallbackService();
            if (service != null) {
                String sid = service.getSid();
                if (!StringUtil.isEmpty(sid) && sid.contains(CDS_PACKAGE_NAME)) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Returns true unless the freshest known device has a route on one of the given transports. An
     * unknown device, a lookup exception or an empty route map all count as lost. For example,
     * routes {"wfd"} are lost for the DAC set but not for the CDS set.
     */
    boolean isDeviceLostOnAllTransports(String deviceUuid, Set<String> availableTransports) {
        boolean result = true;
        Device device = null;
        try {
            device = this.discoveryManager.getDevice(deviceUuid);
        } catch (TException e) {
            Log.warning(TAG, "Exception when attempting to get the latest device and invoke hacked callback :" + e.getMessage());
        }
        if (device != null && device.getRoutesSize() != 0) {
            for (String transportId : device.getRoutes().keySet()) {
                if (availableTransports.contains(transportId)) {
                    result = false;
                    break;
                }
            }
        }

        return result;
    }
}
