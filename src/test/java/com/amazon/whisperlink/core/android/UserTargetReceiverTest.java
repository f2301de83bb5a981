/*
 * Broadcasts explicit intents to UserTargetReceiver and checks what it starts in the test app's
 * package. With neither extra it starts the package's launcher activity. With "action" it starts
 * the activity of that class, flagged FLAG_ACTIVITY_NEW_TASK. With "service" it starts that
 * service. The send helper delivers each broadcast and drains the main looper before the
 * assertions read the shadow's queue of started components.
 */
package com.amazon.whisperlink.core.android;

import static com.amazon.whisperlink.core.android.CoreTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UserTargetReceiverTest {

    private static void send(String action, String service) {
        Intent intent = new Intent().setClass(context(), UserTargetReceiver.class)
                .putExtra("targetPackage", CoreTestSupport.TEST_APP).putExtra("action", action).putExtra("service", service);
        context().sendBroadcast(intent);
        // The broadcast is only queued by sendBroadcast; idling the main looper runs the receiver,
        // without which getNextStartedActivity and getNextStartedService would return null.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void launchesThePackageActivityOrServiceNamedInTheExtras() {
        ShadowApplication app = shadowOf((Application) context());
        ComponentName main = new ComponentName(CoreTestSupport.TEST_APP, "com.example.app.Main");
        // Registering Main with a MAIN/LAUNCHER filter lets the package manager resolve the
        // package's launch activity, which is what the no-extras broadcast must start.
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(main, launcher);

        send(null, null);
        assertEquals(main, app.getNextStartedActivity().getComponent());

        send("com.example.app.Settings", null);
        Intent activity = app.getNextStartedActivity();
        assertEquals(new ComponentName(CoreTestSupport.TEST_APP, "com.example.app.Settings"), activity.getComponent());
        // Masking with the flag checks that the flag is set, whatever other flags the receiver
        // adds.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, activity.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        send(null, "com.example.app.Player");
        assertEquals(new ComponentName(CoreTestSupport.TEST_APP, "com.example.app.Player"),
                app.getNextStartedService().getComponent());
    }
}
