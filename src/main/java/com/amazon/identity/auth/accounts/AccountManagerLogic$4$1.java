/*
 * Carries the account type, name and extras from a registration success onto a background thread.
 * There it hands them to AccountManagerLogic.access$600, together with the enclosing listener's
 * registration type, data and callback.
 */
package com.amazon.identity.auth.accounts;

import android.os.Bundle;

class AccountManagerLogic$4$1
implements Runnable {
    final AccountManagerLogic$4 this$0;
    final String val$accountType;
    final String val$accountName;
    final Bundle val$extras;

    AccountManagerLogic$4$1(AccountManagerLogic$4 listener, String accountType, String accountName, Bundle bundle) {
        this.this$0 = listener;
        this.val$accountType = accountType;
        this.val$accountName = accountName;
        this.val$extras = bundle;
    }

    @Override
    public void run() {
        // Everything except the three captured values is read from the enclosing listener when
        // run() executes.
        AccountManagerLogic.access$600(this.this$0.this$0, this.this$0.regType, this.this$0.regData, this.this$0.metricifiedCallback, this.val$accountType, this.val$accountName, this.val$extras);
    }
}
