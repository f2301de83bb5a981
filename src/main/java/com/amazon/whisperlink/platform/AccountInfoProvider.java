package com.amazon.whisperlink.platform;

import com.amazon.whisperlink.transport.EncryptionException;

/**
 * Proofs of the local account and household, bound to both ends' keys and a nonce, and checks
 * of a peer's proofs.
 */
public interface AccountInfoProvider {

    boolean sameAccount(String encryptedAccountInfo, String salt, String sharedSecret, long timeGenerated)
            throws EncryptionException;

    boolean sameHousehold(String encryptedHouseholdInfo, String salt, String sharedSecret, long timeGenerated)
            throws EncryptionException;

    String generateEncryptedAccountInfo(String salt, String sharedSecret, long timeGenerated)
            throws EncryptionException;

    String generateEncryptedHouseholdInfo(String salt, String sharedSecret, long timeGenerated)
            throws EncryptionException;

    String getAccountHint();
}
