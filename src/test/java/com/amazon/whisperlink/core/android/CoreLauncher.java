package com.amazon.whisperlink.core.android;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TTransportManager;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.UUID;

/**
 * The start command (README): boots WhisperLinkCoreService as Android would, prints where its
 * channels listen and keeps it serving for wp.run.seconds (0 or unset: until stopped). Not part of
 * the test run; started with -Dtest=CoreLauncher.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreLauncher {

    @Test
    public void run() throws Exception {
        if (Boolean.getBoolean("wp.run.verbose")) {
            ShadowLog.stream = System.out;
        }
        // Each launched core is its own device.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
        setUpHost(System.getProperty("wp.run.account", "owner@example.com"));
        ServiceController<WhisperLinkCoreService> service =
                Robolectric.buildService(WhisperLinkCoreService.class).create();

        System.out.println("WhisperLink core started, device " + WhisperLinkUtil.getLocalDeviceUUID());
        for (TExternalCommunicationChannelFactory channel
                : TTransportManager.getTransportManager().getExternalChannels().values()) {
            Route route = channel.getRoute();
            System.out.println("channel " + channel.getCommunicationChannelId() + " listens on " + route.getIpv4()
                    + " port " + route.getUnsecurePort() + " (secure port " + route.getSecurePort() + ")");
        }
        long seconds = Long.getLong("wp.run.seconds", 0);
        long end = System.currentTimeMillis() + seconds * 1000;
        while (seconds == 0 || System.currentTimeMillis() < end) {
            Thread.sleep(seconds == 0 ? 1000 : Math.min(1000, Math.max(1, end - System.currentTimeMillis())));
            ShadowLooper.idleMainLooper();
        }
        service.destroy();
        System.out.println("WhisperLink core stopped");
    }

    /**
     * The host's part that a device's owner sets: Wi-Fi connected, and the account signed in.
     */
    public static void setUpHost(String account) {
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        shadowOf(AccountManager.get(ctx)).addAccount(new Account(account, MAPAccountManager.ACCOUNT_TYPE));
    }
}
