/*
 * Runs the dispatcher thread for lost-device confirmation. It takes tasks from
 * DeviceLostVerifier's delay queue as they come due and submits each one to the executor. A
 * WorkerTask re-probes the pair only while the device is still disabled and has a route on that
 * channel. Success reports the device found to each explorer for the channel; failure asks the
 * verifier to schedule the task's follow-up. The poison task added by stop() ends the loop.
 */
package com.amazon.whisperlink.internal.verifier;

import com.amazon.whisperlink.internal.DiscoveryManager;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.TaskExecutor;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.Set;

public class DeviceLostTaskDispatcher extends Thread {

	private static final String TAG = "DeviceLostTaskDispatcher";

	private static final int DEFAULT_CONFIRMATION_CONNECTION_TIMEOUT = 30000;

	private final DeviceLostVerifier deviceLostVerifier;
	private final DiscoveryManager discoveryManager;
	private final TaskExecutor executor;

	public DeviceLostTaskDispatcher(DeviceLostVerifier deviceLostVerifier,
	        DiscoveryManager discoveryManager, TaskExecutor executor) {
		this.deviceLostVerifier = deviceLostVerifier;
		this.discoveryManager = discoveryManager;
		this.executor = executor;
	}

	@Override
	public void run() {
		while (!Thread.currentThread().isInterrupted()) {
			DeviceLostVerifierTask confirmationTask = deviceLostVerifier
			        .getNextTask();

			// getNextTask returns null when its wait is interrupted. Such a result is skipped and
			// the loop condition checks the interrupt flag again.
			if (confirmationTask == null) {
				continue;
			}

			// Check if it's end of the queue
			if (deviceLostVerifier.isPoison(confirmationTask)) {
				break;
			}

			executor.execute(new WorkerTask(confirmationTask));
		}
	}

	private void triggerDeviceCallback(Device device, String channel) {
		Set<Explorer> explorers = discoveryManager
		        .getExplorersByTransport(channel);
		for (Explorer explorer : explorers) {
			discoveryManager.deviceFound(explorer, device);
		}
	}

	boolean connectToDevice(Device device, String channel) {
		return WhisperLinkUtil.checkConnectivity(device, channel,
		        DEFAULT_CONFIRMATION_CONNECTION_TIMEOUT);
	}

	private class WorkerTask extends TaskExecutor.Task {
		private final DeviceLostVerifierTask confirmationTask;

		public WorkerTask(DeviceLostVerifierTask confirmationTask) {
			this.confirmationTask = confirmationTask;
		}

		@Override
		protected void doRun() {
			String uuid = confirmationTask.getUuid();
			String channel = confirmationTask.getChannel();

			// Check whether the uuid, channel pair is
			// still in the disabled device cache
			Device device = deviceLostVerifier.getDisabledDevice(uuid, channel);
			// The pair is no longer a disabled device with this route, so every queued task for it
			// is dropped rather than probed.
			if (device == null) {
				deviceLostVerifier.removeTask(uuid, channel);
			} else {
				boolean success = connectToDevice(device, channel);
				Log.debug(TAG, "device=" + WhisperLinkUtil.printDeviceUuidAndRoutes(device) + ", channel=" + channel
				        + ", success=" + success);

				if (success) {
					triggerDeviceCallback(device, channel);
				} else {
					// addNextTask queues the task's follow-up, unless there is none or the pair
					// already has a queued task.
					deviceLostVerifier.addNextTask(confirmationTask);
				}
			}
		}
	}
}
