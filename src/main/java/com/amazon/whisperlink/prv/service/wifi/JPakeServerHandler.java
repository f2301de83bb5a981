package com.amazon.whisperlink.prv.service.wifi;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * The key of a credential sharing session from the PIN that both devices know. The service's calls
 * carry no J-PAKE round exchange, so the key is derived from the PIN alone (PBKDF2 with
 * HMAC-SHA256); the device being set up derives the same key from the same PIN.
 */
public class JPakeServerHandler {
    private static final byte[] SALT = "amzn.wifi.cred".getBytes(StandardCharsets.UTF_8);
    private static final int ITERATIONS = 10000;
    private static final int KEY_BITS = 256;

    public BigInteger getKey(String pin) {
        PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(new SHA256Digest());
        generator.init(pin.getBytes(StandardCharsets.UTF_8), SALT, ITERATIONS);
        return new BigInteger(1, ((KeyParameter) generator.generateDerivedParameters(KEY_BITS)).getKey());
    }
}
