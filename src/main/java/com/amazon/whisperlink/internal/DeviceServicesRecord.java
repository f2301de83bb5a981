/*
 * Holds one device's latest description, its services keyed by sid, and which explorers currently
 * see the device. Every public instance method is synchronized on the record. The device counts as
 * enabled if it is the local device or if any explorer is marked true. That enabled state gates
 * service lookups. It also decides which routes getDevice(true) and getDisabledDevice keep, by
 * mapping each enabled explorer to its transport ids through the platform. The update and remove
 * methods return whether anything changed, so callers can decide whether to broadcast.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.WPDeviceUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * DeviceServicesRecord keeps track of a device and services associated with it.
 */
public class DeviceServicesRecord {
    private static final String TAG = "DeviceServicesRecord";
    // True represents that the explorer is enabled.
    private final Map<String, Boolean> enabledExplorers;
    /**
     * Keyed by sid, so a service with the same sid replaces the earlier entry instead of being
     * added next to it.
     */
    private final Map<String, Description> servicesMap;
    private Device device;

    public DeviceServicesRecord(Device device) {
        this(device, null);
    }

    public DeviceServicesRecord(Device device, Description service) {
        this.device = device;
        this.servicesMap = new HashMap<String, Description>();
        if (service != null) {
            servicesMap.put(service.getSid(), service);
        }

        this.enabledExplorers = new HashMap<String, Boolean>();
    }

    /**
     * Gets a copy of the device with complete details.
     *
     * @return Device
     */
    public synchronized Device getDevice() {
        // Returns a deep copy, so callers cannot change the record's stored device.
        return device.deepCopy();
    }

    /**
     * With modifyReturn false this is a plain copy. With true, a disabled record returns null, and
     * an enabled one returns a copy whose routes are cut down to the enabled explorers'
     * transports.
     */
    public synchronized Device getDevice(boolean modifyReturn) {
        Device modifiedDevice = device.deepCopy();
        if (isEnabled() && modifyReturn) {
            modifiedDevice = getDeviceWithEnabledRoutes(modifiedDevice);
        } else if (modifyReturn) {
            modifiedDevice = null;
        }
        return modifiedDevice;
    }

    /**
     * If no explorer is enabled, the full copy is returned; otherwise routes on enabled transports
     * are removed. Because the local device always counts as enabled, its copy loses those routes
     * too.
     */
    public synchronized Device getDisabledDevice() {
        Device modifiedDevice = device.deepCopy();
        if (isEnabled()) {
            modifiedDevice = getDeviceWithDisabledRoutes(modifiedDevice);
        }
        return modifiedDevice;
    }

    /**
     * Stores the given object itself rather than a copy, so later changes the caller makes to it
     * show through this record.
     */
    public synchronized void setDevice(Device device) {
        this.device = device;
    }

    public synchronized boolean hasService(String key) {
        if (StringUtil.isEmpty(key)) {
            return false;
        }
        return servicesMap.containsKey(key);
    }

    public synchronized boolean hasService(boolean enabled, String key) {
        if (StringUtil.isEmpty(key)) {
            return false;
        }
        // True only when the sid is present and the record's enabled state matches the one asked
        // for.
        return servicesMap.containsKey(key) && isEnabled() == enabled;
    }

    /**
     * Returns false only when an equal description is already stored under the same sid; a new sid
     * or a changed description is stored and returns true.
     */
    public synchronized boolean updateService(Description description) {
        boolean shouldBroadcast = true;
        String key = description.getSid();
        if (servicesMap.containsKey(key)) {
            Description old = servicesMap.get(key);
            if (!old.equals(description)) {
                servicesMap.put(key, description);
            } else {
                shouldBroadcast = false;
            }
        } else {
            servicesMap.put(key, description);
        }

        return shouldBroadcast;
    }

    public synchronized boolean removeService(String key) {
        boolean removeSuccess = true;
        // Returns false when the sid was absent, so callers can skip notifying.
        if (servicesMap.containsKey(key)) {
            servicesMap.remove(key);
        } else {
            removeSuccess = false;
        }
        return removeSuccess;
    }

    // Update this record with the given device and enable the explorer that found it.
    public synchronized boolean updateDevice(Explorer e, Device device) {
        Log.debug(TAG, "old device=" + WhisperLinkUtil.printDeviceUuid(this.device) + ", new device=" + WhisperLinkUtil.printDeviceUuid(device));
        // Uses a non-short-circuit OR, so hasDeviceChanged always runs and merges the new info
        // even when enabling the explorer already counted as a change.
        boolean deviceChanged = setEnabledExplorer(e.getExplorerIdentifier(), Boolean.TRUE);
        deviceChanged |= hasDeviceChanged(e, this.device, device);
        return deviceChanged;
    }

    // Update the old device with the new device's info and the explorer's routes; returns whether anything changed.
    public static boolean hasDeviceChanged(Explorer e, Device oldDevice, Device newDevice) {
        boolean changed = false;
        if (newDevice != null && oldDevice !=null) {
            boolean deviceInfoChanged = WPDeviceUtil.updateDeviceInfo(
                    oldDevice, newDevice);
            Log.debug(TAG, "device info changed="
                    + deviceInfoChanged);
            boolean deviceRouteChanged = false;
            String[] transIds = e.getAssociatedTransportIdentifiers();
            // Route updates cover each transport that the explorer owns, and the OR keeps updating
            // after the first change instead of stopping.
            for (String tid : transIds) {
                deviceRouteChanged |= WPDeviceUtil.updateDeviceRoutes(oldDevice, newDevice, tid, true);
            }
            Log.debug(TAG, "route changed="
                    + deviceRouteChanged);
            changed = deviceInfoChanged || deviceRouteChanged;
        }
        return changed;
    }

    /**
     * Only a true-to-false change returns true. An unknown or already disabled explorer returns
     * false, and the entry stays in the map either way.
     */
    public synchronized boolean removeDevice(Explorer e) {
        if (enabledExplorers.containsKey(e.getExplorerIdentifier())) {
            boolean oldValue = enabledExplorers.get(e.getExplorerIdentifier()).booleanValue();
            if (oldValue) {
                enabledExplorers.put(e.getExplorerIdentifier(), Boolean.FALSE);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public synchronized boolean isEnabled() {
        // The local device counts as enabled whatever its explorer flags say.
        if (WhisperLinkUtil.isLocalDevice(device)) {
            return true;
        }
        for (String ex : enabledExplorers.keySet()) {
            Boolean enabled = enabledExplorers.get(ex);
            if (enabled) {
                return true;
            }
        }
        return false;
    }

    /**
     * The list is new, but it holds the same Description objects as the map.
     */
    public synchronized List<Description> getServices() {
        List<Description> ret = new ArrayList<Description>();
        ret.addAll(servicesMap.values());
        return ret;
    }

    public synchronized Description getService(String sid){
        return servicesMap.get(sid);
    }

    public synchronized Description getService(boolean enabled, String sid) {
        if (isEnabled() == enabled) {
            return servicesMap.get(sid);
        } else {
            return null;
        }
    }

    public synchronized List<Description> getPublicServices(boolean enabledOnly) {
        List<Description> ret = new ArrayList<Description>();
        // The flag must match the record's state: passing false returns services only when the
        // record is disabled, and passing true only when it is enabled.
        if (isEnabled() != enabledOnly) {
            return ret;
        }

        if (WhisperLinkUtil.isLocalDevice(device)) {
            for (Description sd : servicesMap.values()) {
                // For the local device, only entries that pass isService and have a public access
                // level are returned; remote records return every stored service.
                if (WhisperLinkUtil.isService(sd) && WhisperLinkUtil.isServicePublic(sd.getAccessLevel())) {
                    ret.add(sd);
                }
            }
        } else {
            ret.addAll(servicesMap.values());
        }

        return ret;
    }

    public synchronized boolean setEnabledExplorer(String key, Boolean value) {
        // Returns true only when the stored state changes. For example, an absent key set to FALSE
        // compares false against false, so nothing is stored and false is returned.
        if (isExplorerEnabled(key) != value) {
            enabledExplorers.put(key, value);
            return true;
        } else {
            return false;
        }
    }

    public synchronized boolean isExplorerEnabled(String key) {
        // An explorer that was never recorded counts as disabled.
        Boolean value = Boolean.FALSE;
        if (enabledExplorers.containsKey(key)) {
            value = enabledExplorers.get(key);
        }

        return value;
    }

    private List<String> getSupportedTransports(String explorerId) {
        Explorer explorer = getPlatformCoreManager().getExplorer(explorerId);
        List<String> transIds;
        // An unknown explorer, or one with no transport ids, gives an empty list and so adds no
        // transports.
        if (explorer == null) {
            transIds = Collections.emptyList();
        } else {
            String[] tids = explorer.getAssociatedTransportIdentifiers();
            if (tids == null) {
                transIds = Collections.emptyList();
            } else {
                transIds = Arrays.asList(tids);
            }
        }
        return transIds;
    }

    private Device getDeviceWithDisabledRoutes(Device modifiedDevice) {
        Set<String> enabledTransports = getEnabledTransports();
        for (String enabledTransport : enabledTransports) {
            // Routes are keyed by transport id, so each enabled transport's route is removed from
            // the copy.
            modifiedDevice.getRoutes().remove(enabledTransport);
        }
        return modifiedDevice;
    }

    private Device getDeviceWithEnabledRoutes(Device modifiedDevice) {
        Map<String, Route> routes = modifiedDevice.getRoutes();
        //If the original remote routes was zero, we should just  return an empty route.
        //This would mean that the routes of the remote device are unknown.
        if (device.getRoutesSize() == 0) {
            Log.debug(TAG, WhisperLinkUtil.printDeviceUuid(device) + " is enabled but it does not have any routes.");
        } else {

            Set<String> enabledTransports = getEnabledTransports();

            // Only allow the explorer which is enabled. Remove the rest.
            Iterator<Map.Entry<String, Route>> routeIter = routes.entrySet().iterator();
            while (routeIter.hasNext()) {
                Map.Entry<String, Route> routeEntry = routeIter.next();
                // Keeps only routes on enabled transports. For example, with explorer A enabled on
                // transport "inet" and explorer B disabled on "cloud", the "inet" route stays and
                // the "cloud" route is dropped.
                if (!enabledTransports.contains(routeEntry.getKey())) {
                    routeIter.remove();
                }
            }
        }

        return modifiedDevice;
    }

    private Set<String> getEnabledTransports() {
        Set<String> enabledTransports = new HashSet<String>();
        for (String explorerId : enabledExplorers.keySet()) {
            // Only explorers marked true add their transports.
            if (enabledExplorers.get(explorerId)) {
                List<String> transports = getSupportedTransports(explorerId);
                enabledTransports.addAll(transports);
            }
        }
        return enabledTransports;
    }

    PlatformCoreManager getPlatformCoreManager() {
        // Every platform lookup of an explorer in this class goes through this one method.
        return PlatformCoreManager.getPlatform();
    }

}
