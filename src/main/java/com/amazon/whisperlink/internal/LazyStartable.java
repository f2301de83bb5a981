package com.amazon.whisperlink.internal;

/**
 * Something that can be started on demand, such as an installed application's service.
 */
public interface LazyStartable {
    void startService();
}
