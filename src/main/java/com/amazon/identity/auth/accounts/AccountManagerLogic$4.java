/*
 * Routes each AccountRegistrar outcome back into AccountManagerLogic. Success is queued to a
 * background thread through AccountManagerLogic$4$1, so success() returns without doing that work.
 * Failure goes to onRegistrationError and an existing account goes to AccountsCallbackHelpers;
 * both run on the calling thread with the metricified callback.
 */
package com.amazon.identity.auth.accounts;

import android.os.Bundle;

import com.amazon.identity.auth.device.api.Callback;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.RegistrationType;
import com.amazon.identity.auth.device.utils.ThreadUtils;

class AccountManagerLogic$4
implements AccountRegistrar.Listener {
    final AccountManagerLogic this$0;
    final RegistrationType regType;
    final Bundle regData;
    /**
     * This one callback is handed on by all three outcome paths, including the success path
     * through AccountManagerLogic$4$1.
     */
    final Callback metricifiedCallback;

    AccountManagerLogic$4(AccountManagerLogic accountManagerLogic, RegistrationType registrationType, Bundle bundle, Callback callback) {
        this.this$0 = accountManagerLogic;
        this.regType = registrationType;
        this.regData = bundle;
        this.metricifiedCallback = callback;
    }

    @Override
    public void success(String accountType, String accountName, Bundle extras) {
        ThreadUtils.submitToBackgroundThread(new AccountManagerLogic$4$1(this, accountType, accountName, extras));
    }

    @Override
    public void failure(MAPAccountManager.RegistrationError registrationError, Bundle bundle) {
        this.this$0.onRegistrationError(registrationError, this.metricifiedCallback, bundle);
    }

    @Override
    public void accountAlreadyExists(String string2) {
        AccountsCallbackHelpers.onAccountAlreadyExistsError(this.metricifiedCallback, string2);
    }
}
