/*
 * Checks that perf marks are logged to the core's trace logger only while perf logging is turned
 * on by broadcast, and that it starts off once the core has started.
 */
package com.amazon.whisperlink.core.android.log;

import static com.amazon.whisperlink.core.android.CoreTestSupport.context;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.amazon.whisperlink.core.android.CoreTestSupport;
import com.amazon.whisperlink.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PerfLogStateReceiverTest {

    /**
     * Whether a perf mark reached the trace logger of the core's log handler.
     */
    private static boolean perfMarkTraced() {
        // Cleared first so only logs from this mark are searched; a match is any WhisperPlay line
        // starting with "trace l ".
        ShadowLog.clear();
        Log.perf("Test", "ExchangeServices", "mark", Log.LogHandler.PerfIndicator.START);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WhisperPlay")) {
            if (item.msg.startsWith("trace l ")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void perfLogsGoToTheCoresTraceLoggerWhileTurnedOn() throws Exception {
        CoreTestSupport.startCore();
        assertFalse(perfMarkTraced());

        context().sendBroadcast(new Intent(AmazonLogHandler.TURN_ON_PERF_LOGS_INTENT));
        // Runs the main looper so the receiver has handled the broadcast before the check.
        ShadowLooper.idleMainLooper();
        assertTrue(perfMarkTraced());

        context().sendBroadcast(new Intent(AmazonLogHandler.TURN_OFF_PERF_LOGS_INTENT));
        ShadowLooper.idleMainLooper();
        assertFalse(perfMarkTraced());
    }
}
