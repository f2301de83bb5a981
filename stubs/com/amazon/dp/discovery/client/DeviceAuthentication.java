// Stand-in for the cloud discovery service, which no registry serves: its device authentication
// (the cloud's sign-in side), reached through SrrManager. A plain stand-in that answers from the
// request: it holds no keys of the device to authenticate, so the challenge is a random token that
// the device is expected to answer with as it is, and the signature is a SHA-256 digest of the
// request's fingerprints and nonce.
package com.amazon.dp.discovery.client;

import com.amazon.dp.discovery.AuthenticateDeviceInput;
import com.amazon.dp.discovery.AuthenticateDeviceOutput;
import com.amazon.dp.discovery.ChallengeBlob;
import com.amazon.dp.discovery.EncryptedBlob;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

public final class DeviceAuthentication {

    public static final String PATH = "/authenticateDevice";

    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();

    private DeviceAuthentication() {
    }

    /**
     * Answers an AuthenticateDeviceInput, given as JSON, with an AuthenticateDeviceOutput as JSON.
     */
    public static String authenticate(String request) {
        AuthenticateDeviceInput input = GSON.fromJson(request, AuthenticateDeviceInput.class);
        byte[] token = new byte[16];
        RANDOM.nextBytes(token);
        String challenge = Base64.getEncoder().encodeToString(token);

        ChallengeBlob challengeBlob = new ChallengeBlob();
        challengeBlob.setDataFingerprint(input.getDataFingerprint());
        challengeBlob.setSessionFingerprint(input.getSessionFingerprint());
        challengeBlob.setNonce(input.getNonce());
        challengeBlob.setAuthenticatedAccessLevel(input.getAccessLevel());
        challengeBlob.setDeviceToChallenge(input.getDeviceToAuthenticate());
        challengeBlob.setChallenge(blob("NONE", challenge));

        AuthenticateDeviceOutput output = new AuthenticateDeviceOutput();
        output.setChallengeBlob(challengeBlob);
        output.setExpectedChallengeResponse(challenge);
        output.setSignature(blob("SHA-256", digest(input.getDataFingerprint() + ":"
                + input.getSessionFingerprint() + ":" + input.getNonce())));
        return GSON.toJson(output);
    }

    private static EncryptedBlob blob(String algorithm, String encoded) {
        EncryptedBlob blob = new EncryptedBlob();
        blob.setFormat("Base64");
        blob.setAlgorithm(algorithm);
        blob.setEncodedBlob(encoded);
        return blob;
    }

    private static String digest(String text) {
        try {
            return Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
