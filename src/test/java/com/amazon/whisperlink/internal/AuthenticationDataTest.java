/*
 * Walks one full authorization with a peer signed in to the same account. authorize returns proofs
 * and a fingerprint of a new shared secret, and the core records the peer's level. Both a token
 * the core issues for the vault and tokens from the peer are HMACs of that secret. A token already
 * checked cannot be used again, and revoking removes the record.
 */
package com.amazon.whisperlink.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.whisperlink.core.android.CoreTestSupport;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.service.AuthResultCode;
import com.amazon.whisperlink.service.AuthToken;
import com.amazon.whisperlink.service.ReturnAuthParameters;
import com.amazon.whisperlink.util.EncryptionUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationDataTest {

    @Test
    public void authorizesADeviceOfTheAccountThenIssuesChecksAndRevokesTokens() throws Exception {
        AuthPeer.signInAndInstallVault("alice");
        CoreTestSupport.startCore();
        AuthenticationData authData = PlatformCoreManager.getPlatform().getAuthData();
        String core = WhisperLinkUtil.getLocalDeviceUUID();
        AuthPeer phone = new AuthPeer("phone", "alice");

        ReturnAuthParameters ret = authData.authorize(phone.request(), phone.device, 0, phone.channel());
        // The core proves the account back and signs the secret it shares with the phone.
        assertTrue(phone.accounts.sameAccount(ret.levels.get("1337"), phone.key, AuthPeer.CORE_KEY, ret.cnonce));
        assertTrue(phone.accounts.sameHousehold(ret.levels.get("1000"), phone.key, AuthPeer.CORE_KEY, ret.cnonce));
        // The fingerprint is the HMAC of the secret over the phone's id then the core's id with
        // cnonce; the token the core issues below reverses that order.
        assertEquals(EncryptionUtil.hmacEncrypt(new String[] { "phone", core }, ret.cnonce, ret.secret.getBytes("UTF-8")),
                ret.fingerprint);
        assertEquals(Integer.valueOf(1337), authData.getCurrentLevels().get("phone"));

        AuthToken issued = authData.getTokenForDevice(
                PlatformCoreManager.getPlatform().getRegistrar().getServiceDescription(AuthPeer.VAULT), phone.device,
                false, null);
        assertEquals(EncryptionUtil.hmacEncrypt(new String[] { core, "phone" }, issued.nonce,
                ret.secret.getBytes("UTF-8")), issued.hashedSecret);

        AuthToken token = phone.token(ret.secret);
        assertEquals(AuthResultCode.SUCCESS, authData.checkToken(token, AuthPeer.VAULT, "phone", 0).getCode());
        // A fresh token with its own nonce succeeds again and reports level 1337, the level
        // recorded for the phone.
        assertEquals(1337, authData.checkToken(phone.token(ret.secret), AuthPeer.VAULT, "phone", 0).getLevel());
        // The same token again is a replay.
        assertEquals(AuthResultCode.INVALID_NONCE, authData.checkToken(token, AuthPeer.VAULT, "phone", 0).getCode());

        // revokeToken returns true because a record existed and removes it, so any later token
        // finds no record.
        assertTrue(authData.revokeToken("phone"));
        assertEquals(AuthResultCode.NO_AUTHORIZATION_RECORD,
                authData.checkToken(phone.token(ret.secret), AuthPeer.VAULT, "phone", 0).getCode());
    }
}
