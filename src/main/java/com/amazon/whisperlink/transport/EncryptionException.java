package com.amazon.whisperlink.transport;

import org.apache.thrift.TException;

/**
 * A secret could not be encoded, hashed or encrypted.
 */
public class EncryptionException extends TException {

    public EncryptionException(String message) {
        super(message);
    }

    public EncryptionException(Throwable cause) {
        super(cause);
    }
}
