package com.amazon.whisperlink.internal.verifier;

import com.amazon.whisperlink.annotation.Concurrency;
import com.amazon.whisperlink.internal.DiscoveryManager;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.TaskExecutor;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * This class is responsible for validating discovered devices.
 */
public class DeviceFoundVerifier implements DeviceStateVerifier {

	private static final String TAG = "DeviceFoundVerifier";

	/**
	 * The amount time executor should attempt to wait for before force
	 * termination of all tasks.
	 */
	private static final long EXECUTOR_STOP_TIMEOUT = TimeUnit.SECONDS
	        .toMillis(2);

	/**
	 * The total amount time executor should wait for before termination of all
	 * tasks
	 */
	private static final long EXECUTOR_TOTAL_TIMEOUT = TimeUnit.SECONDS
	        .toMillis(5);

	private static final long VERIFY_INTERVAL = TimeUnit.SECONDS.toMillis(30);

	private static final UuidChannelPair POISON = new UuidChannelPair("Poison",
	        "Poison");
	private static final int MAX_EXECUTOR_THREADS = 3;

	@Concurrency.GuardedBy("this")
	private final BlockingQueue<UuidChannelPair> devicesToVerify;
	@Concurrency.GuardedBy("this")
	private final Map<UuidChannelPair, DeviceFoundVerifierRecord> verifierRecordMap;
	private final long verificationInterval;
	private final DiscoveryManager discoveryManager;
	private final DeviceLostVerifier deviceLostVerifier;
	private final TaskExecutor verifyExecutor;

	@Concurrency.GuardedBy("this")
	private Thread dispatcher;

	public DeviceFoundVerifier(DiscoveryManager discoveryManager,
	        DeviceLostVerifier deviceLostVerifier) {
		this(discoveryManager, deviceLostVerifier, VERIFY_INTERVAL);
	}

	DeviceFoundVerifier(DiscoveryManager discoveryManager,
	        DeviceLostVerifier deviceLostVerifier, long minVerificationInterval) {
		//initialize worker structures
		devicesToVerify = new LinkedBlockingQueue<UuidChannelPair>();
		verifierRecordMap = new ConcurrentHashMap<UuidChannelPair, DeviceFoundVerifierRecord>();
		verificationInterval = minVerificationInterval;
		this.discoveryManager = discoveryManager;
		this.deviceLostVerifier = deviceLostVerifier;
		verifyExecutor = new TaskExecutor("ConnectivityVerifier");
	}

	/* (non-Javadoc)
	 * 		* @see com.amazon.whisperlink.internal.verifier.DeviceStateVerifier#start()
	 */
	@Override
	public synchronized void start() {
		verifyExecutor.initialize(MAX_EXECUTOR_THREADS);
		dispatcher = new DeviceFoundTaskDispatcher(this, deviceLostVerifier,
		        verifyExecutor, discoveryManager);
		dispatcher.start();
	}

	/* (non-Javadoc)
	 * 		* @see com.amazon.whisperlink.internal.verifier.DeviceStateVerifier#stop()
	 */
	@Override
	public synchronized void stop() {
		clear();
		devicesToVerify.add(POISON);

		if (dispatcher != null) {
			dispatcher.interrupt();
		}

		verifyExecutor.shutDown(EXECUTOR_STOP_TIMEOUT, EXECUTOR_TOTAL_TIMEOUT);
	}

	/* (non-Javadoc)
	 * 		* @see com.amazon.whisperlink.internal.verifier.DeviceStateVerifier#clear()
	 */
	@Override
	public synchronized void clear() {
		devicesToVerify.clear();
		verifierRecordMap.clear();
	}

	/**
	 * Clears all pending devices and verifier records for the given channel.
	 * @param channelId The device channel id
	 */
	@Override
	public synchronized void clear(String channelId) {
		clearDevicesToVerifyByChannel(channelId);
		clearVerifierRecordMapByChannel(channelId);
	}

	public synchronized void setDevicesToVerify(List<Device> devices) {
		if (devices != null) {
			Set<UuidChannelPair> pairs = convertToUuidChannelPairs(devices);
			devicesToVerify.clear();
			devicesToVerify.addAll(pairs);
		}
	}

	/**
	 * This method looks at previous verification results and removes any
	 * records that need to be rechecked from cached verifier records
	 */
	public synchronized void purgeOldDevices() {
		Iterator<Map.Entry<UuidChannelPair, DeviceFoundVerifierRecord>> iterator = verifierRecordMap
		        .entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<UuidChannelPair, DeviceFoundVerifierRecord> entry = iterator
			        .next();
			DeviceFoundVerifierRecord deviceReachableRecord = entry.getValue();
			if (deviceReachableRecord.needRecheck()) {
				iterator.remove();
			}
		}
	}

	public UuidChannelPair acquireNextDevice() {
		UuidChannelPair pair = null;

		try {
			pair = devicesToVerify.take();
		} catch (InterruptedException e) {
			Log.debug(TAG, "Fail to get uuid from verify queue", e);
		}
		return pair;
	}

	public synchronized boolean needVerify(UuidChannelPair pair) {
		boolean ret = false;
		DeviceFoundVerifierRecord deviceReachableRecord = verifierRecordMap
		        .get(pair);
		if (deviceReachableRecord == null) {
			addRecord(pair);
			ret = true;
		} else {
			ret = deviceReachableRecord.needRecheck();
		}

		return ret;
	}

	public synchronized void removeRecord(String uuid, String channel) {
		verifierRecordMap.remove(new UuidChannelPair(uuid, channel));
	}

	int getSize() {
		return devicesToVerify.size();
	}

	int getRecordSize() {
		return verifierRecordMap.size();
	}

	void addRecord(UuidChannelPair pair) {
		verifierRecordMap.put(pair, new DeviceFoundVerifierRecord(
		        verificationInterval));
	}

	boolean isPoison(UuidChannelPair pair) {
		return POISON.equals(pair);
	}

	private void clearVerifierRecordMapByChannel(String channelId) {
		Iterator<Map.Entry<UuidChannelPair, DeviceFoundVerifierRecord>> iter = verifierRecordMap.entrySet().iterator();
		while (iter.hasNext()) {
			UuidChannelPair currentPair = iter.next().getKey();
			if(channelId.equals(currentPair.getChannel())) {
				iter.remove();
			}
		}
	}

	private void clearDevicesToVerifyByChannel(String channelId) {		
		Iterator<UuidChannelPair> iter = devicesToVerify.iterator();
		while(iter.hasNext()) {
			UuidChannelPair currentPair = iter.next();
			if(channelId.equals(currentPair.getChannel())) {
				iter.remove();
			}
		}
	}

	/**
	 * This method checks all routes contained in a set of devices and creates 
	 * unique UUID-Transport pairs out of them.
	 * @param devices The set of devices to make the pair out of
	 * @return The set of unique UUID-Channel pairs 
	 */
	private Set<UuidChannelPair> convertToUuidChannelPairs(
	        List<Device> devices) {
		Set<UuidChannelPair> pairs = new HashSet<UuidChannelPair>();

		for (Device device : devices) {
			//no point of verifying local or routeless device
			if (!WhisperLinkUtil.isLocalDevice(device)
			        && device.getRoutesSize() != 0) {
				for (String channel : device.getRoutes().keySet()) {
					if (isApplicableChannel(channel)) {
						pairs.add(new UuidChannelPair(device.getUuid(), channel));
					}
				}
			}
		}

		return pairs;
	}

	private boolean isApplicableChannel(String channel) {
		return !"wfd".equals(channel);
	}
}
