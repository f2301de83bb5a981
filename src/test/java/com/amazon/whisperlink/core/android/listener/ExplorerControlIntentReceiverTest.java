/*
 * Checks the broadcast receiver that enables and disables listed explorers: it must ignore a
 * sender lacking the permission, stop the listed explorer, answer RESULT_CANCELED to a request
 * with no list, and start the explorer again.
 */
package com.amazon.whisperlink.core.android.listener;

import static com.amazon.whisperlink.core.android.CoreTestSupport.await;
import static com.amazon.whisperlink.core.android.CoreTestSupport.context;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.amazon.whisperlink.core.android.RecordingExplorer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ExplorerControlIntentReceiverTest {

    /**
     * Builds an intent of the action with the explorer ids as its string-array extra.
     */
    private static Intent control(String action, String... explorerIds) {
        return new Intent(action).putExtra(ExplorerControlIntentReceiver.CONTROL_INTENT_EXTRA_EXPLORER_LIST, explorerIds);
    }

    @Test
    public void stopsAndStartsTheListedExplorersForASenderHoldingControlExplorers() throws Exception {
        RecordingExplorer explorer = RecordingExplorer.startCoreWithIt();
        await(() -> explorer.calls.equals(Arrays.asList("start")));

        // A sender without CONTROL_EXPLORERS is not heard.
        PackageInfo sender = shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName());
        // The app itself is the sender, so emptying its requested permissions for one broadcast
        // makes it a sender without CONTROL_EXPLORERS; they are put back before the next
        // broadcast.
        String[] held = sender.requestedPermissions;
        sender.requestedPermissions = new String[0];
        context().sendBroadcast(control(ExplorerControlIntentReceiver.CONTROL_INTENT_DISABLE_EXPLORERS, RecordingExplorer.ID));
        sender.requestedPermissions = held;

        context().sendBroadcast(control(ExplorerControlIntentReceiver.CONTROL_INTENT_DISABLE_EXPLORERS, RecordingExplorer.ID));
        // A single "stop all" after two disable broadcasts shows that the first was ignored.
        await(() -> explorer.calls.equals(Arrays.asList("start", "stop all")));

        // Without a list the sender is answered RESULT_CANCELED.
        final AtomicInteger result = new AtomicInteger(Integer.MIN_VALUE);
        context().sendOrderedBroadcast(new Intent(ExplorerControlIntentReceiver.CONTROL_INTENT_ENABLE_EXPLORERS), null,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context ctx, Intent intent) {
                        result.set(getResultCode());
                    }
                }, null, Activity.RESULT_FIRST_USER, null, null);
        await(() -> result.get() == Activity.RESULT_CANCELED);

        // The ids include "tclocal" too; only the recording explorer's calls are checked.
        context().sendBroadcast(control(ExplorerControlIntentReceiver.CONTROL_INTENT_ENABLE_EXPLORERS, "tclocal", RecordingExplorer.ID));
        await(() -> explorer.calls.equals(Arrays.asList("start", "stop all", "start")));
    }
}
