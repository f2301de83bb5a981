/*
 * Wraps a registration callback so that each outcome is recorded in SSO metrics before it reaches
 * the wrapped callback. On success, it checks the result bundle for an account id. If one is
 * present, it broadcasts an account-added notification and counts a success; if not, it counts a
 * failure. Either way it then stops the timer and forwards onSuccess. On error, it first calls
 * SSOMetrics.checkConnectivity with the timer, and only when that returns false does it read error
 * codes, record failures and stop the timer here.
 */
package com.amazon.identity.auth.accounts;

import android.os.Bundle;

import com.amazon.identity.auth.device.api.Callback;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.RegistrationType;
import com.amazon.identity.auth.device.metrics.SSOMetrics;
import com.amazon.identity.platform.metric.PlatformMetricsTimer;

class AccountManagerLogic$3
implements Callback {
    final AccountManagerLogic this$0;
    final RegistrationType regType;
    final PlatformMetricsTimer timer;
    final Callback callback;

    AccountManagerLogic$3(AccountManagerLogic accountManagerLogic, RegistrationType registrationType, PlatformMetricsTimer platformMetricsTimer, Callback callback) {
        this.this$0 = accountManagerLogic;
        this.regType = registrationType;
        this.timer = platformMetricsTimer;
        this.callback = callback;
    }

    @Override
    public void onSuccess(Bundle bundle) {
        // A success bundle without the account id is still passed to onSuccess below, but it is
        // counted as a registration failure.
        if (bundle.containsKey("com.amazon.dcp.sso.property.account.acctId")) {
            String accountId = bundle.getString("com.amazon.dcp.sso.property.account.acctId");
            AccountStateBroadcasts.sendAsynchronousAccountAddedNotification(this.this$0.mContext, this.this$0.mMultipleAccountLogic, this.this$0.mMultipleAccountPlugin, accountId, null);
            SSOMetrics.registrationSuccess(this.regType);
        } else {
            this.reportRegFailure(bundle);
        }
        this.timer.stop();
        this.callback.onSuccess(bundle);
    }

    @Override
    public void onError(Bundle bundle) {
        // When this returns true, only the NetworkNotAvailable failure is recorded and the timer
        // is left to checkConnectivity, which already received it.
        if (SSOMetrics.checkConnectivity(this.this$0.mContext, this.timer)) {
            SSOMetrics.registrationFailure(this.regType, "NetworkNotAvailable");
        } else {
            // Checking the key first keeps a missing errorCode as null, because getInt alone would
            // return 0.
            Integer errorCode = bundle.containsKey("errorCode") ? Integer.valueOf(bundle.getInt("errorCode")) : null;
            if (errorCode != null) {
                SSOMetrics.AccountManagerFailure accountManagerFailure = SSOMetrics.AccountManagerFailure.getFromAccountManagerErrorCode(errorCode);
                SSOMetrics.registrationFailure(this.regType, accountManagerFailure);
            }
            // When errorCode was present, this records a second failure metric beside the account
            // manager one.
            this.reportRegFailure(bundle);
            this.timer.stop();
        }
        this.callback.onError(bundle);
    }

    private void reportRegFailure(Bundle bundle) {
        // A bundle without the error key yields the value of UNRECOGNIZED, and UNRECOGNIZED is
        // also passed to fromValue as its fallback argument.
        int errorCode = bundle.getInt("com.amazon.dcp.sso.ErrorCode", MAPAccountManager.RegistrationError.UNRECOGNIZED.value());
        MAPAccountManager.RegistrationError registrationError = MAPAccountManager.RegistrationError.fromValue(errorCode, MAPAccountManager.RegistrationError.UNRECOGNIZED);
        SSOMetrics.registrationFailure(this.regType, registrationError);
    }
}
