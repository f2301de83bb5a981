/*
 * Runs a dispatcher thread that drains DeviceFoundVerifier's queue of (uuid, channel) pairs and
 * hands each pair that is due for a check to the shared TaskExecutor. A WorkerTask probes the
 * device on that channel. If the probe fails, it drops the pair's found record, queues a
 * confirmation on DeviceLostVerifier and tells every explorer for the channel that the device is
 * lost. The loop ends on the poison pair that DeviceFoundVerifier.stop() enqueues.
 */
package com.amazon.whisperlink.internal.verifier;

import com.amazon.whisperlink.internal.DiscoveryManager;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.TaskExecutor;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.Set;

import org.apache.thrift.TException;

public class DeviceFoundTaskDispatcher extends Thread {

	private static final String TAG = "DeviceFoundTaskDispatcher";

	private static final int DEFAULT_VERIFICATION_CONNECTION_TIMEOUT = 30000;

	private final DiscoveryManager discoveryManager;
	private final DeviceLostVerifier deviceLostVerifier;
	private final DeviceFoundVerifier deviceFoundVerifier;
	private final TaskExecutor executor;

	public DeviceFoundTaskDispatcher(DeviceFoundVerifier deviceFoundVerifier,
	        DeviceLostVerifier deviceLostVerifier, TaskExecutor executor,
	        DiscoveryManager discoveryManager) {
		this.deviceFoundVerifier = deviceFoundVerifier;
		this.deviceLostVerifier = deviceLostVerifier;
		this.executor = executor;
		this.discoveryManager = discoveryManager;
	}

	@Override
	public void run() {
		while (!Thread.currentThread().isInterrupted()) {
			// Blocks on the queue; stop() adds the poison pair and interrupts this thread so the
			// wait ends.
			UuidChannelPair pair = deviceFoundVerifier.acquireNextDevice();
			if (deviceFoundVerifier.isPoison(pair)) {
				break;
			}

			Device device = null;

			try {
				device = discoveryManager.getDevice(pair.getUuid());
			} catch (TException e) {
				Log.debug(TAG, "Can't get device with uuid", e);
			}

			// needVerify creates a record for a pair it has not seen and returns true, so such a
			// pair is probed. After that, the pair is probed again only once its record reports a
			// recheck is due. Uuids the manager cannot resolve are skipped.
			if (device != null && deviceFoundVerifier.needVerify(pair)) {
				executor.execute(new WorkerTask(device, pair.getChannel()));
			}
		}
	}

	private void triggerDeviceCallback(Device device, String channel) {
		Set<Explorer> explorers = discoveryManager
		        .getExplorersByTransport(channel);
		for (Explorer explorer : explorers) {
			discoveryManager.deviceLost(explorer, device);
		}
	}

	boolean connectToDevice(Device device, String channel) {
		return WhisperLinkUtil.checkConnectivity(device, channel,
		        DEFAULT_VERIFICATION_CONNECTION_TIMEOUT);
	}

	private class WorkerTask extends TaskExecutor.Task {
		private final Device device;
		private final String channel;

		public WorkerTask(Device device, String channel) {
			this.device = device;
			this.channel = channel;
		}

		@Override
		protected void doRun() {
			boolean success = connectToDevice(device, channel);

			Log.debug(TAG, "device=" + WhisperLinkUtil.printDeviceUuidAndRoutes(device)
			        + ", channel=" + channel + ", success=" + success);
			
			String uuid = device.getUuid();

			// On success nothing changes, so the record kept by needVerify holds off further
			// probes until its interval passes. On failure the record is removed so a later round
			// verifies the pair afresh.
			if (!success) {
				deviceFoundVerifier.removeRecord(uuid, channel);
				deviceLostVerifier.addNewTask(uuid, channel);
				triggerDeviceCallback(device, channel);
			}
		}
	}
}
