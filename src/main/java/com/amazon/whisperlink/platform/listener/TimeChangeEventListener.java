/*
 * A platform listener with one no-argument callback for system time changes.
 */
package com.amazon.whisperlink.platform.listener;

public interface TimeChangeEventListener extends PlatformListener {
    void handleSystemTimeChange();
}
