package com.amazon.whisperlink.internal.verifier;

/**
 * This is a helper class that tightly coupled to
 * {@link DeviceFoundVerifier} The main purpose of this class is to
 * conveniently encapsulate cache logic
 */
public class DeviceFoundVerifierRecord {

	private final long minExecutionInterval;
	private long lastExecutionTime;

	public DeviceFoundVerifierRecord(long interval) {
		if (interval < 0) {
			throw new IllegalArgumentException("Invalid timestamp=" + interval);
		}

		minExecutionInterval = interval;
		lastExecutionTime = System.currentTimeMillis();
	}

	public synchronized boolean needRecheck() {
		boolean ret = false;
		long currentTimestamp = System.currentTimeMillis();
		boolean movedBack = currentTimestamp - lastExecutionTime < 0;
		// In case of clock being moved back, reset time to
		// reduce the impact
		if (movedBack) {
			lastExecutionTime = currentTimestamp;
		}
		ret = movedBack
		        || currentTimestamp - lastExecutionTime > minExecutionInterval;
		return ret;
	}
	
	synchronized void setLastExecutionTime(long lastExecutionTime) {
		this.lastExecutionTime = lastExecutionTime;
	}
}
