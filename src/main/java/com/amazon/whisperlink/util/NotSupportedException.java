package com.amazon.whisperlink.util;

/**
 * The operation is not supported by this implementation or on this device.
 */
public class NotSupportedException extends Exception {

    public NotSupportedException() {
        super();
    }

    public NotSupportedException(String message) {
        super(message);
    }
}
