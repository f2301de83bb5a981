// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: the devices a
// UPnP stack serves (advertised on the network while registered) and the devices it found (kept
// until they leave, or until their advertisement expires).
package org.fourthline.cling.registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.protocol.Advertisements;

/**
 * A concrete class in this stub, unlike Cling, where Registry is an interface and RegistryImpl
 * implements it.
 */
public class Registry {

    private static final long MAINTENANCE_INTERVAL_SECONDS = 1;

    private final UpnpService upnpService;
    private final List<RegistryListener> listeners = new CopyOnWriteArrayList<RegistryListener>();
    private final Map<UDN, LocalDevice> localDevices = new LinkedHashMap<UDN, LocalDevice>();
    /** When each local device was last advertised. */
    private final Map<UDN, Long> advertised = new LinkedHashMap<UDN, Long>();
    private final Map<UDN, RemoteDevice> remoteDevices = new LinkedHashMap<UDN, RemoteDevice>();
    /** When each remote device's last advertisement expires. */
    private final Map<UDN, Long> expirations = new LinkedHashMap<UDN, Long>();
    private final Set<UDN> retrievals = new HashSet<UDN>();
    private final ScheduledExecutorService maintainer;

    /**
     * The maintenance interval is fixed at one second here, where Cling takes it from the
     * configuration's registry maintenance interval.
     */
    public Registry(UpnpService upnpService) {
        this.upnpService = upnpService;
        maintainer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "UpnpRegistryMaintainer");
                thread.setDaemon(true);
                return thread;
            }
        });
        maintainer.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                maintain();
            }
        }, MAINTENANCE_INTERVAL_SECONDS, MAINTENANCE_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    public void addListener(RegistryListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(RegistryListener listener) {
        listeners.remove(listener);
    }

    public synchronized Collection<LocalDevice> getLocalDevices() {
        return new ArrayList<LocalDevice>(localDevices.values());
    }

    /**
     * rootOnly is ignored, and only devices added directly are found, unlike Cling, where false
     * also searches embedded devices.
     */
    public synchronized LocalDevice getLocalDevice(UDN udn, boolean rootOnly) {
        return localDevices.get(udn);
    }

    /**
     * Registers the device and announces it on the network.
     */
    public void addDevice(LocalDevice device) {
        synchronized (this) {
            localDevices.put(device.getIdentity().getUdn(), device);
        }
        for (RegistryListener listener : listeners) {
            listener.localDeviceAdded(this, device);
        }
        advertise(device, true);
    }

    /**
     * Says byebye for the device on the network and forgets it.
     */
    public boolean removeDevice(LocalDevice device) {
        synchronized (this) {
            UDN udn = device.getIdentity().getUdn();
            advertised.remove(udn);
            if (localDevices.remove(udn) == null) {
                return false;
            }
        }
        advertise(device, false);
        for (RegistryListener listener : listeners) {
            listener.localDeviceRemoved(this, device);
        }
        return true;
    }

    public synchronized Collection<RemoteDevice> getRemoteDevices() {
        return new ArrayList<RemoteDevice>(remoteDevices.values());
    }

    /**
     * rootOnly is ignored, and only devices added directly are found, unlike Cling, where false
     * also searches embedded devices.
     */
    public synchronized RemoteDevice getRemoteDevice(UDN udn, boolean rootOnly) {
        return remoteDevices.get(udn);
    }

    public void addDevice(RemoteDevice device) {
        UDN udn = device.getIdentity().getUdn();
        RemoteDevice replaced;
        synchronized (this) {
            replaced = remoteDevices.put(udn, device);
            expirations.put(udn, expiration(device.getIdentity()));
        }
        for (RegistryListener listener : listeners) {
            if (replaced == null) {
                listener.remoteDeviceAdded(this, device);
            } else {
                listener.remoteDeviceUpdated(this, device);
            }
        }
    }

    /**
     * A known device advertised again: it is kept until the new advertisement expires. When it
     * now has its description elsewhere, it is removed, to be found again there.
     *
     * @return whether the device is known (and stays)
     */
    public boolean update(RemoteDeviceIdentity identity) {
        RemoteDevice known;
        synchronized (this) {
            known = remoteDevices.get(identity.getUdn());
            if (known == null) {
                return false;
            }
            if (known.getIdentity().getDescriptorURL().toString().equals(identity.getDescriptorURL().toString())) {
                expirations.put(identity.getUdn(), expiration(identity));
                return true;
            }
        }
        removeDevice(known);
        return false;
    }

    public boolean removeDevice(RemoteDevice device) {
        synchronized (this) {
            UDN udn = device.getIdentity().getUdn();
            expirations.remove(udn);
            if (remoteDevices.remove(udn) == null) {
                return false;
            }
        }
        for (RegistryListener listener : listeners) {
            listener.remoteDeviceRemoved(this, device);
        }
        return true;
    }

    public void removeAllRemoteDevices() {
        for (RemoteDevice device : getRemoteDevices()) {
            removeDevice(device);
        }
    }

    /**
     * Marks that the device's description is being read; false when it already is.
     */
    public synchronized boolean startRetrieval(UDN udn) {
        return retrievals.add(udn);
    }

    public synchronized void endRetrieval(UDN udn) {
        retrievals.remove(udn);
    }

    public void notifyDiscoveryStarted(RemoteDevice device) {
        for (RegistryListener listener : listeners) {
            listener.remoteDeviceDiscoveryStarted(this, device);
        }
    }

    public void notifyDiscoveryFailure(RemoteDevice device, Exception e) {
        for (RegistryListener listener : listeners) {
            listener.remoteDeviceDiscoveryFailed(this, device, e);
        }
    }

    /**
     * Says byebye for every local device, forgets all devices and stops maintaining.
     */
    public void shutdown() {
        for (RegistryListener listener : listeners) {
            listener.beforeShutdown(this);
        }
        maintainer.shutdownNow();
        for (LocalDevice device : getLocalDevices()) {
            removeDevice(device);
        }
        removeAllRemoteDevices();
        for (RegistryListener listener : listeners) {
            listener.afterShutdown();
        }
        listeners.clear();
    }

    /**
     * Advertises local devices again when half their advertisement's age has passed, and removes
     * remote devices whose advertisement expired.
     */
    private void maintain() {
        long now = System.currentTimeMillis();
        List<LocalDevice> due = new ArrayList<LocalDevice>();
        List<RemoteDevice> expired = new ArrayList<RemoteDevice>();
        synchronized (this) {
            for (LocalDevice device : localDevices.values()) {
                Long last = advertised.get(device.getIdentity().getUdn());
                if (last == null || now - last > device.getIdentity().getMaxAgeSeconds() * 500L) {
                    due.add(device);
                }
            }
            for (Map.Entry<UDN, Long> expiration : expirations.entrySet()) {
                if (expiration.getValue() < now) {
                    expired.add(remoteDevices.get(expiration.getKey()));
                }
            }
        }
        for (LocalDevice device : due) {
            advertise(device, true);
        }
        for (RemoteDevice device : expired) {
            removeDevice(device);
        }
    }

    private void advertise(LocalDevice device, boolean alive) {
        if (alive) {
            synchronized (this) {
                advertised.put(device.getIdentity().getUdn(), System.currentTimeMillis());
            }
        }
        for (String target : device.getTargets()) {
            upnpService.getRouter().send(Advertisements.notification(upnpService, device, target, alive));
        }
    }

    private static long expiration(RemoteDeviceIdentity identity) {
        return System.currentTimeMillis() + identity.getMaxAgeSeconds() * 1000L;
    }
}
