/*
 * Turns account broadcast intents into calls on a WhisperLinkDeviceInfoProvider. A removed account
 * triggers a device-info refresh. For an added or changed account, the account name and id are
 * read from intent extras and passed on for validation. Three private helpers match the action
 * against fixed action strings, and any other action is ignored.
 */
package com.amazon.whisperlink.core.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.whisperlink.util.StringUtil;

public class RegistrationEventHandler extends BroadcastReceiver {
    private static final String TAG = "RegistrationEventHandler";
    /**
     * Set once in the constructor and used for every refresh and validate call.
     */
    private final WhisperLinkDeviceInfoProvider mDeviceInfoProvider;

    public RegistrationEventHandler(WhisperLinkDeviceInfoProvider deviceInfoProvider) {
        mDeviceInfoProvider = deviceInfoProvider;
        Log.d(TAG, "Creating new event handler");
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();

            Log.d(TAG, "intent action=" + action);

            // A null or empty action does nothing, and so does any action that none of the three
            // helpers match.
            if (!StringUtil.isEmpty(action)) {
                if (isAccountRemoved(action)) {
                    mDeviceInfoProvider.refreshDeviceInfo();
                } else {
                    boolean accountAdded = isAccountAdded(action);
                    boolean accountChanged = isAccountChanged(action);
                    if (accountAdded || accountChanged) {
                        String accountName = null;
                        String directedId = null;

                        String accountkey = null;
                        String idKey = null;

                        // Added and changed accounts carry their name and id under different extra
                        // keys, so the key pair is chosen per action. For example, an added
                        // account reads authAccount and the acctId property.
                        if (accountAdded) {
                             accountkey = "authAccount";
                             idKey = "com.amazon.dcp.sso.property.account.acctId";
                        } else if (accountChanged) {
                            accountkey = "com.amazon.dcp.sso.property.devicename";  //Key for New Device Name
                            idKey = "new.account.property.changed";
                        }
                        accountName = intent.getStringExtra(accountkey);
                        directedId = intent.getStringExtra(idKey);

                        // When both extras are missing, an added account is validated with nulls,
                        // while a changed account forces a full refresh instead.
                        if (StringUtil.isEmpty(accountName) && StringUtil.isEmpty(directedId)) {
                            if (accountAdded) {
                                mDeviceInfoProvider.validateDeviceInfo(null, null);
                            } else if (accountChanged) {
                                mDeviceInfoProvider.refreshDeviceInfo();
                            }
                        } else if(!StringUtil.isEmpty(accountName) && !StringUtil.isEmpty(directedId)) {
                            // The name and id are passed on only when both are non-empty.
                            mDeviceInfoProvider.validateDeviceInfo(accountName, directedId);
                        } else {
                            // When exactly one extra is present, it counts as incomplete and is
                            // validated with nulls.
                            mDeviceInfoProvider.validateDeviceInfo(null, null);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including one thrown by the provider, is logged and swallowed, so
            // onReceive always returns normally.
            Log.e(TAG, "Exception handling onReceive event", e);
        }
    }

    private static boolean isAccountChanged(String action) {
        return "com.amazon.dcp.sso.action.AmazonAccountPropertyService.property.changed".equals(action);
    }

    private static boolean isAccountAdded(String action) {
        return "com.amazon.dcp.sso.action.account.added".equals(action);
    }

    private static boolean isAccountRemoved(String action) {
        return "com.amazon.dcp.sso.action.account.removed".equals(action);
    }
}
