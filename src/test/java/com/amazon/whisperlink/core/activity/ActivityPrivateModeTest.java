/*
 * Switches activity discoverability off and on through the settings content provider. Two
 * ActivityRecorder subscribers watch the effect, one local and one presented as another device
 * over inet, while registrar and provider clients reach the core over its inet channel. In private
 * mode the remote subscriber hears a removed, and activity b registered meanwhile does not reach
 * it. The local subscriber still hears b and finds both activities, and the other device's access
 * change is refused. Leaving private mode re-adds both activities for the remote subscriber. Last,
 * b is made private by a caller that names no device, and after private mode returns that caller
 * can no longer change b.
 */
package com.amazon.whisperlink.core.activity;

import static com.amazon.whisperlink.core.activity.ActivityRecorder.activity;
import static com.amazon.whisperlink.core.activity.ActivityRecorder.key;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import com.amazon.whisperlink.android.util.WhisperLinkSettingsManager;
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
import java.util.HashSet;

/**
 * The user makes this device's activities private through the settings provider: other devices
 * no longer see them nor may change them, this device still does.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityPrivateModeTest {

    /**
     * The core picks up the new value asynchronously, so callers await ActivityStore's
     * private-mode flag, or a resulting event, before relying on it.
     */
    private static void setDiscoverable(boolean discoverable) {
        ContentValues values = new ContentValues();
        values.put("activity_discoverable", discoverable);
        CoreTestSupport.context().getContentResolver().update(WhisperLinkSettingsManager.SETTINGS_URI, values,
                null, null);
    }

    @Test
    public void privateModeHidesActivitiesFromOtherDevices() throws Exception {
        CoreTestSupport.startCore();
        // false keeps the recorder's own device; true presents it as another device reached over
        // inet.
        final ActivityRecorder local = ActivityRecorder.serve(false);
        final ActivityRecorder remote = ActivityRecorder.serve(true);
        ActivityRegistrar.Iface registrar = new Connection<ActivityRegistrar.Iface, ActivityRegistrar.Client>(
                CoreTestSupport.coreViaInet(), ActivityRegistrarUtil.getInstance().getActivityRegistrarServiceDescription(),
                new ActivityRegistrar.Client.Factory()).connect();
        ActivityProvider.Iface provider = new Connection<ActivityProvider.Iface, ActivityProvider.Client>(
                CoreTestSupport.coreViaInet(), ActivityProviderService.getActivityProviderServiceDescription(),
                new ActivityProvider.Client.Factory()).connect();
        Device me = WhisperLinkUtil.getLocalDevice(false);
        assertEquals(SubscriptionCode.SUCCESS, registrar.subscribeToChanges(local.callback()).getCode());
        assertEquals(SubscriptionCode.SUCCESS, registrar.subscribeToChanges(remote.callback()).getCode());
        registrar.registerActivity(me, activity("a"));
        // The remote subscriber must have seen a before private mode starts, so that its "removed
        // a" is ordered after "added a".
        CoreTestSupport.await(() -> remote.got("added a"));

        setDiscoverable(false);
        // Both must hold before b is registered: otherwise b could be announced to the remote
        // subscriber while still discoverable.
        CoreTestSupport.await(() -> remote.got("removed a") && ActivityStore.getSingletonInstance().isInPrivateMode());
        registrar.registerActivity(me, activity("b"));
        registrar.searchActivities(local.callback());
        // In private mode this device's subscriber still hears b added, and its search finds a and
        // b.
        CoreTestSupport.await(() -> local.got("added b") && local.got("found a") && local.got("found b"));
        // remote.callback().getDevice() names the other device, so the provider treats this as
        // that device's request and refuses it.
        assertEquals(AccessLevelChangeCode.FAILURE_NO_PERMISSION_TO_MODIFY, provider.changeActivityAccessLevel(
                remote.callback().getDevice(), key("a"), ActivityAccessLevel.PRIVATE));

        setDiscoverable(true);
        // Exactly four events: added a, removed a, then a and b re-added when private mode ends,
        // in either order, hence the set comparison of the last two.
        CoreTestSupport.await(() -> remote.events.size() == 4);
        assertEquals(Arrays.asList("added a", "removed a"), remote.events.subList(0, 2));
        assertEquals(new HashSet<String>(Arrays.asList("added a", "added b")),
                new HashSet<String>(remote.events.subList(2, 4)));

        // A caller that names no device makes b private, then may not change it in private mode.
        assertEquals(AccessLevelChangeCode.SUCCESS, provider.changeActivityAccessLevel(null, key("b"), ActivityAccessLevel.PRIVATE));
        // b is now private; private mode is switched back on and awaited before the denial is
        // checked.
        setDiscoverable(false);
        CoreTestSupport.await(() -> ActivityStore.getSingletonInstance().isInPrivateMode());
        assertEquals(AccessLevelChangeCode.FAILURE_NO_PERMISSION_TO_MODIFY,
                provider.changeActivityAccessLevel(null, key("b"), ActivityAccessLevel.PUBLIC));
    }
}
