/*
 * Supplies account information to the core. The parent class gets an account provider that looks
 * up the signed-in account through AccountUtil on every call. Every guest-access question is
 * handed to a GuestAccountInfoProviderImpl built from the same context, and the guest methods
 * return whatever that delegate returns.
 */
package com.amazon.whisperlink.android.internal;

import android.content.Context;

import com.amazon.whisperlink.android.util.AccountUtil;
import com.amazon.whisperlink.core.android.AccountInfoProviderImpl;
import com.amazon.whisperlink.core.android.feature.GuestAccountInfoProviderImpl;
import com.amazon.whisperlink.internal.feature.GuestAccountInfoProvider;
import com.amazon.whisperlink.service.Device;

/**
 * The platform's account information: the proofs of the signed-in account, and guest access.
 */
public class GenericAccountInfoProvider extends AccountInfoProviderImpl implements GuestAccountInfoProvider {
    private final GuestAccountInfoProvider guestAccountInfoProvider;

    public GenericAccountInfoProvider(final Context ctx) {
        // The anonymous provider keeps ctx and calls AccountUtil on each getAccountIdentifier, so
        // it reports the account signed in at that moment rather than one fixed at construction,
        // and null when none is.
        super(ctx, new AccountProvider() {
            @Override
            public String getAccountIdentifier() {
                return AccountUtil.getAmazonAccount(ctx);
            }
        });
        guestAccountInfoProvider = new GuestAccountInfoProviderImpl(ctx);
    }

    @Override
    public boolean connectedPrivately(String channel, Device otherDevice) {
        return guestAccountInfoProvider.connectedPrivately(channel, otherDevice);
    }

    @Override
    public boolean hasGuestPrivileges(Device device) {
        return guestAccountInfoProvider.hasGuestPrivileges(device);
    }

    @Override
    public void addNewRequest(Device device) {
        guestAccountInfoProvider.addNewRequest(device);
    }

    @Override
    public boolean listenForRequest(Device device, long timeout) {
        return guestAccountInfoProvider.listenForRequest(device, timeout);
    }
}
