/*
 * Advertises local WhisperLink services and discovers remote ones through Android's NsdManager
 * over DNS-SD, using one fixed service type. initialize builds the manager, the single discovery
 * listener, both maps and the task executor, and must run before start, which stores the provider
 * and registrar, starts discovery and registers the update's added services. Each found service is
 * recorded in mServiceDeviceMap with an empty placeholder while it resolves. A remote IPv4 host
 * then has its services exchanged on the executor, the placeholder becomes the device uuid, and
 * the provider is told of the device and its services.
 */
package com.amazon.whisperlink.core.android.explorers;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdManager.DiscoveryListener;
import android.net.nsd.NsdManager.RegistrationListener;
import android.net.nsd.NsdManager.ResolveListener;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;

import com.amazon.whisperlink.android.util.RouteUtil;
import com.amazon.whisperlink.core.android.explorers.util.DiscoveryUtil;
import com.amazon.whisperlink.core.android.explorers.util.NsdUtil;
import com.amazon.whisperlink.internal.DescriptionProvider;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.internal.ServiceUpdate;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.Registrar.Iface;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.NotSupportedException;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.TaskExecutor;
import com.amazon.whisperlink.util.TaskExecutor.Task;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.conn.util.InetAddressUtils;
import org.apache.thrift.TException;

/**
 * Uses Network Service Discovery to discover other services
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AndroidNsdExplorer implements Explorer {

    // the port advertised for registered services
    private static final int NSD_PORT = 16000;

    /**
     * Returned by getExplorerIdentifier.
     */
    private static final String EXPLORER_ID = "nsd";

    private static final String TAG = "AndroidNsdExplorer";

    /**
     * Used both to register local services and to discover remote ones; found and lost services
     * are kept only when their type equals this string exactly.
     */
    private static final String SERVICE_TYPE = "_amzn-wplay._tcp.";

    /**
     * Passed to mExecutor.initialize in start; this is the pool size for the background service
     * exchanges.
     */
    private static final int MAX_EXECUTOR_THREADS = 3;

    /**
     * Passed together with TOTAL_TIMEOUT to mExecutor.shutDown in stop.
     */
    private static final long TIMEOUT_BEFORE_FORCE = 2000L;

    private static final long TOTAL_TIMEOUT = 5000L;

    /**
     * Created once in initialize and handed to both discoverServices and stopServiceDiscovery, so
     * start and stop work on the same listener object.
     */
    private volatile DiscoveryListener mDiscoveryListener;

    // NsdManager refuses a discovery listener that is still in use
    private volatile boolean mDiscovering;

    // unique service id to the uuid of the device it was discovered on
    private Map<String, String> mServiceDeviceMap;

    // unique name of the local service registered with nsd service manager to nsd listener.
    private Map<String, RegistrationListener> mRegisteredServices;

    private NsdManager mNsdManager;

    // ExecutorService to run all executions
    private TaskExecutor mExecutor;

    private DescriptionProvider mProvider;

    private Iface mRegistrar;

    @Override
    public void initialize(Object platformObject) {
        // platformObject must be an Android Context; any other type fails this cast with a
        // ClassCastException.
        mNsdManager = (NsdManager) ((Context) platformObject)
                .getSystemService(Context.NSD_SERVICE);
        // The listener has to exist before start calls search, because search passes it to
        // discoverServices.
        initializeNsdListeners();
        mServiceDeviceMap = new ConcurrentHashMap<String, String>();
        mRegisteredServices = new ConcurrentHashMap<String, RegistrationListener>();
        // The executor gets its thread count later, in start.
        mExecutor = new TaskExecutor(TAG);
    }

    @Override
    public void start(DescriptionProvider provider, Registrar.Iface registrar,
            ServiceUpdate update) throws NotSupportedException {
        // Requires initialize to have run, since the maps, the listener and the executor are all
        // created there.
        Log.debug(TAG, "starting nsd explorer");
        mProvider = provider;
        mRegistrar = registrar;
        // The pool must be ready before discovery starts, because resolve callbacks submit
        // exchange tasks to it.
        mExecutor.initialize(MAX_EXECUTOR_THREADS);
        search(false);
        announceDiscoveryRecords(update);
    }

    @Override
    public void stop(boolean explorerOnly) {
        Log.debug(TAG, "stoping nsd explorer");
        // Called even if discovery never started or has already failed.
        mNsdManager.stopServiceDiscovery(mDiscoveryListener);
        // Clearing the flag lets a later search call start discovery again.
        mDiscovering = false;
        unregisterAllServices();
        // Shutting down last lets the unregister calls above be issued before the executor is
        // stopped.
        mExecutor.shutDown(TIMEOUT_BEFORE_FORCE, TOTAL_TIMEOUT);
    }

    @Override
    public String getExplorerIdentifier() {
        return EXPLORER_ID;
    }

    @Override
    public String[] getAssociatedTransportIdentifiers() {
        // NSD only yields IP hosts, and resolved services are exchanged over the "inet" route.
        return new String[] {
            "inet"
        };
    }

    @Override
    public void makeDiscoverable() {
        // noop
    }

    @Override
    public void stopDiscoverable() {
        // noop
    }

    @Override
    public boolean isDiscoverable() {
        // Always true, because local services are registered whenever records are announced and
        // makeDiscoverable does nothing.
        return true;
    }

    @Override
    public synchronized void search(boolean accountOnly) {
        Log.debug(TAG, "searching in nsd explorer");
        // The flag guards against handing the same listener to discoverServices twice. Repeated
        // searches while discovery is running do nothing, and accountOnly is ignored.
        if (!mDiscovering) {
            mDiscovering = true;
            mNsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
        }
    }

    @Override
    public void stopSearch() {
        // noop
    }

    @Override
    public boolean isExplorerPrivate() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        // explorer is always enabled
        return true;
    }

    @Override
    public void announceDiscoveryRecords(ServiceUpdate update) {
        // Each added description gets its own NSD registration.
        for (Description description : update.addedServices) {
            addDiscoveryRecord(description);
        }
        for (String sid : update.removedSids) {
            // Removal matches on sid alone, so a Description carrying only the sid is enough.
            removeDiscoveryRecord(new Description().setSid(sid));
        }
    }

    @Override
    public void addDiscoveryRecord(Description description) {
        Log.debug(TAG, "adding description=" + description);
        NsdServiceInfo service = new NsdServiceInfo();
        // The advertised name comes from the sid through NsdUtil.toNsdName; removeDiscoveryRecord
        // and the listener callbacks map it back with NsdUtil.toSid and NsdUtil.toUniqueSid.
        service.setServiceName(NsdUtil.toNsdName(description.getSid()));
        service.setServiceType(SERVICE_TYPE);
        // Every service is advertised on the same fixed port. Remote peers do not connect to it
        // directly: they resolve the host and then exchange services over the "inet" route.
        service.setPort(NSD_PORT);
        // Each registration needs its own listener, because that listener object is the handle
        // that unregisterService later takes.
        RegistrationListener listener = initializeRegistrationListener();
        mNsdManager.registerService(service, NsdManager.PROTOCOL_DNS_SD, listener);
    }

    @Override
    public void removeDiscoveryRecord(Description description) {
        // remove by sid
        synchronized (mRegisteredServices) {
            // mRegisteredServices only holds services whose onServiceRegistered callback has
            // already fired, so a removal issued before that callback finds nothing and does
            // nothing.
            for (String key : mRegisteredServices.keySet()) {
                if (description.getSid().equals(NsdUtil.toSid(key))) {
                    // Only the first matching registration is unregistered. The map entry itself
                    // is removed later, in onServiceUnregistered.
                    mNsdManager.unregisterService(mRegisteredServices.get(key));
                    return;
                }
            }
        }
    }

    @Override
    public void reAnnounceDiscoveryRecords(ServiceUpdate update, boolean force) {
        // The force flag is ignored; re-announcing simply registers the added services and
        // unregisters the removed ones again.
        announceDiscoveryRecords(update);
    }

    @Override
    public void onNetworkConnected(String transportIdentifier) {
        // unused
    }

    @Override
    public void onNetworkDisconnected(String transportIdentifier) {
        // unused
    }

    private void initializeNsdListeners() {
        initializeDiscoveryListener();
    }

    private void initializeDiscoveryListener() {
        mDiscoveryListener = new DiscoveryListener() {

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                // Resetting the flag lets the next search call retry discovery.
                mDiscovering = false;
                Log.error(TAG, "Discovery failed: Error code=" + errorCode);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.error(TAG, "Discovery failed: Error code=" + errorCode);
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
                Log.debug(TAG, "Service discovery started");
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Log.info(TAG, "Discovery stopped: " + serviceType);
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                Log.debug(TAG, "Service found=" + service);
                // Names containing a dot are skipped along with other service types; the log
                // message calls them obsolete.
                if (service.getServiceType().equals(SERVICE_TYPE)
                        && !service.getServiceName().contains(".")) {
                    // Locking the map makes the check-and-put of the placeholder atomic with
                    // respect to onServiceLost.
                    synchronized (mServiceDeviceMap) {

                        // check if this is an already known service (standard or local), if not
                        // resolve it
                        String uniqueSid = NsdUtil.toUniqueSid(service.getServiceName());
                        Description sd = new Description();
                        sd.setSid(NsdUtil.toSid(service.getServiceName()));
                        // Skip services registered by this device, services already discovered
                        // and services not relevant to device manager
                        if (!mRegisteredServices.containsKey(uniqueSid)
                                && !mServiceDeviceMap.containsKey(uniqueSid)
                                && WhisperLinkUtil.isDeviceManagerService(sd)) {
                            Log.debug(TAG, "service doesn't exist, resolve now, service=" + service);
                            // temporarily set key to empty so that any other calls with same
                            // service name are returned while the service is resolved
                            mServiceDeviceMap.put(uniqueSid, "");
                            // Each resolve gets a fresh listener, so several resolves can be
                            // pending at once.
                            mNsdManager.resolveService(service, initializeResolveListener());
                        } else {
                            Log.debug(TAG, "Known service or non device manager service, service="
                                    + service);
                        }
                    }
                } else {
                    Log.debug(TAG, "Unknown Service Type or obsolete service name, service=" + service
                            + ", service type" + SERVICE_TYPE);
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
                Log.debug(TAG, "Service lost=" + service);
                // notify listeners that this device is down
                if (service.getServiceType().equals(SERVICE_TYPE)
                        && !service.getServiceName().contains(".")) {

                    synchronized (mServiceDeviceMap) {
                        // service is not local and is known
                        if (mServiceDeviceMap.containsKey(NsdUtil.toUniqueSid(service.getServiceName()))) {
                            // create a dummy sd and determine if it is relevant
                            Description sd = new Description();
                            sd.setSid(NsdUtil.toSid(service.getServiceName()));
                            // Removing the entry means that if the same service is found again, it
                            // will be resolved afresh.
                            String uuid = mServiceDeviceMap.remove(NsdUtil.toUniqueSid(service.getServiceName()));
                            try {
                                Device device = mRegistrar.getDevice(uuid);
                                // The device is reported lost only if the registrar still knows
                                // its uuid and the sid belongs to a device manager service.
                                if (device != null && WhisperLinkUtil.isDeviceManagerService(sd)) {
                                    mProvider.deviceLost(AndroidNsdExplorer.this, device);
                                }
                            } catch (TException e) {
                                // A failed registrar lookup is only logged. The mapping has
                                // already been removed, so no deviceLost is sent for this service.
                                Log.error(TAG, "Fail to connect to registar", e);
                            }

                        } else {
                            // This branch covers every matching service that has no entry in the
                            // map.
                            Log.debug(TAG,
                                    "Lost service is running on local device, service=" + service);
                        }
                    }
                } else {
                    Log.debug(
                            TAG,
                            "lost Unknown Service Type or obsolete service name, service="
                                    + service + ", service type" + SERVICE_TYPE);
                }
            }
        };
    }

    private ResolveListener initializeResolveListener() {
        return new ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.error(TAG, "Resolve failed" + errorCode);
                // drop the empty placeholder, so that the service is resolved when found again
                mServiceDeviceMap.remove(NsdUtil.toUniqueSid(serviceInfo.getServiceName()), "");
            }

            @Override
            public void onServiceResolved(final NsdServiceInfo nsdServiceInfo) {
                Log.debug(TAG, "Resolve Succeeded. service=" + nsdServiceInfo);
                Device localDevice = WhisperLinkUtil.getLocalDevice(true);
                // Without an "inet" route on the local device, nothing is exchanged and the
                // placeholder stays in the map.
                Route localRoute = localDevice.routes.get("inet");
                final String hostAddress = nsdServiceInfo.getHost().getHostAddress();
                // only exchange services with remote IPv4 hosts
                if (localRoute != null
                        && !RouteUtil.containsIp(localRoute, hostAddress)
                        && InetAddressUtils.isIPv4Address(hostAddress)) {
                    Log.debug(TAG,
                            "ready to exchange service information with remote device=" + hostAddress);
                    // exchange services in the background
                    mExecutor.execute(new Task() {
                        @Override
                        protected void doRun() {
                            DeviceServices deviceServices = DiscoveryUtil
                                    .exchangeServicesAndGetUuid("inet",
                                            RouteUtil.createRoute(hostAddress), AndroidNsdExplorer.this);

                            // A null result or an empty uuid leaves the placeholder in place, so
                            // that service name is not resolved again while it stays mapped.
                            if (deviceServices != null) {
                                String uuid = deviceServices.getDevice().getUuid();
                                if (!StringUtil.isEmpty(uuid)) {
                                    // set new mapping
                                    mServiceDeviceMap.put(NsdUtil.toUniqueSid(nsdServiceInfo.getServiceName()), uuid);
                                    // The device is reported before its services, so the provider
                                    // already knows the device when each serviceFound call
                                    // arrives.
                                    mProvider.deviceFound(AndroidNsdExplorer.this, deviceServices.getDevice());
                                    for (Description d : deviceServices.getServices()) {
                                        mProvider.serviceFound(AndroidNsdExplorer.this, d, deviceServices.getDevice());
                                    }
                                }
                            }
                        }
                    });
                }
            }
        };
    }

    private RegistrationListener initializeRegistrationListener() {
        return new NsdManager.RegistrationListener() {

            @Override
            public void onServiceRegistered(NsdServiceInfo serviceInfo) {
                // The listener is stored under the name NSD reports in serviceInfo here, converted
                // with NsdUtil.toUniqueSid. onServiceFound compares found names against these keys
                // to skip this device's own services.
                Log.debug(TAG, "service registered=" + serviceInfo);
                // add the key and registrationListener to the list of
                // registered services, so they can be unregistered later.
                mRegisteredServices.put(
                        NsdUtil.toUniqueSid(serviceInfo.getServiceName()), this);
            }

            @Override
            public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.info(TAG, "service registered failed=" + serviceInfo);
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
                Log.debug(TAG, "service unregistered=" + serviceInfo);
                // The entry is dropped only once NSD confirms the unregistration. Until then
                // removeDiscoveryRecord can still find it and unregister it again.
                mRegisteredServices.remove(NsdUtil.toUniqueSid(serviceInfo.getServiceName()));
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.info(TAG, "service unregistered failed=" + serviceInfo);
            }
        };
    }

    private void unregisterAllServices() {
        // Entries leave the map only through onServiceUnregistered. The ConcurrentHashMap view
        // tolerates those removals while this loop is running.
        for (RegistrationListener listener : mRegisteredServices.values()) {
            mNsdManager.unregisterService(listener);
        }
    }

    @Override
    public void clearDiscoveredCache() {
        // This also drops pending placeholders, so every service found afterwards is resolved and
        // exchanged again.
        mServiceDeviceMap.clear();
    }
}
