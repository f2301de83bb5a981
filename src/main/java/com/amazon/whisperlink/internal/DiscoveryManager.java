package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.verifier.ConnectivityVerifier;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceType;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.NotSupportedException;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.WPDeviceUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.thrift.TException;

public class DiscoveryManager implements DescriptionProvider {

    private static final String TAG = "DiscoveryManager";

    private final DescriptionProvider devFoundListener;

    private final CachedServiceUpdates announcementCache;

    private final DiscoveryStore discoveryStore;

    private final Registrar.Iface registrar;

    private final ConnectivityVerifier connectivityVerifier;

    public DiscoveryManager(DescriptionProvider provider, Registrar.Iface registrar) {
        this.registrar = registrar;
        discoveryStore = provider.getDiscoveryStore();
        announcementCache = provider.getCachedServiceUpdates();
        devFoundListener = provider;
        connectivityVerifier = new ConnectivityVerifier(this);
    }

    protected Collection<Explorer> getExplorers() {
        return PlatformCoreManager.getPlatform().getExplorers();
    }

    /**
     * @Deprecated in favor of {@link #getExplorerById(String)}
     */
    @Deprecated
    public Explorer explorerGet(String explorerId) {
        return getExplorerById(explorerId);
    }

    public Explorer getExplorerById(String explorerId) {
        return StringUtil.isEmpty(explorerId) ? null : PlatformCoreManager.getPlatform()
                .getExplorer(explorerId);
    }

    public void start() {
        Log.debug(TAG, "starting explorers");
        Log.perf(TAG, "DiscoveryManager_Start", "Perf Logging", Log.LogHandler.PerfIndicator.START);

        // Check the connectivity to already discovered services
        connectivityVerifier.start();

        ArrayList<Explorer> toRemove = null;

        ServiceUpdate update = announcementCache.getCachedServices();
        Log.debug(TAG, "update=" + update);
        for (Explorer e : getExplorers()) {
            try {
                e.start(this, registrar, update);
            } catch (NotSupportedException nse) {
                Log.error(TAG, "Failed to start an explorer: " + e.getExplorerIdentifier(), nse);
                if (null == toRemove) {
                    toRemove = new ArrayList<Explorer>();
                }
                toRemove.add(e);
            }
        }
        if (null != toRemove) {
            PlatformCoreManager mgr = PlatformCoreManager.getPlatform();
            for (Explorer e : toRemove) {
                mgr.removeExplorer(e.getExplorerIdentifier());
            }
        }
        Log.perf(TAG, "DiscoveryManager_Start", "Perf Logging", Log.LogHandler.PerfIndicator.END);
    }

    public void stop(boolean explorerOnly) {
        Log.debug(TAG, "Stopping explorers");
        for (Explorer e : getExplorers()) {
            stopExplorerSafely(e, explorerOnly);
        }
        connectivityVerifier.stop();
    }

    public void stopExplorers(List<String> ids, boolean explorerOnly) {
        for (String explorerId : ids) {
            stopExplorerSafely(getExplorerById(explorerId), explorerOnly);
        }
    }

    public void startExplorers(List<String> ids) {
        for (String explorerId : ids) {
            Explorer e = getExplorerById(explorerId);
            if (e != null) {
                try {
                    e.start(this, registrar, new ServiceUpdate());
                } catch (NotSupportedException nse) {
                    Log.error(TAG, "Failed to start an explorer: " + explorerId, nse);
                }
            }
        }
    }

    @Override
    public void searchComplete(Explorer explorer) {
        devFoundListener.searchComplete(explorer);
    }

    @Override
    public void discoverableComplete(Explorer explorer) {
        devFoundListener.discoverableComplete(explorer);
    }

    @Override
    public void deviceFound(Explorer e, Device d) {
        Log.debug(TAG,
                "Device :" + WhisperLinkUtil.printDeviceUuid(d) + " found in explorer :" + e.getExplorerIdentifier());
        if (WhisperLinkUtil.isLocalDevice(d)) {
            Log.error(TAG, "Local device re-discovered again! This should not happen");
            return;
        }

        List<Description> bridgeServicesToTransfer = null;

        // First check if we found and duplicate for the WhisperCast device
        List<Device> list = discoveryStore.getDevices(true);

        Device dup = WPDeviceUtil.findDeviceByCdsId(list, d.getCdsId());
        if (dup != null) {
            if (dup.getDeviceType() != DeviceType.WHISPERCAST_DISPLAY.getValue()) {
                Log.debug(TAG, "Found CDS Duplicate that is not a WhisperCastDisplay!" +
                        " New Device=" + WhisperLinkUtil.printDeviceUuid(d) + " duplicate="
                        + WhisperLinkUtil.printDeviceUuid(dup));
            } else {
                Log.info(TAG, "Found duplicate WhisperCast device - removing and transferring services");
                bridgeServicesToTransfer = discoveryStore.getServices(dup.getUuid());
                // remove the old device
                deviceLost(e, dup);
            }
        }

        boolean success = discoveryStore.addOrUpdateDevice(e, d);
        Log.debug(TAG, "device found updated=" + success);

        if (success) {
            devFoundListener.deviceFound(e, d);

            if (bridgeServicesToTransfer != null) {
                for (Description sd : bridgeServicesToTransfer) {
                    Log.debug(TAG, "service transferred: " + "device=" + WhisperLinkUtil.printDeviceUuid(d) +
                            ", service=" + sd.getSid());
                    serviceFound(e, sd, d);
                }
            }
        }
    }

    @Override
    public void deviceLost(Explorer e, Device d) {
        Log.debug(TAG, "Device :" + WhisperLinkUtil.printDeviceUuid(d) + " lost in explorer :" +
                e.getExplorerIdentifier());
        List<Description> services = discoveryStore.getServices(d.getUuid());

        boolean success = discoveryStore.removeDevice(e, d);
        Log.debug(TAG, "device lost update=" + success);

        if (success) {
            if (services != null) {
                for (Description service : services) {
                    devFoundListener.serviceLost(e, service, d);
                }
            }

            devFoundListener.deviceLost(e, d);
        }
    }

    /**
     * Stop search if in progress.
     *
     * @param explorerIdentifiers Ids of the explorer.
     *
     * @Deprecated in favor of {@link #stopSearch(List)}
     */
    @Deprecated
    public void cancelSearch(String[] explorerIdentifiers) {
        List<String> explorerIdList = getListFromArray(explorerIdentifiers);
        cancelSearch(explorerIdList);
    }

    /**
     * Stop search if in progress.
     *
     * @param ids explorerIdentifiers - Ids of the explorer. Using null
     *            will stop search on all explorers
     *
     * @Deprecated in favor of {@link #stopSearch(List)}
     */
    @Deprecated
    public void cancelSearch(List<String> ids) {
        stopSearch(ids);
    }

    /**
     * Stop search if in progress. If one of the explorers with the provided ids failed a stop
     * search, IllegalStateException will be thrown
     *
     * @param ids Ids of the explorer. Using null will stop search on all explorers
     * @throws IllegalStateException if one of the explorers failed the stop search operation
     */
    public void stopSearch(List<String> ids) throws IllegalStateException
    {
        List<String> explorerIdList = getExplorerIdList(ids);
        Set<String> failedExplorers = cancelSearchAndGetFailedExplorers(explorerIdList);
        throwIfActionFailed(failedExplorers, "Stop search");
    }

    public void searchForDevices(Description sd, String explorerId, boolean onSameAccountOnly) {
        startSearch(sd, Arrays.asList(explorerId), onSameAccountOnly);
    }

    /**
     * Made the given explorers discoverable. If making one of explorers discoverable fails an
     * IllegalStateException will be thrown
     *
     * @param ids List of explorerIdentifiers to search on. Using null will select all explorers
     *
     * @throws IllegalStateException if one of the explorers failed the make discoverable operation
     * @Deprecated in favor of {@link #startDiscoverable(int, List)}
     */
    @Deprecated
    public void makeDiscoverable(int durationSec, List<String> ids) {
        startDiscoverable(durationSec, ids);
    }

    /**
     * Made the given explorers discoverable. If making one of explorers discoverable fails an
     * IllegalStateException will be thrown
     *
     * @param ids List of explorerIdentifiers to search on. Using null will select all explorers
     *
     * @throws IllegalStateException if one of the explorers failed the make discoverable operation
     */
    public void startDiscoverable(int durationSec, List<String> ids) throws IllegalStateException {
        // durationSec is currently unused
        List<String> explorerIdList = getExplorerIdList(ids);
        Set<String> failedExplorers = makeDiscoverableAndGetFailedExplorers(explorerIdList);
        throwIfActionFailed(failedExplorers, "Start discoverable");
    }

    /**
     * Make the given explorers not discoverable. If making one of explorers not discoverable fails an
     * IllegalStateException will be thrown
     *
     * @param ids List of explorerIdentifiers to search on. Using null will select all explorers
     *
     * @throws IllegalStateException if one of the explorers failed the make not discoverable
     *                               operation
     * @Deprecated in favor of {@link #stopDiscoverable(List)}
     */
    @Deprecated
    public void makeNotDiscoverable(List<String> ids) {
        stopDiscoverable(ids);
    }

    /**
     * Make the given explorers not discoverable. If making one of explorers not discoverable fails an
     * IllegalStateException will be thrown
     *
     * @param ids List of explorerIdentifiers to search on. Using null will select all explorers
     *
     * @throws IllegalStateException if one of the explorers failed the make not discoverable
     *                               operation
     */
    public void stopDiscoverable(List<String> ids) throws IllegalStateException {
        List<String> explorerIdList = getExplorerIdList(ids);
        Set<String> failedExplorers = makeNotDiscoverableAndGetFailedExplorers(explorerIdList);
        throwIfActionFailed(failedExplorers, "Stop discoverable");
    }

    /**
     * @Deprecated in favor of {@link #startSearch(Description, List, boolean)}
     */
    @Deprecated
    public void searchForDevices(Description serviceDescription, String[] explorerIds,
                                 boolean onSameAccountOnly)
    {
        Log.debug(TAG, "searching for devices");
        List<String> explorerIdList = getListFromArray(explorerIds);
        startSearch(serviceDescription, explorerIdList, onSameAccountOnly);
    }

    /**
     * Start the search on explorers if the search fails on one of the explorers, an
     * IllegalStateException will be thrown.
     *
     * @param serviceDescription service info
     * @param explorerIds Ids of search explorers.Search over all available explorers if null
     *            is passed
     * @param onSameAccountOnly flag indicates to search on the same account
     * @throws IllegalStateException in case the search failed on one of the explorers
     */
    public void startSearch(Description serviceDescription, List<String> explorerIds,
                            boolean onSameAccountOnly)
            throws IllegalStateException {
        List<String> explorerIdList = getExplorerIdList(explorerIds);
        Set<String> failedExplorers = searchForDevicesAndGetFailedExplorers(explorerIdList,
                onSameAccountOnly);
        throwIfActionFailed(failedExplorers, "Start search");
    }

    public void clearExternalDevices() {
        discoveryStore.clearExternalDevices();
        for (String explorerId : getAvailableExplorers()) {
            Explorer explorer = getExplorerById(explorerId);
            if (explorer != null) {
                explorer.clearDiscoveredCache();
            }
        }
    }

    public void reAnnounceDiscoveryRecords(boolean force) {
        ServiceUpdate update = announcementCache.getCachedServices();
        Log.debug(TAG, "update=" + update);
        for (Explorer explorer : getExplorers()) {
            try {
                explorer.reAnnounceDiscoveryRecords(update, force);
            } catch (Exception e) {
                Log.error(TAG, "Explorer " + (explorer != null ? explorer.getExplorerIdentifier()
                        : "null") + " failed adding discovery record for "
                        + update.addedServices, e);
            }
        }
    }

    public void registerDiscoveryRecord(Description des) {
        if (des != null) {
            for (Explorer e : getExplorers()) {
                Log.debug(TAG,
                        "adding discovery record=" + des.sid + ", explorer=" +
                                e.getExplorerIdentifier());

                try {
                    e.addDiscoveryRecord(des);
                } catch (Exception ex1) {
                    Log.error(TAG, "Explorer " + (e != null ? e.getExplorerIdentifier() : "null")
                            + " failed adding discovery record for " + des, ex1);
                }
            }
        }
    }

    public void unregisterDiscoveryRecord(Description des) {
        if (des != null) {
            for (Explorer e : getExplorers()) {
                Log.info(TAG,
                        "removing discovery record=" + des.sid + ", explorer=" +
                                e.getExplorerIdentifier());
                e.removeDiscoveryRecord(des);
            }
        }
    }

    // Returns a list of devices that offer a particular service.
    public List<Device> getDevicesWithService(List<Device> allDevices, String filterSid) {

        // filter by sid if necessary
        if (!StringUtil.isEmpty(filterSid)) {
            List<Device> filteredList = new ArrayList<Device>(allDevices.size());
            for (Device device : allDevices) {
                try {
                    if (WhisperLinkUtil.containsService(registrar.getServicesByDevice(device), filterSid)) {
                        filteredList.add(device);
                    }
                } catch (TException e) {
                    // Just skip this device
                    Log.error(TAG,
                            "Fail to get all services by device, device=" + WhisperLinkUtil.printDeviceUuid(device));
                }
            }
            allDevices = filteredList;
        }

        return allDevices;
    }

    /*
     * Gets a list of available Explorers.
     */
    public List<String> getAvailableExplorers() {
        Collection<Explorer> all = getExplorers();
        ArrayList<String> explorerIds = new ArrayList<String>(all.size());
        for (Explorer e : all) {
            if (!e.isExplorerPrivate()) {
                explorerIds.add(e.getExplorerIdentifier());
            }
        }
        return explorerIds;
    }

    @Override
    public void serviceFound(Explorer e, Description sd, Device d)
    {
        Log.debug(TAG,
                "serviceFound: device=" + d.getUuid() + ", service=" + sd.getSid() + ", explorer=" +
                        e.getExplorerIdentifier());

        // update the stored copy of the description
        discoveryStore.addOrUpdateService(sd, d);

        // Update the listener every time
        devFoundListener.serviceFound(e, sd, d);
    }

    @Override
    public void serviceLost(Explorer e, Description sd, Device d) {
        Log.debug(TAG,
                "serviceLost: device=" + d.getUuid() + ", service=" + sd.getSid() + ", explorer=" +
                        e.getExplorerIdentifier());

        boolean success = discoveryStore.removeService(d.getUuid(), sd.getSid());

        // Update the listener only if the service was removed
        if (success) {
            devFoundListener.serviceLost(e, sd, d);
        }
    }

    @Override
    public void onNetworkConnected(String channel) {
        Log.debug(TAG, "Network connected, transportId=" + channel);
        Set<Explorer> matchingExplorers = getExplorersByTransport(channel);
        for (Explorer explorer : matchingExplorers) {
            explorer.onNetworkConnected(channel);

        }
    }

    @Override
    public void onNetworkDisconnected(String channel) {
        Log.debug(TAG, "Network disconnected, transportId=" + channel);
        Set<Explorer> matchingExplorers = getExplorersByTransport(channel);
        for (Explorer explorer : matchingExplorers) {
            explorer.onNetworkDisconnected(channel);
        }

        // Clear connectivity state for the disconnected channel
        connectivityVerifier.clear(channel);
    }

    /**
     * Returns a discovered device.
     */
    @Override
    public Device getDevice(String id) throws TException {
        return discoveryStore.getDevice(id, true);
    }

    /**
     * Returns a disabled device.
     */
    public Device getDisabledDevice(String id) {
        return discoveryStore.getDisabledDevice(id);
    }

    @Override
    public DiscoveryStore getDiscoveryStore() {
        return discoveryStore;
    }

    @Override
    public CachedServiceUpdates getCachedServiceUpdates() {
        return announcementCache;
    }

    public void verifyConnectivity(List<Device> allDevices) {
        connectivityVerifier.checkConnectivity(allDevices);
    }

    /**
     * Gets the set of explorers part of the transport type
     *
     * @param channel the protocol id for the transport
     * @return Set<Explorer>
     */
    public Set<Explorer> getExplorersByTransport(String channel) {
        Collection<Explorer> explorers = getExplorers();

        Set<Explorer> explorersWithChannel = new HashSet<Explorer>(explorers.size() * 2);
        for (Explorer explorer : explorers) {
            // Compare the allowed channels of the explorer to channel
            for (String channelToBeMatched : explorer.getAssociatedTransportIdentifiers()) {
                if (channel != null) {
                    if (channel.equals(channelToBeMatched)) {
                        explorersWithChannel.add(explorer);
                    }
                }
            }
        }
        return explorersWithChannel;
    }

    private void stopExplorerSafely(Explorer explorer, boolean explorerOnly) {
        if (explorer != null) {
            try {
                explorer.stop(explorerOnly);
            } catch (Throwable throwable) {
                Log.debug(TAG, "Fail to stop the explorer", throwable);
            }
        }
    }

    private Set<String> searchForDevicesAndGetFailedExplorers(List<String> explorerIds,
                                                              boolean onSameAccountOnly)
    {
        Set<String> failedExplorers = new HashSet<String>();
        // If explorers is set. search on those transports
        for (String explorerId : explorerIds) {
            Explorer explorer = getExplorerById(explorerId);
            if (explorer != null) {
                try {
                    explorer.search(onSameAccountOnly);
                } catch (Throwable e) {
                    Log.debug(TAG, "Fail to search on explorer, explorer id=" +
                            explorer.getExplorerIdentifier());
                    failedExplorers.add(explorer.getExplorerIdentifier());
                }
            } else {
                failedExplorers.add(explorerId);
            }
        }
        return failedExplorers;
    }

    private Set<String> cancelSearchAndGetFailedExplorers(List<String> explorerIds) {
        Set<String> failedExplorers = new HashSet<String>();
        for (String explorerId : explorerIds) {
            Explorer explorer = getExplorerById(explorerId);
            if (explorer != null) {
                try {
                    explorer.stopSearch();
                } catch (Throwable throwable) {
                    Log.debug(TAG, "Failed to mark discoverable for explorer, explore id=" +
                            explorerId, throwable);
                    failedExplorers.add(explorerId);
                }
            } else {
                failedExplorers.add(explorerId);
            }
        }
        return failedExplorers;
    }

    private Set<String> makeDiscoverableAndGetFailedExplorers(List<String> explorerIds) {
        return changeDiscoverabilityByExplorerIds(explorerIds, true);
    }

    private Set<String> makeNotDiscoverableAndGetFailedExplorers(List<String> explorerIds) {
        return changeDiscoverabilityByExplorerIds(explorerIds, false);
    }

    private Set<String> changeDiscoverabilityByExplorerIds(List<String> explorerIds,
                                                           boolean isDiscoverable)
    {
        Set<String> failedExplorers = new HashSet<String>();
        for (String explorerId : explorerIds) {
            Explorer explorer = getExplorerById(explorerId);
            if (explorer != null) {
                try {
                    if (isDiscoverable) {
                        explorer.makeDiscoverable();
                    } else {
                        explorer.stopDiscoverable();
                    }
                } catch (Throwable throwable) {
                    Log.debug(TAG, "Failed to mark discoverable for explorer, explore id=" +
                            explorerId, throwable);
                    failedExplorers.add(explorerId);
                }
            } else {
                failedExplorers.add(explorerId);
            }
        }
        return failedExplorers;
    }

    private List<String> getExplorerIdList(List<String> explorerIds) {
        List<String> explorerIdList = explorerIds;
        if (explorerIds == null) {
            explorerIdList = getAvailableExplorers();
        }
        return explorerIdList;
    }

    private List<String> getListFromArray(String[] explorerIds) {
        return explorerIds == null ? null : Arrays.asList(explorerIds);
    }

    private void throwIfActionFailed(Set<String> failedExplorers, String action) {
        if (!failedExplorers.isEmpty()) {
            throw new IllegalStateException(action + " failed on explorers, explorers ids=" +
                    failedExplorers);
        }
    }

}
