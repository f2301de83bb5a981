package com.amazon.whisperlink.core.android.explorers;

/**
 * Used to hold the task that is waiting to be done
 */
public class UpdateTask {

    private static final String TAG = "UpdateTask";

    /*
    Holds whether we need to connect to the device
     */
    private boolean connectNeeded;
    /*
    Tells the task manager to resolve hash to services
     */
    private boolean resolveNeeded;
    /*
    Tells the task manager to get device info, and not other data ( only applies to connect)
     */
    private boolean deviceInfoOnly;
    private String hash;

    public UpdateTask(boolean connect, boolean resolve, boolean deviceInfoOnly, String hash) {
        this.connectNeeded = connect;
        this.resolveNeeded = resolve;
        this.deviceInfoOnly = deviceInfoOnly;
        this.hash = hash;
    }

    /**
     * @return true if connection is needed
     */
    public boolean isConnectNeeded() {
        return connectNeeded;
    }

    /**
     * @return true if description resolve is needed
     */
    public boolean isResolveNeeded() {
        return resolveNeeded;
    }

    public boolean matchesHash(String hash) {
        return this.hash != null && this.hash.equals(hash);
    }

    public String getHash() {
        return this.hash;
    }

    /**
     * @return the deviceInfoOnly
     */
    public boolean isDeviceInfoOnly() {
        return deviceInfoOnly;
    }

    @Override
    public String toString() {
        return "connectNeeded=" + connectNeeded + ", resolveNeeded=" + resolveNeeded + ", deviceInfoOnly=" + deviceInfoOnly + ", hash=" + hash;
    }

}
