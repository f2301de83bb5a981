// Stand-in for the device's sign-in (MAP) SDK, which no registry serves: this device has no
// registered device data, so every key answers null.
package com.amazon.identity.auth.device.api;

import android.content.Context;

public class DeviceDataStore {

    private static DeviceDataStore sInstance;

    private DeviceDataStore() {
    }

    public static synchronized DeviceDataStore getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DeviceDataStore();
        }
        return sInstance;
    }

    /**
     * Returns the value stored under the key, or null when there is none.
     */
    public String getValue(String key) throws DeviceDataStoreException {
        return null;
    }
}
