package com.amazon.whisperlink.internal.feature;

import com.amazon.whisperlink.platform.PlatformFeature;
import com.amazon.whisperlink.service.Device;

/**
 * Decides which devices get guest access to this device.
 */
public interface GuestAccountInfoProvider extends PlatformFeature {

    /**
     * Whether the device is connected on a private network of this device's user.
     */
    boolean connectedPrivately(String channel, Device otherDevice);

    boolean hasGuestPrivileges(Device device);

    /**
     * Asks the user to let the device in as a guest.
     */
    void addNewRequest(Device device);

    /**
     * Waits up to the timeout for the user to let the device in; returns whether they did.
     */
    boolean listenForRequest(Device device, long timeout);
}
