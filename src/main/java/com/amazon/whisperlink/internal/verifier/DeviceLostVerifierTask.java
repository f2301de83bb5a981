package com.amazon.whisperlink.internal.verifier;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * A check, due after a delay, whether a lost device is back on a channel. Each retry waits
 * twice as long, until the delay passes {@link #MAX_DELAY_MILLIS}.
 */
public class DeviceLostVerifierTask implements Delayed {
	static final long MAX_DELAY_MILLIS = TimeUnit.MINUTES.toMillis(32);

	private final long delayMillis;
	private final long dueAtMillis;
	private final String uuid;
	private final String channel;

	public DeviceLostVerifierTask(long delayMillis, String uuid, String channel) {
		this.delayMillis = delayMillis;
		this.dueAtMillis = System.currentTimeMillis() + delayMillis;
		this.uuid = uuid;
		this.channel = channel;
	}

	public String getUuid() {
		return uuid;
	}

	public String getChannel() {
		return channel;
	}

	/**
	 * The next retry of this check, or null when it gives up.
	 */
	public DeviceLostVerifierTask getNextTask() {
		long next = delayMillis * 2;
		return next > MAX_DELAY_MILLIS ? null : new DeviceLostVerifierTask(next, uuid, channel);
	}

	public boolean isSameTask(String uuid, String channel) {
		return this.uuid.equals(uuid) && this.channel.equals(channel);
	}

	@Override
	public long getDelay(TimeUnit unit) {
		return unit.convert(dueAtMillis - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
	}

	@Override
	public int compareTo(Delayed other) {
		return Long.compare(getDelay(TimeUnit.MILLISECONDS), other.getDelay(TimeUnit.MILLISECONDS));
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DeviceLostVerifierTask)) {
			return false;
		}
		DeviceLostVerifierTask other = (DeviceLostVerifierTask) o;
		return isSameTask(other.uuid, other.channel);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(uuid, channel);
	}
}
