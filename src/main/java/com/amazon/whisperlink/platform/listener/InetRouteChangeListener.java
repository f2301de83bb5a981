/*
 * A platform listener with one no-argument callback for route changes.
 */
package com.amazon.whisperlink.platform.listener;

public interface InetRouteChangeListener extends PlatformListener {
    void onInetRouteChanged();
}
