package com.amazon.whisperlink.android.util;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pManager;

import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TInetChannelFactory;
import com.amazon.whisperlink.util.EncryptionUtil;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;

import java.lang.reflect.Method;

import org.apache.http.conn.util.InetAddressUtils;

public class DeviceUtil {
    private static final String TAG = "DeviceUtil";
    private static final int ACCOUNT_HINT_LENGTH = 8;

    /**
     * A short one-way hint of the account that devices compare to guess a shared account;
     * null without an account.
     */
    public static String getAccountHint(String accountIdentifier) {
        if (StringUtil.isEmpty(accountIdentifier)) {
            return null;
        }
        return EncryptionUtil.oneWayHash(accountIdentifier).substring(0, ACCOUNT_HINT_LENGTH);
    }

    /**
     * The device's IPv4 address on its Wi-Fi or Ethernet network: the address that its inet
     * channel listens on and gives other devices. Null when the channel has no IPv4 route.
     */
    public static String getLocalWlanOrEthernetIPAddress() {
        TExternalCommunicationChannelFactory inet =
                PlatformManager.getPlatform().getExternalChannel(TInetChannelFactory.CHANNEL_ID);
        Route route = inet == null ? null : inet.getRoute();
        String ip = route == null ? null : route.getIpv4();
        return ip != null && InetAddressUtils.isIPv4Address(ip) ? ip : null;
    }

    /**
     * The hardware address as colon-separated hex, or null.
     */
    public static String getMacAddress(byte[] hardwareAddress) {
        if (hardwareAddress == null || hardwareAddress.length == 0) {
            return null;
        }
        StringBuilder mac = new StringBuilder();
        for (byte b : hardwareAddress) {
            if (mac.length() > 0) {
                mac.append(':');
            }
            mac.append(String.format("%02x", b & 0xff));
        }
        return mac.toString();
    }

    /**
     * Names this device for Wi-Fi Direct peers. The call is a system API, reached by reflection;
     * where it is not available the name stays as it is.
     */
    public static void setP2pDeviceName(Context ctx, String deviceName) {
        if (StringUtil.isEmpty(deviceName)) {
            return;
        }
        try {
            WifiP2pManager manager = (WifiP2pManager) ctx.getSystemService(Context.WIFI_P2P_SERVICE);
            if (manager == null) {
                return;
            }
            WifiP2pManager.Channel channel = manager.initialize(ctx, ctx.getMainLooper(), null);
            Method setDeviceName = WifiP2pManager.class.getMethod("setDeviceName", WifiP2pManager.Channel.class,
                    String.class, WifiP2pManager.ActionListener.class);
            setDeviceName.invoke(manager, channel, deviceName, null);
        } catch (Exception e) {
            Log.debug(TAG, "Cannot set the Wi-Fi Direct device name: " + e);
        }
    }
}
