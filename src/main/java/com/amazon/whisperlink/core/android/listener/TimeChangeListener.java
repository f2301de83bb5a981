/*
 * Broadcast receiver that reacts to the system clock being set by logging the intent action and
 * calling the current platform's onTimeChange hook.
 */
package com.amazon.whisperlink.core.android.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.util.Log;

/**
 * Listener that listens for system time changes
 */
public class TimeChangeListener extends BroadcastReceiver {
    private static final String TAG = "TimeChangeListener";

    public TimeChangeListener() {
    }

    /**
     * Callers register this receiver with this filter, which holds only ACTION_TIME_CHANGED.
     */
    public IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        return intentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is logged but not checked, so every delivered intent triggers onTimeChange.
        final String action = intent.getAction();
        Log.info(TAG, "onReceive Intent : " + action);
        PlatformManager.getPlatform().onTimeChange();
    }
}
