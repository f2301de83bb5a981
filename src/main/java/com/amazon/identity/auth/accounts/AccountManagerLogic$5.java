/*
 * Runs as a task that uses the captured account values. It clears the non-auth cookies for the
 * cookie domain when any are stored and announces the device name taken from the user data bundle.
 * For an account that is not secondary, it also passes the device email, directed id and device
 * type to AccountManagerLogic.access$1000.
 */
package com.amazon.identity.auth.accounts;

import android.os.Bundle;
import android.text.TextUtils;

import com.amazon.identity.auth.attributes.UserProperties;

class AccountManagerLogic$5
implements Runnable {
    final AccountManagerLogic this$0;
    final String val$cookieDomain;
    final Bundle val$userData;
    final String val$directedId;
    final String val$deviceEmail;
    final String val$deviceType;

    AccountManagerLogic$5(AccountManagerLogic accountManagerLogic, String cookieDomain, Bundle bundle, String directedId, String deviceEmail, String deviceType) {
        this.this$0 = accountManagerLogic;
        this.val$cookieDomain = cookieDomain;
        this.val$userData = bundle;
        this.val$directedId = directedId;
        this.val$deviceEmail = deviceEmail;
        this.val$deviceType = deviceType;
    }

    @Override
    public void run() {
        // Cookies are reset only when a domain was given and a non-empty value is stored; a null
        // domain skips the lookup entirely.
        if (this.val$cookieDomain != null && !TextUtils.isEmpty(this.this$0.mCookieDataStore.getNonAuthCookies(this.val$cookieDomain))) {
            this.this$0.mCookieDataStore.setNonAuthCookies(this.val$cookieDomain, null);
        }
        // A bundle lacking the device-name key gives null here, and that null is still passed to
        // the notification.
        String deviceName = this.val$userData.getString("com.amazon.dcp.sso.property.devicename");
        UserProperties.sendDeviceNameChangedNotification(this.this$0.mContext, this.val$directedId, deviceName);
        if (!this.this$0.mAmazonAccountManager.isSecondaryAmazonAccount(this.val$directedId)) {
            AccountManagerLogic.access$1000(this.this$0, this.val$deviceEmail, this.val$directedId, this.val$deviceType);
        }
    }
}
