/*
 * Checks what the core's AuthenticationData refuses once the device is signed in and the vault app
 * is installed. Proofs from another account yield no levels. A connection whose two ends share one
 * key throws AuthorizationException. A token hashed with the wrong secret is refused. AuthPeer
 * builds each peer's request, channel and token. Checks without any token then turn on the service
 * and the protocol version requested.
 */
package com.amazon.whisperlink.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.whisperlink.core.android.CoreTestSupport;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.service.AuthResultCode;
import com.amazon.whisperlink.service.ReturnAuthParameters;
import com.amazon.whisperlink.transport.AuthorizationException;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationDataRulesTest {

    @Test
    public void grantsNothingWithoutValidProofsAndRefusesBadTokens() throws Exception {
        // Sign-in and app install come before startCore, so the core starts with the account and
        // the account-level service already in place.
        AuthPeer.signInAndInstallVault("alice");
        CoreTestSupport.startCore();
        AuthenticationData authData = PlatformCoreManager.getPlatform().getAuthData();
        AuthPeer phone = new AuthPeer("phone", "alice");
        AuthPeer stranger = new AuthPeer("stranger", "mallory");

        // Another account's proofs give no level, so its tokens open no account service.
        ReturnAuthParameters none = authData.authorize(stranger.request(), stranger.device, 0, stranger.channel());
        // An empty level map still returns a secret, and a token made with it is refused for the
        // vault as NOT_AUTHORIZED.
        assertTrue(none.levels.isEmpty());
        assertEquals(AuthResultCode.NOT_AUTHORIZED,
                authData.checkToken(stranger.token(none.secret), AuthPeer.VAULT, "stranger", 0).getCode());

        // Both ends of the connection must have keys of their own.
        TWhisperLinkTransport sameKeys = new TWhisperLinkTransport(null, "amzn.auth.ex", null, (short) 5, "phone",
                null, null, "inet", false, AuthPeer.CORE_KEY, AuthPeer.CORE_KEY, null, null, false, true);
        try {
            authData.authorize(phone.request(), phone.device, 0, sameKeys);
            fail("authorized over a connection without distinct keys");
        } catch (AuthorizationException expected) {
        }

        // A token that does not hash with the shared secret is refused, and the record dropped.
        ReturnAuthParameters ret = authData.authorize(phone.request(), phone.device, 0, phone.channel());
        // A bad hash yields INVALID_AUTHORIZATION_RECORD and also drops the phone's record, which
        // is why the next token, made with the right secret, finds NO_AUTHORIZATION_RECORD.
        assertEquals(AuthResultCode.INVALID_AUTHORIZATION_RECORD,
                authData.checkToken(phone.token("not-" + ret.secret), AuthPeer.VAULT, "phone", 0).getCode());
        assertEquals(AuthResultCode.NO_AUTHORIZATION_RECORD,
                authData.checkToken(phone.token(ret.secret), AuthPeer.VAULT, "phone", 0).getCode());

        // An open service needs no token; an account service does; a too old version is refused.
        assertEquals(AuthResultCode.SUCCESS, authData.checkToken(null, "amzn.reg", "phone", 1).getCode());
        try {
            authData.checkToken(null, AuthPeer.VAULT, "phone", 0);
            fail("an account service was opened without a token");
        } catch (AuthorizationException expected) {
        }
        try {
            // Version 1, enough for amzn.reg above, is refused here; the refusal comes as a
            // WPTException whose type the test pins to 601, not as a result code.
            authData.checkToken(null, "amzn.dmgr", "phone", 1);
            fail("a version below the service's minimum was accepted");
        } catch (WPTException e) {
            assertEquals(601, e.getType());
        }
    }
}
