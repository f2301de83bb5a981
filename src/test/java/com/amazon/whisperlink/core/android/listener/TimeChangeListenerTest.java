/*
 * Checks that an ACTION_TIME_CHANGED broadcast reaches the time change listeners registered on the
 * running platform.
 */
package com.amazon.whisperlink.core.android.listener;

import static com.amazon.whisperlink.core.android.CoreTestSupport.await;
import static com.amazon.whisperlink.core.android.CoreTestSupport.context;

import android.content.Intent;

import com.amazon.whisperlink.core.android.CoreTestSupport;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.platform.listener.TimeChangeEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TimeChangeListenerTest {

    @Test
    public void aClockChangeReachesThePlatformsTimeChangeListeners() throws Exception {
        CoreTestSupport.startCore();
        final AtomicInteger timeChanges = new AtomicInteger();
        // The cast picks the listener type for the method reference; each notification increments
        // the counter.
        PlatformManager.getPlatform().registerListener((TimeChangeEventListener) timeChanges::incrementAndGet);

        context().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        // Waits for exactly one notification from the single broadcast.
        await(() -> timeChanges.get() == 1);
    }
}
