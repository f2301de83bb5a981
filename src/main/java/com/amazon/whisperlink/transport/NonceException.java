package com.amazon.whisperlink.transport;

/**
 * A nonce was replayed, stale or unknown.
 */
public class NonceException extends AuthorizationException {

    public NonceException(String message) {
        super(message);
    }
}
