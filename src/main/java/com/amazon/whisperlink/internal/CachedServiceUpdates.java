package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.service.Description;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The CachedServiceUpdates keeps track of services registered and unregistered before a user listener
 * has registered themselves. Once a user listener is registered, getCachedServices can be called to clear
 * updates in the cache. These updates represent any services changes that occurred between when a user listener
 * is registered and the previous time updates were sent to all user listeners.
 * This class keeps track of the following use cases
 * - register service
 * - unregister service
 * - register and unregister service
 * - unregister and register service
 */
public class CachedServiceUpdates {
    private ServiceUpdate cache;
    private boolean needsBroadcast;

    public CachedServiceUpdates() {
        clear();
    }

    public synchronized boolean addAddedService(Description description) {
        List<Description> toAddServices = new ArrayList<Description>();
        toAddServices.add(description);
        return addAddedServices(toAddServices);
    }

    public synchronized boolean addAddedServices(List<Description> toAddServices) {
        boolean needsCallback = false;
        for (Description toAddService : toAddServices) {
            if (cache.removedSids.contains(toAddService.sid)) {
                cache.removedSids.remove(toAddService.sid);
            } else {
                cache.addedServices.add(toAddService);
            }
        }
        if (needsBroadcast) {
            needsBroadcast = false;
            needsCallback = true;
        }

        return needsCallback;
    }

    public synchronized boolean addRemovedServices(List<String> toRemoveSids) {
        boolean needsCallback = false;
        Iterator<Description> iter = cache.addedServices.iterator();
        while (iter.hasNext()) {
            Description added = iter.next();
            if (toRemoveSids.contains(added.sid)) {
                iter.remove();
                toRemoveSids.remove(added.sid);
            }
        }
        cache.removedSids.addAll(toRemoveSids);
        if (needsBroadcast) {
            needsBroadcast = false;
            needsCallback = true;
        }
        return needsCallback;
    }

    public synchronized ServiceUpdate getCachedServices() {
        ServiceUpdate old = cache;
        cache = new ServiceUpdate();
        needsBroadcast = true;
        return old;
    }

    public synchronized void clear() {
        cache = new ServiceUpdate();
        needsBroadcast = false;
    }
}
