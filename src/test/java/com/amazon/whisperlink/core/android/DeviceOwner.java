package com.amazon.whisperlink.core.android;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The host's state that a device's owner sets, through Robolectric's shadows.
 */
public class DeviceOwner {

    /**
     * The owner signs in to the account (the sign-in service's account type).
     */
    public static void signIn(String account) {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account(account, "com.amazon.account"));
    }

    /**
     * The device is connected to the Wi-Fi network of the given SSID, its active network.
     */
    public static void connectWifi(String ssid) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID(ssid);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }
}
