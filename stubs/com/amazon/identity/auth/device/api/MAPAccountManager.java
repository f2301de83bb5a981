// Stand-in for the device's sign-in (MAP) SDK, which no registry serves: the signed-in account is
// the first account of the sign-in account type in Android's account store, if there is one.
package com.amazon.identity.auth.device.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class MAPAccountManager {
    /**
     * The account type under which the sign-in service keeps its account.
     */
    public static final String ACCOUNT_TYPE = "com.amazon.account";

    private final Context context;

    public MAPAccountManager(Context context) {
        this.context = context;
    }

    /**
     * Returns the directed id of the signed-in account, or null when none is signed in.
     */
    public String getAccount() {
        Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
        return accounts.length == 0 ? null : accounts[0].name;
    }
}
