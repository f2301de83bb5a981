package com.amazon.whisperlink.exception;

import org.apache.thrift.transport.TTransportException;

/**
 * A WhisperLink transport failure with its WhisperLink error code (for example 699 when the
 * remote side closed before its connection header was read, 1001 when a pool is full).
 */
public class WPTException extends TTransportException {

    public WPTException(int type) {
        super(type);
    }

    public WPTException(int type, String message) {
        super(type, message);
    }

    public WPTException(int type, Throwable cause) {
        super(type, cause);
    }

    public WPTException(int type, String message, Throwable cause) {
        super(type, message, cause);
    }
}
