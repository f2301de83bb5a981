/*
 * Defines the contract between explorers and the component that collects what they discover.
 * Explorers report devices and services found or lost, the end of their discoverable and search
 * phases, and network connect and disconnect events. Readers get devices, cached service updates
 * and the discovery store through the same interface.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;

import org.apache.thrift.TException;

/**
 * The DescriptionProvider interface specifies providers and receivers of device and service information.
 *
 */
public interface DescriptionProvider {
    /**
     * Both fields are package-private and have no accessors, so only code in this package can read
     * or set them.
     */
    public static class DiscoveryRecord {
        String serviceIdentifier;
        String capabilities;
    }

    public void deviceFound(Explorer explorer, Device remote);

    public void deviceLost(Explorer explorer, Device remote);

    public void serviceFound(Explorer explorer, Description service, Device device);

    public void serviceLost(Explorer explorer, Description service, Device device);

    public Device getDevice(String serviceIdentifier) throws TException;

    public CachedServiceUpdates getCachedServiceUpdates();

    public void discoverableComplete(Explorer discoveryProvider);

    public void searchComplete(Explorer discoveryProvider);

    public void onNetworkConnected(String networkIdentifier);

    public void onNetworkDisconnected(String networkIdentifier);

    public DiscoveryStore getDiscoveryStore();
}
