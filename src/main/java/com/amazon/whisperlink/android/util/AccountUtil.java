package com.amazon.whisperlink.android.util;

import android.content.Context;

import com.amazon.identity.auth.device.api.MAPAccountManager;

public class AccountUtil {

    /**
     * The signed-in account's id, or null when no account is signed in.
     */
    public static String getAmazonAccount(Context ctx) {
        return new MAPAccountManager(ctx).getAccount();
    }

    /**
     * The short hint of the signed-in account that devices compare, or null when none is signed in.
     */
    public static String getAccountHint(Context ctx) {
        return DeviceUtil.getAccountHint(getAmazonAccount(ctx));
    }
}
