/*
 * Keeps an in-memory map from device UUID to DeviceServicesRecord, seeded with the local device,
 * and answers device and service lookups filtered by enabled state, service id and hinted auth
 * level. Explorers feed it through addOrUpdateDevice and addOrUpdateService and withdraw devices
 * through removeDevice and disableAllDevices. A timer started in the constructor periodically
 * drops disabled records once the map exceeds its size threshold, then asks the platform hash
 * services provider to trim its stored hashes. Static helpers build a short hash of a sid-sorted
 * service list and store hash-to-services pairs through that provider, which getServicesByHash and
 * hasHash later query. cleanUp must be called to stop the timer thread.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.platform.HashServicesProvider;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.util.EncryptionUtil;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DiscoveryStore {
    private static final String     TAG                       = "DiscoveryStore";
    private static final long       INVALID_ID                = -1;
    private static final int        DEFAULT_DEVICE_CACHE_SIZE = 300;
    private static final int        DEFAULT_HASH_CACHE_SIZE   = 2000;
    /**
     * 12 * 3600 * 1000 ms is 43,200,000 ms, that is twelve hours.
     */
    private static final long       DEFAULT_PURGE_INTERVAL    = 12 * 3600 * 1000L;
    /**
     * Snapshot hashes are cut to at most this many characters by getSnapshotHash.
     */
    private static final int HASH_LENGTH                       = 10;
    /**
     * The comparator holds no state, so one shared instance serves every sort.
     */
    private static ServiceComparator serviceComparator         = new ServiceComparator();

    /**
     * A threshold rather than a hard cap: the map may grow past it, and purging then removes only
     * disabled records.
     */
    private final int  maxDeviceCacheSize;
    private final int  maxHashCacheSize;
    private final long purgeInterval;
    /**
     * Keyed by device UUID. The constructor inserts the local device's entry, and outside the
     * constructor every read or write happens under the store's lock.
     */
    private final Map<String, DeviceServicesRecord> deviceServicesMap;
    /**
     * Not final because cleanUp sets it to null after cancelling.
     */
    private Timer purgeTimer;

    /**
     * deviceCacheSize is both the initial map capacity and the purge threshold. purgeInterval is
     * both the first delay and the period, so the first purge runs one full interval after
     * construction; java.util.Timer rejects a period of zero or less with
     * IllegalArgumentException.
     */
    public DiscoveryStore(int deviceCacheSize, int hashCacheSize, long purgeInterval) {
        this.maxDeviceCacheSize = deviceCacheSize;
        this.maxHashCacheSize = hashCacheSize;
        this.purgeInterval = purgeInterval;
        this.deviceServicesMap = new HashMap<String, DeviceServicesRecord>(deviceCacheSize);
        // Add the local device services immediately
        deviceServicesMap.put(WhisperLinkUtil.getLocalDeviceUUID(),
                new DeviceServicesRecord(WhisperLinkUtil.getLocalDevice(true)));
        // Timer(String) starts a non-daemon thread, which keeps running until cleanUp cancels it.
        purgeTimer = new Timer("Purging thread");
        purgeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The device map is trimmed first, then the persistent hash store; the two steps
                // share no state.
                purgeDisabledEntries();
                purgeDatabase();
            }

          }, purgeInterval, purgeInterval);
    }

    /**
     * Does nothing when no platform or no hash services provider is available; maxHashCacheSize is
     * handed to the provider as its limit.
     */
    private void purgeDatabase() {
        PlatformCoreManager platformCoreManager = PlatformCoreManager.getPlatform();
        if (platformCoreManager != null ) {
            HashServicesProvider hashServicesProvider = platformCoreManager.getHashServicesProvider();
            if (hashServicesProvider != null) {
                hashServicesProvider.countAndPurge(maxHashCacheSize);
            }
        }
    }

    /**
     * Defaults: device threshold 300, hash limit 2000, purge every twelve hours.
     */
    public DiscoveryStore() {
        this(DEFAULT_DEVICE_CACHE_SIZE, DEFAULT_HASH_CACHE_SIZE, DEFAULT_PURGE_INTERVAL);
    }

    public synchronized void purgeDisabledEntries() {
        // Example: threshold 300, 310 entries of which 5 are disabled, leaves 305 entries. All
        // disabled records go, not just enough to reach the threshold, and enabled ones are never
        // removed here.
        if (deviceServicesMap.size() > maxDeviceCacheSize) {
            Iterator<Map.Entry<String, DeviceServicesRecord>> iter = deviceServicesMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, DeviceServicesRecord> entry = iter.next();
                DeviceServicesRecord deviceServicesRecord = entry.getValue();
                if (deviceServicesRecord != null && !deviceServicesRecord.isEnabled()) {
                    // Removing through the iterator avoids the ConcurrentModificationException
                    // that a direct map removal inside this loop would cause.
                    iter.remove();
                }
            }
        }
    }

    /**
     * Also drops the local device entry that the constructor inserted; clearExternalDevices keeps
     * it.
     */
    public synchronized void clear() {
        deviceServicesMap.clear();
    }

    public synchronized void clearExternalDevices() {
        final String uuid = WhisperLinkUtil.getLocalDeviceUUID();
        // The local entry is taken out first so that it survives the clear. If no local entry
        // existed, the local UUID ends up mapped to null.
        final DeviceServicesRecord localDeviceServicesRecord = deviceServicesMap.remove(uuid);
        deviceServicesMap.clear();
        deviceServicesMap.put(uuid, localDeviceServicesRecord);
    }

    /**
     * Returns whether the store gained new data. A service with an empty sid is rejected. A known
     * device delegates to its record's updateService. An unknown device gets a new record built
     * from the device and service, without any explorer marked as enabled.
     */
    public synchronized boolean addOrUpdateService(Description service, Device device) {
        final String deviceUuid = device.getUuid();
        final boolean hasNewData;

        if (StringUtil.isEmpty(service.getSid())) {
            Log.warning(TAG, "Empty service id from " + deviceUuid + " is not supported");
            hasNewData = false;
        } else if (deviceServicesMap.containsKey(deviceUuid)) {
            DeviceServicesRecord deviceServicesRecord = deviceServicesMap.get(deviceUuid);
            hasNewData = deviceServicesRecord.updateService(service);
        } else {
            DeviceServicesRecord deviceServicesRecord = new DeviceServicesRecord(device, service);
            deviceServicesMap.put(deviceUuid, deviceServicesRecord);
            hasNewData = true;
        }
        return  hasNewData;
    }

    /**
     * Returns whether the caller should refresh. A new device is always reported as needing a
     * refresh, and its record is enabled for this explorer's identifier. A known device leaves
     * that decision to the record's updateDevice.
     */
    public synchronized boolean addOrUpdateDevice(Explorer explorer, Device device) {
        final String deviceUuid = device.getUuid();
        final boolean needsRefresh;

        if (deviceServicesMap.containsKey(deviceUuid)) {
            DeviceServicesRecord deviceServicesRecord = deviceServicesMap.get(deviceUuid);
            needsRefresh = deviceServicesRecord.updateDevice(explorer, device);
        } else {
            DeviceServicesRecord deviceServicesRecord = new DeviceServicesRecord(device);
            deviceServicesRecord.setEnabledExplorer(explorer.getExplorerIdentifier(), true);
            deviceServicesMap.put(deviceUuid, deviceServicesRecord);
            needsRefresh = true;
        }

        return needsRefresh;
    }

    /**
     * An unknown UUID gives false and leaves the map untouched.
     */
    public synchronized boolean removeService(String deviceUuid, String sid){
        DeviceServicesRecord deviceServicesRecord = getDeviceServicesRecord(deviceUuid);
        return deviceServicesRecord != null && deviceServicesRecord.removeService(sid);
    }
    // remove a device from the record against one explorer
    public synchronized boolean removeDevice(Explorer explorer, Device device) {
        // Only the record's state for this explorer changes; the record itself stays in the map
        // until a purge or clear removes it.
        final String deviceUuid = device.getUuid();
        final boolean result;

        if (deviceServicesMap.containsKey(deviceUuid)) {
            DeviceServicesRecord deviceServicesRecord = deviceServicesMap.get(deviceUuid);
            result = deviceServicesRecord.removeDevice(explorer);
        } else {
            result = false;
        }

        return result;
    }

    /*
     * returns device to services record if one exists, null otherwise.
     */
    public synchronized DeviceServicesRecord getDeviceServicesRecord(String uuid) {
        return deviceServicesMap.get(uuid);
    }

    public synchronized List<Description> getServices(String uuid) {
        final DeviceServicesRecord deviceServicesRecord = getDeviceServicesRecord(uuid);
        // The empty fallback is the shared immutable list, so callers must not add to the result.
        return (deviceServicesRecord != null) ? deviceServicesRecord.getServices() : Collections.EMPTY_LIST;
    }

    public synchronized Device getEnabledDevice(Map.Entry<String, DeviceServicesRecord> entry) {
        // Same as getDevice(entry, true): the local device or an enabled record's device,
        // otherwise null.
        return getDevice(entry, true);
    }

    public synchronized Device getDevice(String deviceUuid, boolean enabled) {
        Device device = null;

        if (!StringUtil.isEmpty(deviceUuid)) {
            // The local UUID short-circuits to a freshly fetched local device, whatever the map
            // holds or the enabled flag says.
            if (deviceUuid.equals(WhisperLinkUtil.getLocalDeviceUUID())) {
                device = WhisperLinkUtil.getLocalDevice(true);
            } else {
                final DeviceServicesRecord deviceServicesRecord = getDeviceServicesRecord(deviceUuid);
                if (deviceServicesRecord != null &&
                        (enabled && deviceServicesRecord.isEnabled() || !enabled)) {
                    device = deviceServicesRecord.getDevice(enabled);
                }
            }
        }

        return device;
    }

    public synchronized Device getDisabledDevice(String uuid) {
        Device device = null;

        // Unlike getDevice, there is no local-device shortcut; the record alone decides what is
        // returned.
        if (!StringUtil.isEmpty(uuid)) {
            DeviceServicesRecord deviceServicesRecord = getDeviceServicesRecord(uuid);
            if (deviceServicesRecord != null) {
                device = deviceServicesRecord.getDisabledDevice();
            }
        }

        return device;
    }

    public synchronized  Device getDevice(Map.Entry<String, DeviceServicesRecord> entry, boolean filterDisabled) {
        Device device = null;

        if (entry != null) {
            String uuid = entry.getKey();
            DeviceServicesRecord deviceServicesRecord = entry.getValue();

            if (!StringUtil.isEmpty(uuid) && (deviceServicesRecord != null)) {
                // The local device is returned only when its entry has a non-null record.
                if (WhisperLinkUtil.getLocalDeviceUUID().equals(uuid)) {
                    // The local device is always returned, regardless of filterDisabled
                    device = WhisperLinkUtil.getLocalDevice(true);
                } else if (filterDisabled && deviceServicesRecord.isEnabled() || !filterDisabled) {
                    device = deviceServicesRecord.getDevice(filterDisabled);
                }

            }
        }

        return device;
    }

    /**
     * Get a list of devices from the DeviceServiceRecord objects in the device services map
     * @param filterDisabled boolean indicating if we want to filter disabled records
     */
    public synchronized List<Device> getDevices(boolean filterDisabled) {
        // Sized to the map as an upper bound, since each entry yields at most one device.
        List<Device> devices = new ArrayList<Device>(deviceServicesMap.size());

        for (Map.Entry<String, DeviceServicesRecord> entry : deviceServicesMap.entrySet()) {
            Device device = getDevice(entry, filterDisabled);
            if (device != null) {
                devices.add(device);
            }
        }

        return devices;
    }

    public synchronized List<Device> getDevices(String serviceId) {
        // Only enabled devices are returned.
        return getDevices(serviceId, true);
    }

    public synchronized List<Device> getDevices(String serviceId, boolean enabled) {
        List<Device> devices = new ArrayList<Device>();

        for (Map.Entry<String, DeviceServicesRecord> deviceServicesEntry : deviceServicesMap.entrySet()) {
            // Keeps each device whose record lists the service; unlike
            // getDevicesWithExposedService, no auth-level check is made.
            Device device = getDevice(deviceServicesEntry.getValue(),
                    deviceServicesEntry.getKey(), serviceId, enabled);
            if (device != null) {
                devices.add(device);
            }
        }

        return devices;
    }

    public synchronized List<Device> getDevicesWithExposedService(String serviceId, boolean enabled) {
        List<Device> devices = new ArrayList<Device>();
        for (Map.Entry<String, DeviceServicesRecord> deviceServicesEntry : deviceServicesMap.entrySet()) {
            DeviceServicesRecord deviceServicesRecord = deviceServicesEntry.getValue();
            // The record decides, from the enabled flag, whether it yields a device; the local
            // device is not replaced by a fresh copy here.
            Device device = deviceServicesRecord.getDevice(enabled);
            if(device != null) {
                // With an empty serviceId every device the records yield is kept. Otherwise the
                // service must exist and fall within the device's hinted auth level.
                if (StringUtil.isEmpty(serviceId)) {
                    devices.add(device);
                } else {
                    Description service = deviceServicesRecord.getService(enabled, serviceId);
                    if (service != null) {
                        int authLevel = WhisperLinkUtil.getHintedAuthLevel(device);
                        if (WhisperLinkUtil.isServiceWithinAccessLevel(service, authLevel)) {
                            devices.add(device);
                        }
                    }
                }
            }
        }
        return devices;
    }

    public synchronized Device getDevice(final String deviceId, final String serviceId, boolean checkEnabled) {
        final DeviceServicesRecord deviceServicesRecord = getDeviceServicesRecord(deviceId);
        return getDevice(deviceServicesRecord, deviceId, serviceId, checkEnabled);
    }

    public synchronized Device getDevice(DeviceServicesRecord deviceServicesRecord, final String deviceId, final String serviceId, boolean filterDisabled) {
        Device device = null;

        // hasService is checked before the local check, so the local device is returned only if
        // its own record lists the service.
        if ((deviceServicesRecord != null) && deviceServicesRecord.hasService(serviceId)) {
            if (WhisperLinkUtil.isLocalDevice(deviceId)) {
                device = WhisperLinkUtil.getLocalDevice(true);
            } else {
                device = deviceServicesRecord.getDevice(filterDisabled);
            }
        }

        return device;
    }

    public synchronized Description getEnabledService(final String deviceId, final String serviceId) {
        final DeviceServicesRecord deviceServicesRecord = getDeviceServicesRecord(deviceId);
        // Null for an unknown device, a disabled record, or a service the record lacks.
        return (deviceServicesRecord != null && deviceServicesRecord.isEnabled()) ?
                deviceServicesRecord.getService(serviceId) : null;
    }

    /**
     *  Get a list of publicly accessible services on local device
     *  @return local public services
     */
    public synchronized List<Description> getPublicServicesOnLocalDevice() {
        // Relies on the local entry inserted by the constructor; after clear() this lookup finds
        // nothing.
        final DeviceServicesRecord deviceServicesRecord =
                getDeviceServicesRecord(WhisperLinkUtil.getLocalDeviceUUID());
        return deviceServicesRecord.getPublicServices(true);
    }

    public synchronized List<DeviceServices> getAllDeviceServices() {
        List<DeviceServices> services = new ArrayList<DeviceServices>();
        for (Map.Entry<String, DeviceServicesRecord> entry : deviceServicesMap.entrySet()) {
            // Only devices that getEnabledDevice yields are listed, each paired with its record's
            // full service list.
            Device device = getEnabledDevice(entry);
            if (device != null) {
                DeviceServicesRecord record = entry.getValue();
                DeviceServices deviceServices = new DeviceServices(device, record.getServices());
                services.add(deviceServices);
            }
        }
        return services;
    }

    public synchronized List<DeviceServices> getAllExposedDeviceServices() {
        List<DeviceServices> services = new ArrayList<DeviceServices>();

        for (Map.Entry<String, DeviceServicesRecord> entry : deviceServicesMap.entrySet()) {
            Device device = getEnabledDevice(entry);
            if (device != null) {
                DeviceServicesRecord record = entry.getValue();
                List<Description> exposedServices =
                        getExposedServices(record.getServices(), device);
                DeviceServices deviceServices = new DeviceServices(device, exposedServices);
                services.add(deviceServices);
            }
        }

        return services;
    }

    public static List<Description> getExposedServices(List<Description> allServiceOnRemoteDevice, Device remoteDevice) {
        List<Description> exposedServices;
        // Null input gives null rather than an empty list; otherwise input order is kept.
        if(allServiceOnRemoteDevice == null) {
            exposedServices = null;
        } else {
            exposedServices = new ArrayList<Description>();
            int hintedAuthLevel = WhisperLinkUtil.getHintedAuthLevel(remoteDevice);
            for(Description description : allServiceOnRemoteDevice) {
                if(WhisperLinkUtil.isServiceWithinAccessLevel(description, hintedAuthLevel)) {
                    exposedServices.add(description);
                }
            }
        }
        return  exposedServices;
    }

    /**
     * Add hash and service to the database
     * 
     * @param deviceUuid
     * @param services
     * @see HashServicesProvider#addHashServices(String, List)
     */
    public static void addToHashServiceMap(String deviceUuid, List<Description> services) {
        // Null or empty lists are logged and not stored.
        if (services == null || services.isEmpty()) {
            Log.warning(TAG, "services is in valid, don't save to database");
            return;
        }
        // getSnapshotHash sorts the caller's list by sid in place before hashing.
        final String hash = getSnapshotHash(services);
        if (StringUtil.isEmpty(hash)) {
            Log.error(TAG, "services are not empty, but snapshot hash is empty");
        } else {
            Log.debug(
                    TAG,
                    String.format("Adding hash %s for services from device %s", hash, deviceUuid));
            long id = saveHashServicesToDB(hash, services);
            // INVALID_ID also covers a missing platform or provider, not only a failed write.
            if (INVALID_ID == id) {
                Log.error(TAG, "Fail to save hash services pair into database");
            }
        }
    }

    /**
     * Add hash and service to the database
     * 
     * @param hash
     * @param services
     * @see HashServicesProvider#addHashServices(String, List)
     */
    private static long saveHashServicesToDB(String hash, List<Description> services) {
        PlatformCoreManager platformCoreManager = PlatformCoreManager.getPlatform();
        // With no platform nothing is logged and INVALID_ID (-1) is returned; with no provider a
        // debug line is logged first.
        if (platformCoreManager != null) {
            HashServicesProvider hashServicesProvider = platformCoreManager.getHashServicesProvider();
            if (hashServicesProvider != null) {
                return hashServicesProvider.addHashServices(hash, services);
            } else {
                Log.debug(TAG, "hash service provider doesn't exist");
            }
        }
        return INVALID_ID;
    }

    /**
     * Get services by hash from the hash services provider
     * 
     * @param hash
     * @see HashServicesProvider#getServicesByHash(String)
     */
    public List<Description> getServicesByHash(String hash) {
        List<Description> services = Collections.emptyList();
        // Empty or null hashes skip the provider. The result is never null: a missing provider or
        // a null answer both give an empty immutable list.
        if (!StringUtil.isEmpty(hash)) {
            PlatformCoreManager platformCoreManager = PlatformCoreManager.getPlatform();
            if (platformCoreManager != null) {
                HashServicesProvider hashServicesProvider = platformCoreManager.getHashServicesProvider();
                if (hashServicesProvider != null) {
                    services = hashServicesProvider.getServicesByHash(hash);
                    if (services != null) {
                        return services;
                    }
                }
            }
        }
        return Collections.emptyList();
    }

    /**
     * Access database to check if hash is in database
     * 
     * @param hash
     * @see HashServicesProvider#hasHash(String)
     */
    public boolean hasHash(String hash) {
        PlatformCoreManager platformCoreManager = PlatformCoreManager.getPlatform();
        if (platformCoreManager != null) {
            HashServicesProvider hashServicesProvider = platformCoreManager.getHashServicesProvider();
            if (hashServicesProvider != null) {
                // The hash goes to the provider unchecked; false is returned when no platform or
                // provider exists.
                return hashServicesProvider.hasHash(hash);
            } else {
                Log.debug(TAG, "hash service provider doesn't exist");
            }
        }
        return false;
    }

    /**
     * Add local services to database
     * 
     * @see DiscoveryStore#addToHashServiceMap(String, List)
     */
    public List<Description> addSelfToHashServiceMap() {
        Device localDevice = WhisperLinkUtil.getLocalDevice(false);
        List<Description> localServices = getPublicServicesOnLocalDevice();
        // The returned list is the same object passed here, which getSnapshotHash sorts by sid
        // when it is not empty.
        addToHashServiceMap(localDevice.getUuid(), localServices);
        return localServices;
    }

    /**
     *  Get a hash of all local public services
     *  @return the hash of local services
     */
    public synchronized String getLocalSnapshotHash() {
        List<Description> services = getPublicServicesOnLocalDevice();
        // Hashes the same list that addSelfToHashServiceMap stores, so the two agree for unchanged
        // local services.
        return getSnapshotHash(services);
    }

    public synchronized void disableAllDevices(Explorer explorer) {
        for (Map.Entry<String, DeviceServicesRecord> entry : deviceServicesMap.entrySet()) {
            DeviceServicesRecord services = entry.getValue();
            if (services != null) {
                // Calls the record's per-explorer removal on every entry; all records stay in the
                // map.
                services.removeDevice(explorer);
            }
        }
    }

    public void cleanUp() {
        // Not synchronized. Timer.cancel stops future runs but lets a purge already in progress
        // finish.
        purgeTimer.cancel();
        purgeTimer = null;
    }

    //Helper comparator for sorting service list
    public static class ServiceComparator implements Comparator<Description> {
        @Override
        public int compare(Description left, Description right) {
            // Orders by sid with String.compareTo, so "a" sorts before "b" and "B" before "a".
            return left.getSid().compareTo(right.getSid());
        }
    }

    // Generate a short hash of the given services
    public static String getSnapshotHash(List<Description> allServices) {
        String hash;
        // The empty case returns the full oneWayHash of "" without truncating it to HASH_LENGTH.
        if (allServices == null || allServices.isEmpty()) {
            hash = EncryptionUtil.oneWayHash("");
        } else {
            //Sort services so that sequence is constant
            Collections.sort(allServices, serviceComparator);
            String rawHash = EncryptionUtil.oneWayHash(allServices.toString());
            int length = rawHash.length();
            // Example: a 40-character raw hash keeps its first 10 characters; a raw hash of 10 or
            // fewer characters is kept whole.
            hash = rawHash.substring(0, length <= HASH_LENGTH ? length : HASH_LENGTH);
        }
        return hash;
    }

    public static void sortServices(List<Description> services) {
        // A null list is logged and left alone instead of throwing.
        if (services == null) {
            Log.error(TAG, "Invalid input null services, can't sort");
            return;
        }
        Collections.sort(services, serviceComparator);
    }
}
