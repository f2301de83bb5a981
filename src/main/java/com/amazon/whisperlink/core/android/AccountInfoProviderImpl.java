/*
 * Decides whether a peer is on the same account by rebuilding a token from the local account
 * identifier, the caller's salt and shared secret, and the timestamp, then comparing it with the
 * peer's string. The identifier is read fresh from the AccountProvider on every call, so a change
 * of signed-in account shows up at once. The household checks and household token generation reuse
 * the account versions, so both kinds of token are identical. With no local identifier, comparison
 * yields false and generation yields null.
 */
package com.amazon.whisperlink.core.android;

import android.content.Context;

import com.amazon.whisperlink.android.util.DeviceUtil;
import com.amazon.whisperlink.platform.AccountInfoProvider;
import com.amazon.whisperlink.transport.EncryptionException;
import com.amazon.whisperlink.util.EncryptionUtil;

public class AccountInfoProviderImpl implements AccountInfoProvider {
    private static final String TAG = "AccountInfoProviderImpl";

    private final Context ctx;
    /**
     * Queried on every call and never cached, so it must be able to answer at any time, including
     * on the first call.
     */
    private final AccountProvider accountProvider;

    /**
     * Supplies the identifier of the local account.
     */
    public interface AccountProvider {
        String getAccountIdentifier();
    }

    public AccountInfoProviderImpl(Context ctx, AccountProvider accountProvider) {
        this.ctx = ctx;
        this.accountProvider = accountProvider;
    }

    @Override
    public boolean sameAccount(
            final String encryptedAccountInfo,
            final String salt,
            final String sharedSecret,
            final long timeGenerated)
            throws EncryptionException {

        // Starts as false, so a missing local identifier or a null incoming token both count as a
        // mismatch rather than an error.
        boolean sameAccount = false;
        final String localAccountIdentifier = accountProvider.getAccountIdentifier();

        if (localAccountIdentifier != null) {
            // Takes the same inputs in the same order as generateEncryptedAccountInfo, so a token
            // that method built on a device with the same identifier, salt, secret and time
            // matches here.
            final String accountEncryptedString = EncryptionUtil.hmacEncrypt(
                    new String[] {salt, sharedSecret}, timeGenerated, localAccountIdentifier
                            .getBytes());

            if (encryptedAccountInfo != null) {
                // Exact string equality, so any difference in case or padding of the incoming
                // token is a mismatch.
                sameAccount = encryptedAccountInfo.equals(accountEncryptedString);
            }
        }

        return sameAccount;
    }

    @Override
    public boolean sameHousehold(
            final String encryptedHouseholdInfo,
            final String salt,
            final String sharedSecret,
            final long timeGenerated)
            throws EncryptionException {
        // Household membership is tested with the account token itself, so two devices count as
        // one household only when their account identifiers match.
        return sameAccount(encryptedHouseholdInfo, salt, sharedSecret, timeGenerated);
    }

    @Override
    public String generateEncryptedAccountInfo(
            final String salt,
            final String sharedSecret,
            final long timeGenerated)
            throws EncryptionException {

        final String localAccountIdentifier = accountProvider.getAccountIdentifier();
        if (localAccountIdentifier == null) {
            // No signed-in identifier means no token can be built, and callers get null instead of
            // an exception.
            return null;
        }

        return EncryptionUtil
                .hmacEncrypt(new String[] {salt, sharedSecret}, timeGenerated, localAccountIdentifier.getBytes());
    }

    @Override
    public String generateEncryptedHouseholdInfo(
            final String salt,
            final String sharedSecret,
            final long timeGenerated)
            throws EncryptionException {
        // Gives the same string as the account token for the same inputs, which keeps it
        // consistent with sameHousehold.
        return generateEncryptedAccountInfo(salt, sharedSecret, timeGenerated);
    }

    @Override
    public String getAccountHint() {
        final String localAccountIdentifier = accountProvider.getAccountIdentifier();
        // The identifier is passed on even when it is null, and DeviceUtil.getAccountHint decides
        // what hint that gives.
        return DeviceUtil.getAccountHint(localAccountIdentifier);
    }
}
