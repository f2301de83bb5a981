/*
 * Broadcast receiver that switches global perf logging in the util Log class on or off when it
 * gets one of the two action strings declared on AmazonLogHandler.
 */
package com.amazon.whisperlink.core.android.log;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PerfLogStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The two checks are separate ifs; an action matching neither is ignored without logging.
        if (action.equals(AmazonLogHandler.TURN_ON_PERF_LOGS_INTENT)) {
            Log.i("PerfLogStateReceiver", "Received intent to turn on perf logs.");
            com.amazon.whisperlink.util.Log.turnOnPerfLogs();
        }

        if (action.equals(AmazonLogHandler.TURN_OFF_PERF_LOGS_INTENT)) {
            Log.i("PerfLogStateReceiver", "Received intent to turn off perf logs.");
            com.amazon.whisperlink.util.Log.turnOffPerfLogs();
        }
    }
}
