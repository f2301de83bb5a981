package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.core.android.AccountInfoProviderImpl;
import com.amazon.whisperlink.core.android.CoreTestSupport;
import com.amazon.whisperlink.core.android.DeviceOwner;
import com.amazon.whisperlink.service.AuthParameters;
import com.amazon.whisperlink.service.AuthToken;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;
import com.amazon.whisperlink.util.EncryptionUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Another device asking the core for authorization: it computes its side of the exchange with
 * the project's own classes, as its own core would.
 */
class AuthPeer {
    static final String VAULT = "com.example.vault";
    static final String CORE_KEY = "core-public-key";

    final Device device;
    final String key;
    final AccountInfoProviderImpl accounts;
    final NonceManager nonces = new NonceManager();

    AuthPeer(String uuid, final String account) {
        device = new Device().setUuid(uuid).setFriendlyName(uuid);
        key = uuid + "-public-key";
        accounts = new AccountInfoProviderImpl(CoreTestSupport.context(), () -> account);
    }

    /**
     * Signs the core's device in with the account, and installs an app whose service com.example.vault
     * is open to devices of the same account.
     */
    static void signInAndInstallVault(String account) {
        DeviceOwner.signIn(account);
        CoreTestSupport.installApp("com.example.secure", "secure_app_whisperplay");
    }

    /**
     * The peer's request: proofs of its account and household, bound to both keys and a fresh nonce.
     */
    AuthParameters request() throws Exception {
        long nonce = nonces.createNonce(WhisperLinkUtil.getLocalDeviceUUID(), false);
        Map<String, String> levels = new HashMap<String, String>();
        levels.put("1000", accounts.generateEncryptedHouseholdInfo(key, CORE_KEY, nonce));
        levels.put("1337", accounts.generateEncryptedAccountInfo(key, CORE_KEY, nonce));
        return new AuthParameters(levels, nonce);
    }

    /**
     * The secure connection from the peer, as the core's end sees it.
     */
    TWhisperLinkTransport channel() {
        return new TWhisperLinkTransport(null, "amzn.auth.ex", null, (short) 5, device.getUuid(), null, null,
                "inet", false, CORE_KEY, key, null, null, false, true);
    }

    /**
     * A token from the peer, made with the shared secret.
     */
    AuthToken token(String secret) throws Exception {
        long nonce = nonces.createNonce(WhisperLinkUtil.getLocalDeviceUUID(), false);
        return new AuthToken(EncryptionUtil.hmacEncrypt(new String[] { device.getUuid(),
                WhisperLinkUtil.getLocalDeviceUUID() }, nonce, secret.getBytes("UTF-8")), nonce);
    }
}
