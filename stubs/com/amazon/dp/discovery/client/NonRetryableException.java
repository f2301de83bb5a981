// Stand-in for the cloud discovery service's client, which no registry serves:
// a call was refused and would be refused again.
package com.amazon.dp.discovery.client;

public class NonRetryableException extends Exception {

    public NonRetryableException(String message) {
        super(message);
    }
}
