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

    AccountManagerLogic$5(AccountManagerLogic accountManagerLogic, String string2, Bundle bundle, String string3, String string4, String string5) {
        this.this$0 = accountManagerLogic;
        this.val$cookieDomain = string2;
        this.val$userData = bundle;
        this.val$directedId = string3;
        this.val$deviceEmail = string4;
        this.val$deviceType = string5;
    }

    @Override
    public void run() {
        // Non-auth cookies for the domain are cleared only when some are stored; a null domain
        // skips this step.
        if (this.val$cookieDomain != null && !TextUtils.isEmpty(this.this$0.mCookieDataStore.getNonAuthCookies(this.val$cookieDomain))) {
            this.this$0.mCookieDataStore.setNonAuthCookies(this.val$cookieDomain, null);
        }
        // The device name may be absent; the notification is then sent with null.
        String string2 = this.val$userData.getString("com.amazon.dcp.sso.property.devicename");
        UserProperties.sendDeviceNameChangedNotification(this.this$0.mContext, this.val$directedId, string2);
        // Secondary accounts get the device-name notification but not access$1000.
        if (!this.this$0.mAmazonAccountManager.isSecondaryAmazonAccount(this.val$directedId)) {
            AccountManagerLogic.access$1000(this.this$0, this.val$deviceEmail, this.val$directedId, this.val$deviceType);
        }
    }
}
