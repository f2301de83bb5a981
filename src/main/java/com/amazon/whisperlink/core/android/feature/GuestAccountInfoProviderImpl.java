/*
 * Answers guest-access questions about remote devices using the WhisperLink settings store and the
 * current Wi-Fi configuration. connectedPrivately accepts a guest only when auto-connect is on,
 * the current network allows only WPA-PSK or WPA-EAP key management, and the channel is "inet".
 * listenForRequest blocks the caller until the device appears among connected guests or the
 * timeout passes. It coordinates with a settings observer and a delayed Runnable through static
 * fields, which each call overwrites.
 */
package com.amazon.whisperlink.core.android.feature;

import android.content.Context;
import android.database.ContentObserver;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.amazon.whisperlink.android.util.WhisperLinkSettingsManager;
import com.amazon.whisperlink.internal.feature.GuestAccountInfoProvider;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.util.Log;

import java.util.BitSet;
import java.util.List;

/**
 * An on-device implementation of a GuestAccountInfoProvider
 */
public class GuestAccountInfoProviderImpl implements GuestAccountInfoProvider {
    private static final String TAG = "GuestAccountInfoImpl";

    private Context ctx;

    /**
     * Holds the device awaited by listenForRequest; the observer callback reads it, and the result
     * flag below is written from both sides.
     */
    private static Device deviceToListenFor;
    private static boolean deviceGuestAllowed;
    private static SettingsObserver observer;
    /**
     * Serves both as the monitor for wait/notify and as the Handler that posts the timeout
     * Runnable.
     */
    private static final Handler waitForGuest = new Handler();

    // Wakes the waiting listener once the timeout expires
    private static final Runnable notifyRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (waitForGuest) {
                waitForGuest.notify();
            }
        }
    };

    public GuestAccountInfoProviderImpl(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    public boolean connectedPrivately(String channel, Device otherDevice) {
        WhisperLinkSettingsManager wm = new WhisperLinkSettingsManager(ctx);
        if (wm.isAutoConnectGuest() && channel != null && otherDevice != null) {
            WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();

            if (info != null) {
                List<WifiConfiguration> wcList = wifi.getConfiguredNetworks();
                // Without the list the network's keys can't be checked.
                if (wcList == null) {
                    return false;
                }
                // Only the configuration whose networkId matches the connected network is checked;
                // if none matches, the loop ends without a verdict and the channel decides.
                for (WifiConfiguration wc : wcList) {
                    if (wc.networkId == info.getNetworkId()) {
                        BitSet goodKeys = new BitSet();
                        goodKeys.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                        goodKeys.set(WifiConfiguration.KeyMgmt.WPA_EAP);
                        // goodKeys keeps only the PSK and EAP bits the network allows, and the xor
                        // below leaves the allowed bits outside that pair. For example,
                        // allowed={WPA_PSK} gives good={WPA_PSK} and bad empty, so it passes.
                        // allowed={WPA_PSK, NONE} leaves bad={NONE}, and allowed={NONE} leaves
                        // good empty; both are rejected.
                        goodKeys.and(wc.allowedKeyManagement);

                        BitSet badKeys = (BitSet)goodKeys.clone();
                        badKeys.xor(wc.allowedKeyManagement);
                        if (goodKeys.isEmpty() || !badKeys.isEmpty()) {
                            Log.debug(TAG, "Current network may allow public access, not "
                                          + "connected privately.");
                            return false;
                        }
                        break;
                    }
                }

                if ("inet".equals(channel)) {
                    Log.debug(TAG, "Devices currently connected via wifi transport");
                    // Records the device as an accepted guest as a side effect of the check.
                    wm.acceptNewGuestRequest(otherDevice);
                    return true;
                } else if ("bt".equals(channel) || "wfd".equals(channel)) {
                    Log.debug(TAG, "Devices currently connected via unsecured P2P transport");
                    return false;
                } else {
                    Log.warning(TAG, "Devices currently showing as not connected!");
                    return false;
                }
            }
        }

        return false;
    }

    @Override
    public boolean hasGuestPrivileges(Device device) {
        WhisperLinkSettingsManager wm = new WhisperLinkSettingsManager(ctx);
        return wm.getConnectedGuests().contains(device);
    }

    @Override
    public void addNewRequest(Device device) {
        WhisperLinkSettingsManager wm = new WhisperLinkSettingsManager(ctx);
        wm.addNewGuestRequest(device);
    }

    @Override
    public boolean listenForRequest(Device device, long timeout) {
        GuestAccountInfoProviderImpl.deviceToListenFor = device;
        // A new observer replaces any earlier one in the static field, and stopGuestListener
        // unregisters whichever observer the field holds at that moment.
        observer = new SettingsObserver(null);
        ctx.getContentResolver().registerContentObserver(WhisperLinkSettingsManager.SETTINGS_URI,
                                                         true, observer);

        // Catches privileges granted before the observer was registered; then there is no wait.
        deviceGuestAllowed = hasGuestPrivileges(device);
        synchronized (waitForGuest) {
            if (!deviceGuestAllowed) {
                // The timeout is posted while holding the monitor, so neither its notify nor the
                // observer's can run until wait releases the lock.
                waitForGuest.postDelayed(notifyRunnable, timeout);
                try {
                    waitForGuest.wait();
                } catch (InterruptedException e) {
                    // On interrupt, the pending timeout is cancelled and the interrupt flag is
                    // restored; the method then returns whatever deviceGuestAllowed holds.
                    waitForGuest.removeCallbacks(notifyRunnable);
                    Thread.currentThread().interrupt();
                }
            }
        }

        stopGuestListener();
        return deviceGuestAllowed;
    }

    private void stopGuestListener() {
        ctx.getContentResolver().unregisterContentObserver(observer);
    }

    private class SettingsObserver extends ContentObserver {

        public SettingsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Any change under the settings URI triggers a new lookup; only a grant for the
            // awaited device sets the flag, cancels the timeout and wakes the waiter.
            if (hasGuestPrivileges(deviceToListenFor)) {
                deviceGuestAllowed = true;

                synchronized (waitForGuest) {
                    waitForGuest.removeCallbacks(notifyRunnable);
                    waitForGuest.notify();
                }
            }
        }
    }
}
