package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.transport.NonceException;

import java.util.HashMap;
import java.util.Map;

/**
 * Nonces exchanged with other devices. Each device pair has two sides (who created the shared
 * secret). The nonces this device creates rise over time, and a nonce from the other device is
 * taken only when it is above every nonce taken from it before, so a replayed or stale one is
 * refused.
 */
public class NonceManager {
    private static final long SEQUENCE_PER_MILLISECOND = 1000;

    private final Map<String, Long> created = new HashMap<String, Long>();
    private final Map<String, Long> accepted = new HashMap<String, Long>();

    private static String key(String uuid, boolean side) {
        return uuid + (side ? "#1" : "#0");
    }

    public synchronized long createNonce(String uuid, boolean side) {
        String key = key(uuid, side);
        long nonce = System.currentTimeMillis() * SEQUENCE_PER_MILLISECOND;
        Long last = created.get(key);
        if (last != null && nonce <= last) {
            nonce = last + 1;
        }
        created.put(key, nonce);
        return nonce;
    }

    public synchronized void checkNonce(String uuid, boolean side, long nonce) throws NonceException {
        String key = key(uuid, side);
        Long last = accepted.get(key);
        if (last != null && nonce <= last) {
            throw new NonceException("Nonce " + nonce + " from " + uuid + " is not newer than " + last);
        }
        accepted.put(key, nonce);
    }

    public synchronized void removeNonces(String uuid) {
        for (boolean side : new boolean[] { false, true }) {
            created.remove(key(uuid, side));
            accepted.remove(key(uuid, side));
        }
    }
}
