/*
 * Holds the queue of pending lost-device confirmations and owns the one-thread executor and the
 * DeviceLostTaskDispatcher that work through it. addNewTask, called after a failed found-device
 * probe, schedules a first confirmation with minDeviceLostInterval. addNextTask, called after a
 * failed re-probe, schedules the follow-up. Because the queue is a DelayQueue, the dispatcher's
 * take returns a task only once its delay has expired. The methods that change the queue
 * synchronize on this instance, so they do not interleave with start() and stop().
 */
package com.amazon.whisperlink.internal.verifier;

import com.amazon.whisperlink.annotation.Concurrency;
import com.amazon.whisperlink.internal.DiscoveryManager;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.TaskExecutor;

import java.util.Iterator;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.TimeUnit;

/**
 * This class is responsible for re-validating pairs of devices and transports
 * that have been reported as lost.
 */
public class DeviceLostVerifier implements DeviceStateVerifier {

	private static final String TAG = "DeviceLostVerifier";

	/**
	 * The amount time executor should attempt to wait for before force
	 * termination of all tasks.
	 */
	private static final long TIMEOUT_BEFORE_FORCE = TimeUnit.SECONDS
	        .toMillis(2);

	/**
	 * The total amount time executor should wait for before termination of all
	 * tasks
	 */
	private static final long TOTAL_TIMEOUT = TimeUnit.SECONDS.toMillis(5);

	private static final long CONFIRMATION_INTERVAL_IN_MILLIS = TimeUnit.MINUTES
	        .toMillis(1);

	/**
	 * Sentinel added by stop(); isPoison matches it by equals, and the dispatcher then leaves its
	 * loop.
	 */
	private static final DeviceLostVerifierTask POISON_TASK = new DeviceLostVerifierTask(
	        1, "Poison", "Poison");
	private static final int MAX_CONFIRM_LOST_EXECUTOR_THREADS = 1;

	// Variables used for lost device confirmation
	private final long minDeviceLostInterval;
	/**
	 * When filled through addNewTask and addNextTask, this holds at most one task per pair as
	 * matched by isSameTask: the first method replaces an existing task, and the second skips the
	 * add if one exists.
	 */
	@Concurrency.GuardedBy("this")
	private final DelayQueue<DeviceLostVerifierTask> devicesToConfirmLost;
	private final DiscoveryManager discoveryManager;

	private final TaskExecutor executor;
	@Concurrency.GuardedBy("this")
	private DeviceLostTaskDispatcher dispatcher;

	public DeviceLostVerifier(DiscoveryManager discoveryManager) {
		this(discoveryManager, CONFIRMATION_INTERVAL_IN_MILLIS);
	}

	DeviceLostVerifier(DiscoveryManager discoveryManager,
	        long minConfirmationInterval) {
		this.discoveryManager = discoveryManager;
		minDeviceLostInterval = minConfirmationInterval;
		// initialize worker structures
		devicesToConfirmLost = new DelayQueue<DeviceLostVerifierTask>();
		executor = new TaskExecutor("ConnetivityConfirmation");

	}

	/**
	 * Left unsynchronized, so while take() blocks for a due task, the lock that addNewTask,
	 * removeTask and clear need stays free. Returns null if the wait is interrupted.
	 */
	public DeviceLostVerifierTask getNextTask() {
		DeviceLostVerifierTask confirmationTask = null;
		try {
			confirmationTask = devicesToConfirmLost.take();
		} catch (InterruptedException e) {
			Log.debug(TAG, "Fail to get confirmation device lost task", e);
		}
		return confirmationTask;
	}

	public Device getDisabledDevice(String uuid, String channel) {
		Device device = discoveryManager.getDisabledDevice(uuid);

		// If device doesn't exist or routes don't contain the channel, ignore
		// this task
		if (device == null || device.getRoutesSize() == 0
		        || !device.getRoutes().containsKey(channel)) {
			device = null;
		}

		return device;
	}

	public synchronized void addNewTask(String uuid, String channel) {
		// Dropping any queued task first restarts the confirmation delay for a pair that is
		// reported lost again.
		removeTask(uuid, channel);
		devicesToConfirmLost.add(new DeviceLostVerifierTask(
		        minDeviceLostInterval, uuid, channel));
	}

	public synchronized void addNextTask(
	        DeviceLostVerifierTask deviceLostVerifierTask) {
		DeviceLostVerifierTask nextTask = deviceLostVerifierTask.getNextTask();
		// A null follow-up ends the retries for this pair. An existing task, such as one added by
		// addNewTask in the meantime, takes precedence over the follow-up.
		if (nextTask != null
		        && !hasExistingTask(nextTask.getUuid(), nextTask.getChannel())) {
			devicesToConfirmLost.add(nextTask);
		}
	}

	/* (non-Javadoc)
	 * 	 * @see com.amazon.whisperlink.internal.verifier.DeviceStateVerifier#start()
	 */
	@Override
	public synchronized void start() {
		// The executor has to be initialized before the dispatcher thread starts, because that
		// thread submits work to it.
		executor.initialize(MAX_CONFIRM_LOST_EXECUTOR_THREADS);
		dispatcher = new DeviceLostTaskDispatcher(this, discoveryManager,
		        executor);
		dispatcher.start();
	}

	/* (non-Javadoc)
	 * 	 * @see com.amazon.whisperlink.internal.verifier.DeviceStateVerifier#stop()
	 */
	@Override
	public synchronized void stop() {
		// Clearing first leaves the poison as the only queued task, so no stale confirmations run.
		// The interrupt below also wakes the dispatcher if it is blocked in take().
		clear();
		devicesToConfirmLost.add(POISON_TASK);

		if (dispatcher != null) {
			dispatcher.interrupt();
		}

		executor.shutDown(TIMEOUT_BEFORE_FORCE, TOTAL_TIMEOUT);
	}

	/* (non-Javadoc)
	 * * @see com.amazon.whisperlink.internal.verifier.DeviceStateVerifier#clear()
	 */
	@Override
	public synchronized void clear() {
		devicesToConfirmLost.clear();
	}

	/* (non-Javadoc)
	 * 	 * @see com.amazon.whisperlink.internal.verifier.DeviceStateVerifier#clear(java.lang.String)
	 */
	@Override
	public synchronized void clear(String channelId) {
		Iterator<DeviceLostVerifierTask> iter = devicesToConfirmLost.iterator();
		while(iter.hasNext()) {
			DeviceLostVerifierTask currentTask =  iter.next();
			//removing task if channels coincide.
			if(channelId.equals(currentTask.getChannel())) {
				iter.remove();
			}
		}
	}

	public boolean isPoison(DeviceLostVerifierTask task) {
		return POISON_TASK.equals(task);
	}

	/**
	 * Removes every queued task that isSameTask matches, not only the first one.
	 */
	public synchronized void removeTask(String uuid, String channel) {
		Iterator<DeviceLostVerifierTask> iterator = devicesToConfirmLost
		        .iterator();
		while (iterator.hasNext()) {
			DeviceLostVerifierTask current = iterator.next();
			if (current.isSameTask(uuid, channel)) {
				iterator.remove();
			}
		}
	}

	synchronized int getSize() {
		return devicesToConfirmLost.size();
	}

	/**
	 * Not synchronized itself; its one caller, addNextTask, already holds this instance's lock.
	 */
	private boolean hasExistingTask(String uuid, String channel) {
		boolean ret = false;
		Iterator<DeviceLostVerifierTask> iterator = devicesToConfirmLost
		        .iterator();
		while (iterator.hasNext()) {
			DeviceLostVerifierTask current = iterator.next();
			if (current.isSameTask(uuid, channel)) {
				ret = true;
				break;
			}
		}
		return ret;
	}
}
