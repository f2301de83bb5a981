/*
 * Discovers and advertises devices over mDNS on Android by wrapping an Avahi implementation and
 * reporting results to a DescriptionProvider and DiscoveryStore. initialize must run first: it
 * creates a single handler thread, reads the enable setting there and builds the Avahi
 * implementation only when enabled, and start later queues its own work on the same thread behind
 * that setup. Once Avahi is up, the local device manager service is exported together with a
 * snapshot hash of local services. Remote finds arrive through the ServiceFoundListener callbacks,
 * which exchange or look up service lists and report per-device and per-service differences to the
 * provider. Public entry points that touch Avahi or the exported state are synchronized on the
 * explorer.
 */
package com.amazon.whisperlink.core.android.explorers;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.amazon.dcp.settings.SettingBoolean;
import com.amazon.dcp.settings.SettingsCache;
import com.amazon.dcp.settings.SettingsNamespace;
import com.amazon.whisperlink.core.android.explorers.util.DiscoveryUtil;
import com.amazon.whisperlink.internal.DescriptionProvider;
import com.amazon.whisperlink.internal.DeviceServicesRecord;
import com.amazon.whisperlink.internal.DiscoveryStore;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.internal.ServiceUpdate;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.NotSupportedException;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AndroidMdnsExplorer implements Explorer, ServiceFoundListener {
    private static final String TAG = "AndroidMdnsExplorer";
    private DescriptionProvider provider;
    private Registrar.Iface registrar;
    private DiscoveryStore discoveryStore;
    /**
     * Device and snapshot hash that were last exported; both are cleared by removeDiscoveryRecord
     * and are compared against current values to decide whether a re-export is needed.
     */
    private Device lastUpdatedDevice;
    private String lastUpdatedSnapshot;
    private static final String EXPLORER_ID = "mdns";
    private AvahiMdnsImplementation avahiImpl;
    private static final String WLINK_MDNS_ENABLED = "wlink.mdns.explorer.enabled";
    private static final int MAX_RETRIES = 3;
    /**
     * Defaults to true when the application-local setting is absent.
     */
    private final SettingBoolean isMdnsExplorerEnabled =
            new SettingBoolean(SettingsNamespace.AppLocal, WLINK_MDNS_ENABLED, true);
    /**
     * Written once on the handler thread during initialize and read from other threads, hence
     * volatile; when false, avahiImpl is never created.
     */
    private volatile boolean mEnabled;
    private Handler mHandler;
    /**
     * Set only after Avahi reports itself started, and cleared only after it reports itself
     * stopped.
     */
    private volatile boolean started;

    public AndroidMdnsExplorer() {

    }

    /**
     * Sets collaborators directly without initialize, so mHandler and avahiImpl stay unset until
     * initialize is called.
     */
    AndroidMdnsExplorer(DescriptionProvider descriptionProvider, Registrar.Iface registrar, DiscoveryStore discoveryStore) {
        this.provider = descriptionProvider;
        this.registrar = registrar;
        this.discoveryStore = discoveryStore;
    }

    @Override
    public synchronized void start(DescriptionProvider provider, Registrar.Iface reg, ServiceUpdate update) throws NotSupportedException {
        if (started) {
            Log.info(TAG, "AndroidMdnsExplorer is already started, skip");
            return;
        }
        Log.info(TAG, "Starting mdns explorer");
        
        this.provider = provider;
        this.registrar = reg;
        this.discoveryStore = provider.getDiscoveryStore();
        // The work is posted rather than run inline, so it runs after initialize's queued setup on
        // the same looper and sees mEnabled and avahiImpl already assigned.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isEnabled()) {
                    return;
                }
                
                avahiImpl.start();

                if (!avahiImpl.isStarted()) {
                    Log.error(TAG, "Avahi did not start up even after timeout");
                    Log.metric(null, "AVAHI_START_FAILURE", Log.LogHandler.Metrics.COUNTER, 1.0);
                } else {
                    Log.debug(TAG, "Avahi started successfully");
                    // The local service hash is registered before announcing, so remotes that
                    // resolve our snapshot hash can be answered.
                    discoveryStore.addSelfToHashServiceMap();
                    search(true);
                    announceDiscoveryRecords(update);
                    // Reached only on success; if Avahi fails to start, started stays false and a
                    // later onNetworkConnected tries start again.
                    started = true;
                    Log.debug(TAG, "Started mdns explorer");
                }
            }
        });
    }

    @Override
    public synchronized void stop(boolean stopRunningDiscoverables) {
        if (!started) {
            Log.info(TAG, "AndroidMdnsExplorer is already stopped, skip");
            return;
        }
        Log.info(TAG, "Stopping mdns explorer");
        // No isEnabled check is needed here, because started can only be true after avahiImpl was
        // created and started.
        avahiImpl.stop();
        if (avahiImpl.isStarted()) {
            Log.error(TAG, "Avahi didn't stop until timeout, returning");
            Log.metric(null, "AVAHI_STOP_FAILURE", Log.LogHandler.Metrics.COUNTER, 1.0);
            // Returns with started still true, so a later stop call retries shutting Avahi down.
            return;
        }
        else {
            // Devices found by this explorer are disabled only once Avahi has actually stopped.
            discoveryStore.disableAllDevices(this);
        }
        Log.info(TAG, "Avahi stopped successfully");
        
        started = false;
        Log.debug(TAG, "Stopped mdns explorer");
    }

    @Override
    public String getExplorerIdentifier() {
        return EXPLORER_ID;
    }

    @Override
    public String[] getAssociatedTransportIdentifiers() {
        // Reports the "inet" transport, the same one used for service exchanges in serviceFound.
        return new String[] {"inet"};
    }
    @Override
    public void makeDiscoverable() {
    }
    @Override
    public void stopDiscoverable() {
        provider.discoverableComplete(this);
    }
    @Override
    public boolean isDiscoverable() {
        // Reports discoverable unconditionally; makeDiscoverable does nothing and advertising is
        // driven by the discovery record methods instead.
        return true;
    }
    @Override
    public synchronized void search(boolean broadcast) {
        // avahiImpl is null when disabled, so this guard also prevents a null dereference.
        if (!isEnabled()) {
            return;
        }
        avahiImpl.search(broadcast);
    }
    @Override
    public synchronized void stopSearch() {
        if (isEnabled()) {
            avahiImpl.stopSearch();
            provider.searchComplete(this);
        }
    }

    @Override
    public synchronized void addDiscoveryRecord(Description service) {
        // Only the device manager service is exported over mDNS; other descriptions are ignored.
        if (WhisperLinkUtil.isDeviceManagerService(service)) {
            String latestSnapshot = discoveryStore.getLocalSnapshotHash();
            Device latestDevice = WhisperLinkUtil.getLocalDevice(true);
            // The null check comes before hasDeviceChanged so deepCopy is never called on a null
            // device; a first export or one after removal always counts as changed.
            boolean changed = !StringUtil.sameString(lastUpdatedSnapshot, latestSnapshot)
                    || lastUpdatedDevice == null
                    || DeviceServicesRecord.hasDeviceChanged(this, lastUpdatedDevice
                            .deepCopy(), latestDevice);
            Log.debug(TAG, "exporting service=" + service + ", hash=" + latestSnapshot
                    + "changed=" + changed);
            avahiImpl.createOrResetService(service, latestDevice, latestSnapshot, changed);
            lastUpdatedSnapshot = latestSnapshot;
            lastUpdatedDevice = latestDevice;
            discoveryStore.addSelfToHashServiceMap();
        }
    }

    /**
     * Unlike addDiscoveryRecord, skips the export when nothing changed unless reAnnounce forces
     * it, and always passes changed as true to Avahi once it proceeds.
     */
    private void resetAndExportService(Description service, boolean reAnnounce) {
        String latestSnapshot = discoveryStore.getLocalSnapshotHash();
        Device latestDevice = WhisperLinkUtil.getLocalDevice(true);
        // After removeDiscoveryRecord the stored snapshot is null, so with a non-null current hash
        // this test is already true and the deepCopy is skipped by short-circuiting.
        boolean changed = !latestSnapshot.equals(lastUpdatedSnapshot)
                || DeviceServicesRecord.hasDeviceChanged(this, lastUpdatedDevice.deepCopy(),
                latestDevice);
        if (!reAnnounce && !changed) {
            return;
        }
        Log.debug(TAG, "reset search:" + "\nlast updated device="
                + WhisperLinkUtil.printDeviceUuid(lastUpdatedDevice) + "\ncurrent device="
                + WhisperLinkUtil.printDeviceUuid(latestDevice) + "\nlast snapshot="
                + lastUpdatedSnapshot + "\ncurrent snapshot=" + latestSnapshot + "\nforce="
                + reAnnounce);
        // Runs before the stored device is overwritten, since it compares the old and new account
        // hints.
        resetSearch(latestDevice);
        avahiImpl.createOrResetService(service, latestDevice, latestSnapshot, true);
        lastUpdatedSnapshot = latestSnapshot;
        lastUpdatedDevice = latestDevice;
        discoveryStore.addSelfToHashServiceMap();
    }

    private void resetSearch(Device latestDevice) {
        // No previously exported device (e.g. after the record was removed)
        if (lastUpdatedDevice == null) {
            return;
        }
        String hint = lastUpdatedDevice.getAccountHint();
        if (!StringUtil.sameString(hint, latestDevice.getAccountHint())) {
            Log.debug(TAG, "account hint changed, disable all devices known");
            // Devices learned under the previous account hint are dropped and a broadcast search
            // repopulates them.
            discoveryStore.disableAllDevices(this);
            search(true);
        }
    }

    @Override
    public synchronized void removeDiscoveryRecord(Description service) {
        if (WhisperLinkUtil.isDeviceManagerService(service)) {
            Log.debug(TAG, "removing service=" + service);
            lastUpdatedDevice = null;
            lastUpdatedSnapshot = null;
            avahiImpl.removeService(service);
        }
    }

    @Override
    public boolean isExplorerPrivate() {
        return false;
    }
    @Override
    public boolean isEnabled() {
        return mEnabled;
    }

    @Override
    public String serviceFound(Description sd, Device dev) {
        Log.debug(TAG, "serviceFound=" + sd.sid + ",device=" + WhisperLinkUtil.printDeviceUuid(dev));
        if (WhisperLinkUtil.isDeviceManagerService(sd)) {
            provider.deviceFound(this, dev);
            // Captured before the exchange so the diff compares the store's prior contents with
            // the freshly exchanged list.
            List<Description> oldServices = discoveryStore.getServices(dev.getUuid());
            // Up to MAX_RETRIES attempts; with 3, a device whose exchange fails three times yields
            // null.
            for (int counter = 0; counter < MAX_RETRIES; counter++) {
                Log.debug(TAG, "before exchange services, attempt=" + counter);
                DeviceServices deviceServices = DiscoveryUtil.exchangeServicesAndGetDeviceServices(
                        "inet", dev, this);
                if (deviceServices != null) {
                    DiscoveryStore.addToHashServiceMap(dev.getUuid(), deviceServices.getServices());
                    DiscoveryUtil.diffServices(provider, this, dev, oldServices,
                            deviceServices.getServices());
                    // Returns the uuid reported by the remote's own device record, which the log
                    // compares with the discovered one.
                    String uuid = deviceServices.getDevice().getUuid();
                    Log.debug(TAG, "Succeed in exchanging services, remote device="
                            + WhisperLinkUtil.printDeviceUuid(dev) + ", returned uuid=" + uuid
                            + ", new services=" + deviceServices.getServices());
                    return uuid;
                }
                Log.debug(TAG, "Fail to exchange services, attempt=" + counter);
            }
        }
        return null;
    }
    @Override
    public void serviceLost(String sid, String uuid) {
        Log.info(TAG, "serviceLost="+ sid);
        Device mdnsDevice = discoveryStore.getDevice(uuid, true);
        // A service of a device not in the store is ignored.
        if (mdnsDevice == null) {
            Log.info(TAG, "Debug unknown, return");
            return;
        }
        // Losing any other service only logs; the device is reported lost only when its device
        // manager service disappears.
        if (WhisperLinkUtil.isDeviceManagerService(sid)) {
            provider.deviceLost(this, mdnsDevice);
        }
    }

    @Override
    public synchronized void initialize(Object platformObject) {
        // One dedicated thread serializes settings setup and every start runnable, so start work
        // never overlaps.
        HandlerThread thread = new HandlerThread("MDNSExplorer");
        thread.start();
        mHandler = new Handler(thread.getLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                 try {
                     try {
                         SettingsCache.setContext(((Context) platformObject).getApplicationContext());
                     } catch (Exception e) {
                         Log.warning(TAG, "Settings cache already init'd");
                     }
                     // Blocks only the handler thread until settings have synced, so the enable
                     // value read next is current.
                     SettingsCache.waitForInitialSync();
                     mEnabled = isMdnsExplorerEnabled.getValue();
                     Log.debug(TAG, "MDNS Enable value:" + mEnabled);
                     if (mEnabled) {
                         avahiImpl = new AvahiMdnsImplementation((Context)platformObject, AndroidMdnsExplorer.this);
                         started = false;
                     }
                 } catch (Exception e) {
                     // On any failure mEnabled keeps its prior value, false on a fresh instance,
                     // leaving the explorer disabled.
                     Log.error(TAG, "Error getting remote settings", e);
                 }
            }
        });
    }

    @Override
    public void onNetworkConnected(String network) {
        Log.debug(TAG, "network connected");
        synchronized (this) {
            if (started) {
                search(true);
                // A reconnect forces a re-export of the local record even if nothing changed.
                reAnnounceDiscoveryRecords(null, true);
            } else {
                try {
                    // Passes a null update, which announceDiscoveryRecords does not read.
                    start(provider, registrar, null);
                } catch (NotSupportedException e) {
                    Log.debug(TAG, "can't start avahi upon network start");
                }
            }
        }
    }

    @Override
    public void onNetworkDisconnected(String network) {
        Log.debug(TAG, "network disconnected");
        synchronized (this) {
            if (started) {
                // Avahi keeps running while disconnected; only the search is stopped, and a
                // reconnect resumes it.
                stopSearch();
            }
        }
    }

    @Override
    public synchronized void clearDiscoveredCache() {
        Log.debug(TAG, "Clearing discovery cache");
        // avahiImpl exists only when enabled, as for search.
        if (isEnabled()) {
            avahiImpl.clearDiscoveredCache();
        }
    }

    @Override
    public String servicesFound(Device dev, String snapshotHash) {
        List<Description> newServices = discoveryStore.getServicesByHash(snapshotHash);
        if (newServices.isEmpty()) {
            // An unknown hash yields null, signalling that no services could be resolved from the
            // cache.
            return null;
        }
        List<Description> oldServices = discoveryStore.getServices(dev.getUuid());
        // Sorts the stored list in place before comparing it with the hash list element by
        // element.
        DiscoveryStore.sortServices(oldServices);
        if (oldServices.equals(newServices)) {
            // With an identical list, the device and all its services are simply reported again.
            return deviceUpdated(dev);
        }
        provider.deviceFound(this, dev);
        // For example, stored {A, B} and hashed {B, C} give toRemove {A}: A is reported lost, then
        // B and C are reported found.
        Set<Description> toRemove = new HashSet<Description>();
        if (!oldServices.isEmpty()) {
            toRemove.addAll(oldServices);
            if (!newServices.isEmpty()) {
                toRemove.removeAll(newServices);
            }
            Log.debug(TAG, "toRemove size=" + toRemove.size());
            for (Description service : toRemove) {
                provider.serviceLost(this, service, dev);
            }
        }
        for (Description service : newServices) {
            provider.serviceFound(this, service, dev);
        }
        return dev.getUuid();
    }

    @Override
    public String deviceFound(Device dev) {
        provider.deviceFound(this, dev);
        return dev.getUuid();
    }

    @Override
    public String deviceUpdated(Device updatedDevice) {
        deviceFound(updatedDevice);
        List<Description> services = discoveryStore.getServices(updatedDevice.getUuid());
        Log.debug(TAG, "Device found with services, service count=" + services.size());
        for (Description service : services) {
            provider.serviceFound(this, service, updatedDevice);
        }
        return updatedDevice.getUuid();
    }

    @Override
    public synchronized void announceDiscoveryRecords(ServiceUpdate update) {
        Log.perf(TAG, "Mdns_AnnounceDiscoveryRecord", "Perf Logging", Log.LogHandler.PerfIndicator.START);
        // The update argument is not used; only the local device manager description is exported.
        Description service = WhisperLinkUtil.getDeviceManagerServiceDescription();
        addDiscoveryRecord(service);
        Log.perf(TAG, "Mdns_AnnounceDiscoveryRecord", "Perf Logging", Log.LogHandler.PerfIndicator.END);
    }
    @Override
    public synchronized void reAnnounceDiscoveryRecords(ServiceUpdate update, boolean reAnnounce) {
        Log.debug(TAG, "re-announcing discovery records");
        // Ignored until Avahi is running, since resetAndExportService needs avahiImpl and the
        // stored export state.
        if (started) {
            Description service = WhisperLinkUtil.getDeviceManagerServiceDescription();
            resetAndExportService(service, reAnnounce);
        }
    }
    @Override
    public boolean isHashKnown(String hash) {
        // Lets Avahi skip resolving snapshot hashes whose service lists are already stored.
        return discoveryStore.hasHash(hash);
    }

    public Device getDevice(String deviceUUID) {
        return discoveryStore.getDevice(deviceUUID, false);
    }
}
