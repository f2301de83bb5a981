package com.amazon.whisperlink.internal.verifier;

import com.amazon.whisperlink.internal.DiscoveryManager;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;

import java.util.List;

/**
 * This class is a proxy of the connectivity verification logic. This class
 * serves and manages two workers, {@link DeviceFoundVerifier} and
 * {@link DeviceLostVerifier}.
 */
public class ConnectivityVerifier {

	private static final String TAG = "ConnectivityVerifier";

	private DeviceFoundVerifier deviceFoundVerifier;
	private DeviceLostVerifier deviceLostVerifier;
	private volatile boolean started;

	public ConnectivityVerifier(DiscoveryManager discoveryManager) {
		deviceLostVerifier = new DeviceLostVerifier(discoveryManager);
		deviceFoundVerifier = new DeviceFoundVerifier(discoveryManager,
		        deviceLostVerifier);
		init(discoveryManager, deviceFoundVerifier, deviceLostVerifier);
	}

	ConnectivityVerifier(DiscoveryManager discoveryManager,
	        DeviceFoundVerifier reachableDeviceChecker,
	        DeviceLostVerifier lostDeviceChecker) {
		init(discoveryManager, reachableDeviceChecker, lostDeviceChecker);
	}

	private void init(DiscoveryManager discoveryManager,
	        DeviceFoundVerifier reachableDeviceChecker,
	        DeviceLostVerifier lostDeviceChecker) {
		deviceFoundVerifier = reachableDeviceChecker;
		deviceLostVerifier = lostDeviceChecker;
		started = false;
	}

	/**
	 * This method checks the connectivity of a list of {@link Device} by
	 * delegating to {@link DeviceFoundVerifier}.
	 * 
	 * @param devices
	 *            the {@link List} of {@link Device} to check
	 * @return {@code true} if devices list is valid
	 */
	public boolean checkConnectivity(List<Device> devices) {
		if (!started) {
			throw new IllegalStateException(
			        "Can't check devices before validator is started");
		}

		boolean ret = false;
		if (devices == null || devices.isEmpty()) {
			Log.info(TAG, "No devices to verifiy, return");
		} else {
			deviceFoundVerifier.setDevicesToVerify(devices);
			deviceFoundVerifier.purgeOldDevices();
			deviceLostVerifier.clear();
			ret = true;
		}
		return ret;
	}

	/**
	 * Stops underlying {@link DeviceFoundVerifier} and
	 * {@link DeviceLostVerifier}.
	 */
	public void stop() {
		if (!started) {
			Log.warning(TAG, "Already stopped, don't stop again");
			return;
		}

		started = false;

		deviceLostVerifier.stop();
		deviceFoundVerifier.stop();
	}

	/**
	 * Starts underlying {@link DeviceFoundVerifier} and
	 * {@link DeviceLostVerifier}.
	 */
	public void start() {
		if (started) {
			Log.warning(TAG, "Already started, don't start again");
			return;
		}

		deviceLostVerifier.start();
		deviceFoundVerifier.start();

		started = true;
	}

	/**
	 * Clears the cached devices verification state for a given transport id.
	 *
	 * @param transportId
	 *            the transport id
	 */
	public void clear(String transportId) {
		if (StringUtil.isEmpty(transportId)) {
			throw new IllegalArgumentException("Invalid transport id="
			        + transportId);
		}

		deviceLostVerifier.clear(transportId);
		deviceFoundVerifier.clear(transportId);
	}

	boolean isStarted() {
		return started;
	}

	int getVerifiedDeviceCount() {
		return deviceFoundVerifier.getRecordSize();
	}
}
