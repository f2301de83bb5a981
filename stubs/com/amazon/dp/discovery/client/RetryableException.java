// Stand-in for the cloud discovery service's client, which no registry serves:
// a call failed in a way that may pass when tried again.
package com.amazon.dp.discovery.client;

public class RetryableException extends Exception {

    public RetryableException(String message, Throwable cause) {
        super(message, cause);
    }
}
