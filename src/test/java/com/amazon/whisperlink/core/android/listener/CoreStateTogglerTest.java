/*
 * Checks that screen-off and screen-on broadcasts stop and restart the core's explorers, using a
 * RecordingExplorer whose call list shows each transition in order.
 */
package com.amazon.whisperlink.core.android.listener;

import static com.amazon.whisperlink.core.android.CoreTestSupport.await;
import static com.amazon.whisperlink.core.android.CoreTestSupport.context;

import android.content.Intent;

import com.amazon.whisperlink.core.android.RecordingExplorer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CoreStateTogglerTest {

    @Test
    public void screenOffPutsTheCoreToSleepAndScreenOnWakesIt() throws Exception {
        // Each wait compares the whole call list, so a missing or extra call fails it.
        RecordingExplorer explorer = RecordingExplorer.startCoreWithIt();
        await(() -> explorer.calls.equals(Arrays.asList("start")));

        context().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        await(() -> explorer.calls.equals(Arrays.asList("start", "stop")));

        context().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        await(() -> explorer.calls.equals(Arrays.asList("start", "stop", "start")));
    }
}
