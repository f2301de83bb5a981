package com.amazon.whisperlink.core.android;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pWfdInfo;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * The host's Wi-Fi Direct where Robolectric's shadow has no answer: the owner switches it on,
 * peers come and go, peer discovery succeeds and the peer list goes to whoever asks for it.
 * Used by the start command and the tests with {@code @Config(shadows = {Manager, WfdInfo})}.
 */
public class HostWifiP2p {
    private static volatile ArrayList<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>();

    /**
     * Wi-Fi Direct switched on or off, as the system announces it (a sticky broadcast).
     */
    @SuppressWarnings("deprecation")
    public static void setEnabled(boolean enabled) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_STATE,
                        enabled ? WifiP2pManager.WIFI_P2P_STATE_ENABLED : WifiP2pManager.WIFI_P2P_STATE_DISABLED));
    }

    /**
     * The peers the host now sees; the system announces the change.
     */
    public static void setPeers(WifiP2pDevice... devices) {
        peers = new ArrayList<WifiP2pDevice>(Arrays.asList(devices));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST, new WifiP2pDeviceList(peers)));
    }

    /**
     * A peer; with a Wi-Fi Display device type (WifiP2pWfdInfo.DEVICE_TYPE_*) unless that is null.
     */
    public static WifiP2pDevice peer(String name, String address, Integer wfdDeviceType) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        device.deviceAddress = address;
        if (wfdDeviceType != null) {
            device.wfdInfo = new WifiP2pWfdInfo();
            device.wfdInfo.setEnabled(true);
            device.wfdInfo.setDeviceType(wfdDeviceType);
            device.wfdInfo.setControlPort(7236);
            device.wfdInfo.setMaxThroughput(50);
        }
        return device;
    }

    @Implements(WifiP2pManager.class)
    public static class Manager extends ShadowWifiP2pManager {
        private Handler handler;

        @Implementation
        @Override
        protected WifiP2pManager.Channel initialize(Context context, Looper looper,
                WifiP2pManager.ChannelListener listener) {
            handler = new Handler(looper);
            return super.initialize(context, looper, listener);
        }

        @Implementation
        protected void discoverPeers(WifiP2pManager.Channel channel, final WifiP2pManager.ActionListener listener) {
            if (listener != null) {
                handler.post(listener::onSuccess);
            }
        }

        @Implementation
        protected void requestPeers(WifiP2pManager.Channel channel, final WifiP2pManager.PeerListListener listener) {
            final WifiP2pDeviceList list = new WifiP2pDeviceList(peers);
            handler.post(() -> listener.onPeersAvailable(list));
        }
    }

    /**
     * The Wi-Fi Display device information as hex in the form that the platforms the Wi-Fi
     * Direct explorer was written for give it: the subelement's length (6) first, then device
     * information, control port and throughput. Android 15 leaves out the length.
     */
    @Implements(WifiP2pWfdInfo.class)
    public static class WfdInfo {
        @RealObject
        private WifiP2pWfdInfo real;

        @Implementation
        public String getDeviceInfoHex() {
            return String.format(Locale.US, "%04x%04x%04x%04x", 6, real.getDeviceInfo(), real.getControlPort(),
                    real.getMaxThroughput());
        }
    }
}
