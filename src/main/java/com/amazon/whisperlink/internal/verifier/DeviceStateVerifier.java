package com.amazon.whisperlink.internal.verifier;

/**
 * Re-checks the reachability of devices on their channels in the background.
 */
public interface DeviceStateVerifier {

	void start();

	void stop();

	/**
	 * Forgets every pending check.
	 */
	void clear();

	/**
	 * Forgets the pending checks on the channel.
	 */
	void clear(String channelId);
}
