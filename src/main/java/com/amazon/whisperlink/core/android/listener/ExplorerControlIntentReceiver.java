/*
 * Handles broadcasts that stop or start explorers by id. Each intent's extras carry a string array
 * of explorer ids, which goes as a list to the core platform registrar's stopExplorers or
 * startExplorers. The outcome is reported through the broadcast result code: OK when no exception
 * is thrown, CANCELED otherwise.
 */
package com.amazon.whisperlink.core.android.listener;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.util.Log;

import java.util.Arrays;
import java.util.List;

public class ExplorerControlIntentReceiver extends BroadcastReceiver {
    private static final String TAG = "CoreControlIntentReceiver";

    public static final String CONTROL_INTENT_DISABLE_EXPLORERS = "com.amazon.whisperplay.intent.action.STOP_WHISPERPLAY_EXPLORERS";
    public static final String CONTROL_INTENT_ENABLE_EXPLORERS = "com.amazon.whisperplay.intent.action.START_WHISPERPLAY_EXPLORERS";
    public static final String CONTROL_INTENT_EXTRA_EXPLORER_LIST = "com.amazon.whisperplay.intent.extra.explorer_list";
    public static final String CONTROL_INTENT_PERMISSION = "com.amazon.whisperlink.permission.CONTROL_EXPLORERS";

    public IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CONTROL_INTENT_DISABLE_EXPLORERS);
        intentFilter.addAction(CONTROL_INTENT_ENABLE_EXPLORERS);
        return intentFilter;
    }

    /**
     * Gives callers the permission string that goes with the filter from getIntentFilter.
     */
    public String getRequiredPermissions() {
        return CONTROL_INTENT_PERMISSION;
    }

    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        Log.debug(TAG, "Received Intent:" + action);
        try {
            if (CONTROL_INTENT_DISABLE_EXPLORERS.equals(action)) {
                // With no extras, or no array under the list key, getExtras() or Arrays.asList
                // throws a NullPointerException, so the catch below sets RESULT_CANCELED.
                String[] extraExplorerIds = intent.getExtras().getStringArray(CONTROL_INTENT_EXTRA_EXPLORER_LIST);
                List<String> explorerIds = Arrays.asList(extraExplorerIds);
                PlatformCoreManager.getPlatform().getRegistrar().stopExplorers(explorerIds, false);
            } else if (CONTROL_INTENT_ENABLE_EXPLORERS.equals(action)) {
                String[] extraExplorerIds = intent.getExtras().getStringArray(CONTROL_INTENT_EXTRA_EXPLORER_LIST);
                List<String> explorerIds = Arrays.asList(extraExplorerIds);
                PlatformCoreManager.getPlatform().getRegistrar().startExplorers(explorerIds);
            }
            // Also reached for an action that matches neither constant, which nothing handles, so
            // it still reports RESULT_OK.
            setResultCode(Activity.RESULT_OK);
        } catch (Exception x) {
            // Any failure from the registrar is logged here, and the exception does not leave
            // onReceive.
            Log.error(TAG, "Exception processing core control intent.", x);
            setResultCode(Activity.RESULT_CANCELED);
        }
        Log.debug(TAG, "Processed Intent:" + action);
    }
}
