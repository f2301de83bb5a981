package com.amazon.whisperlink.transport;

import org.apache.thrift.TException;

/**
 * The caller is not authorized for the access it asked for.
 */
public class AuthorizationException extends TException {

    public AuthorizationException(String message) {
        super(message);
    }

    public AuthorizationException(Throwable cause) {
        super(cause);
    }
}
