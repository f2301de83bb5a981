/*
 * Signs an account into the Robolectric AccountManager, starts the core and registers activity a.
 * Only after that does it subscribe the local recorder. The device manager is then told of two
 * devices offering the activity provider service over "tclocal". One is the core's inet device
 * stripped of account and family hints and renamed "stranger". The other is the core's inet device
 * as returned. The subscriber must hear "found a" exactly once, and nothing more within a further
 * 300 ms. That proves the provider of the trusted device was joined and the stranger's was not.
 */
package com.amazon.whisperlink.core.activity;

import static com.amazon.whisperlink.core.activity.ActivityRecorder.activity;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.amazon.whisperlink.core.android.CoreTestSupport;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceManager;
import com.amazon.whisperlink.service.activity.ActivityRegistrar;
import com.amazon.whisperlink.service.activity.SubscriptionCode;
import com.amazon.whisperlink.services.activity.ActivityRegistrarUtil;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * An activity provider found on another device after a subscription joins it, when the device
 * shares this device's account: the activity registrar hears of it through its registrar
 * callback. The other devices are this core seen over inet under other uuids.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityProviderJoinTest {

    @Test
    public void subscriptionsJoinProvidersOfTrustedDevicesFoundLater() throws Exception {
        // Added before startCore, so the core starts signed in to this account.
        shadowOf(AccountManager.get(CoreTestSupport.context())).addAccount(
                new Account("someone", "com.amazon.account"));
        CoreTestSupport.startCore();
        final ActivityRecorder local = ActivityRecorder.serve(false);
        ActivityRegistrar.Iface registrar = new Connection<ActivityRegistrar.Iface, ActivityRegistrar.Client>(
                CoreTestSupport.coreViaInet(), ActivityRegistrarUtil.getInstance().getActivityRegistrarServiceDescription(),
                new ActivityRegistrar.Client.Factory()).connect();
        DeviceManager.Iface deviceManager = new Connection<DeviceManager.Iface, DeviceManager.Client>(
                CoreTestSupport.coreViaInet(), WhisperLinkUtil.getDeviceManagerServiceDescription(),
                new DeviceManager.Client.Factory()).connect();
        // a exists before the subscription, so the subscriber can learn of it only as "found a"
        // from a joined provider, never as "added a".
        registrar.registerActivity(WhisperLinkUtil.getLocalDevice(false), activity("a"));
        assertEquals(SubscriptionCode.SUCCESS, registrar.subscribeToChanges(local.callback()).getCode());

        Device stranger = CoreTestSupport.coreViaInet();
        // A new uuid and no account or family hint leave nothing linking this device to this
        // device's account.
        stranger.setUuid("stranger");
        stranger.setAccountHint(null);
        stranger.setFamilyHint(null);
        deviceManager.remoteServicesFound(stranger,
                Collections.singletonList(ActivityProviderService.getActivityProviderServiceDescription()), "tclocal");
        // Kept exactly as coreViaInet returns it, hints included, so it counts as sharing the
        // account.
        Device sameAccount = CoreTestSupport.coreViaInet();
        deviceManager.remoteServicesFound(sameAccount,
                Collections.singletonList(ActivityProviderService.getActivityProviderServiceDescription()), "tclocal");

        // Joining is asynchronous: the first find arrives some time after remoteServicesFound.
        CoreTestSupport.await(() -> local.got("found a"));
        // Gives any further event, such as a second find through the stranger, 300 ms to arrive
        // before the exact-list check.
        Thread.sleep(300);
        assertEquals(Collections.singletonList("found a"), local.events);
    }
}
