/*
 * A platform listener told of network connects and disconnects by network id.
 */
package com.amazon.whisperlink.platform.listener;

public interface NetworkStateListener extends PlatformListener {
    void onNetworkConnected(String networkId);

    void onNetworkDisconnected(String networkId);
}
