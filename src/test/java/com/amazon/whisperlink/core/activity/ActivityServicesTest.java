/*
 * Runs one long scenario against the core's activity registrar and provider over inet, with a
 * local recorder and one presented as another device. A search returns the devices holding
 * activities and pushes "found a" to the searcher. Subscriptions relay b's add, device change and
 * removal. Access-level changes, by the other device through the provider and by this device
 * through the registrar, decide who may see and change a. Cancelling stops the remote subscriber.
 * After a device-name broadcast, renewals still succeed. Both event lists are compared in full, so
 * any extra or reordered notification fails the test.
 */
package com.amazon.whisperlink.core.activity;

import static com.amazon.whisperlink.core.activity.ActivityRecorder.activity;
import static com.amazon.whisperlink.core.activity.ActivityRecorder.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.amazon.whisperlink.core.android.CoreTestSupport;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.activity.AccessLevelChangeCode;
import com.amazon.whisperlink.service.activity.ActivityAccessLevel;
import com.amazon.whisperlink.service.activity.ActivityProvider;
import com.amazon.whisperlink.service.activity.ActivityRegistrar;
import com.amazon.whisperlink.service.activity.SubscriptionCode;
import com.amazon.whisperlink.services.activity.ActivityRegistrarUtil;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Activities registered with the core, searched, followed and changed by clients of its inet
 * channel: one subscriber on this device, one on another device.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityServicesTest {

    @Test
    public void activitiesAreFoundFollowedAndTheirAccessLevelsChanged() throws Exception {
        CoreTestSupport.startCore();
        final ActivityRecorder local = ActivityRecorder.serve(false);
        final ActivityRecorder remote = ActivityRecorder.serve(true);
        // The remote recorder's device, the core seen over inet, acts as the other device in
        // provider calls.
        Device other = remote.callback().getDevice();
        ActivityRegistrar.Iface registrar = new Connection<ActivityRegistrar.Iface, ActivityRegistrar.Client>(
                CoreTestSupport.coreViaInet(), ActivityRegistrarUtil.getInstance().getActivityRegistrarServiceDescription(),
                new ActivityRegistrar.Client.Factory()).connect();
        ActivityProvider.Iface provider = new Connection<ActivityProvider.Iface, ActivityProvider.Client>(
                CoreTestSupport.coreViaInet(), ActivityProviderService.getActivityProviderServiceDescription(),
                new ActivityProvider.Client.Factory()).connect();
        Device me = WhisperLinkUtil.getLocalDevice(false);

        registrar.registerActivity(me, activity("a"));
        // The search result lists devices, not activities: only this device holds any, so one
        // entry; "found a" arrives through the callback later.
        List<Device> searched = registrar.searchActivities(local.callback());
        assertEquals(1, searched.size());
        assertEquals(me.getUuid(), searched.get(0).getUuid());
        CoreTestSupport.await(() -> local.got("found a"));

        // Subscribed after a was registered, so neither list starts with "added a".
        assertEquals(SubscriptionCode.SUCCESS, registrar.subscribeToChanges(local.callback()).getCode());
        assertEquals(SubscriptionCode.SUCCESS, registrar.subscribeToChanges(remote.callback()).getCode());
        registrar.registerActivity(me, activity("b"));
        // b's device list becomes one device, recorded as "devices b 1", and b is then removed.
        registrar.activityDevicesModified(me, key("b"), Collections.singletonList(other));
        registrar.deregisterActivity(me, key("b"));

        // The other device makes a private: then only it sees a, and this device may not change it.
        assertEquals(AccessLevelChangeCode.SUCCESS,
                provider.changeActivityAccessLevel(other, key("a"), ActivityAccessLevel.PRIVATE));
        // a is now private to the other device, so this device's change is refused.
        assertEquals(AccessLevelChangeCode.FAILURE_NO_PERMISSION_TO_MODIFY,
                registrar.changeActivityAccessLevel(null, me, key("a"), ActivityAccessLevel.PUBLIC));
        // b was deregistered above, so it is reported absent rather than refused.
        assertEquals(AccessLevelChangeCode.FAILURE_ACTIVITY_NOT_PRESENT,
                registrar.changeActivityAccessLevel(null, me, key("b"), ActivityAccessLevel.PUBLIC));
        assertEquals(AccessLevelChangeCode.SUCCESS,
                provider.changeActivityAccessLevel(other, key("a"), ActivityAccessLevel.PUBLIC));
        // With a public again, this device may make it private.
        assertEquals(AccessLevelChangeCode.SUCCESS,
                registrar.changeActivityAccessLevel(null, me, key("a"), ActivityAccessLevel.PRIVATE));

        CoreTestSupport.await(() -> local.got("level a PRIVATE") && remote.got("removed a"));
        // Local trace: the other device hiding a gives "removed a", its making a public gives
        // "added a", and this device's change gives "level a PRIVATE". Remote trace: its own
        // change gives "level a PRIVATE", then "added a", then this device hiding a gives "removed
        // a".
        assertEquals(Arrays.asList("found a", "added b", "devices b 1", "removed b", "removed a", "added a",
                "level a PRIVATE"), local.events);
        assertEquals(Arrays.asList("added b", "devices b 1", "removed b", "level a PRIVATE", "added a",
                "removed a"), remote.events);

        // Cancelled, the other device's subscriber hears no more.
        registrar.cancelSubscriptions(remote.callback());
        // Once cancelled, renewing finds nothing to renew; the local subscription still renews.
        assertEquals(SubscriptionCode.FAILURE_NO_CURRENT_SUBSCRIPTIONS,
                registrar.renewSubscriptions(remote.callback()).getCode());
        assertEquals(SubscriptionCode.SUCCESS, registrar.renewSubscriptions(local.callback()).getCode());
        registrar.registerActivity(me, activity("c"));
        CoreTestSupport.await(() -> local.got("added c"));
        // Checked once the local subscriber has heard c.
        assertFalse(remote.got("added c"));

        // Renamed, the device renews with a changed publisher: the renewed subscription is kept.
        CoreTestSupport.context().sendBroadcast(new Intent("com.amazon.dcp.sso.action.AmazonAccountPropertyService.property.changed")
                .putExtra("com.amazon.dcp.sso.property.devicename", "Kitchen TV")
                .putExtra("new.account.property.changed", "amzn1.account.A"));
        CoreTestSupport.await(() -> "Kitchen TV".equals(WhisperLinkUtil.getLocalDevice(false).getFriendlyName()));
        // Renewing twice after the rename succeeds both times, so the first renewal kept the
        // subscription.
        assertEquals(SubscriptionCode.SUCCESS, registrar.renewSubscriptions(local.callback()).getCode());
        assertEquals(SubscriptionCode.SUCCESS, registrar.renewSubscriptions(local.callback()).getCode());
    }
}
