/*
 * An immutable key that pairs a device uuid with a channel id. Equality and hash both use the two
 * fields, so it works in hash sets and maps.
 */
package com.amazon.whisperlink.internal.verifier;

/**
 * A device and one of its channels.
 */
public class UuidChannelPair {
	private final String uuid;
	private final String channel;

	public UuidChannelPair(String uuid, String channel) {
		this.uuid = uuid;
		this.channel = channel;
	}

	public String getUuid() {
		return uuid;
	}

	public String getChannel() {
		return channel;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof UuidChannelPair)) {
			return false;
		}
		UuidChannelPair other = (UuidChannelPair) o;
		// Objects.equals accepts null fields, so two pairs that both have a null channel and equal
		// uuids are equal.
		return java.util.Objects.equals(uuid, other.uuid) && java.util.Objects.equals(channel, other.channel);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(uuid, channel);
	}

	@Override
	public String toString() {
		return uuid + "@" + channel;
	}
}
