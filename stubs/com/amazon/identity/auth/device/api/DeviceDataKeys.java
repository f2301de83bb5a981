// Stand-in for the device's sign-in (MAP) SDK, which no registry serves: the names of its
// device data entries.
package com.amazon.identity.auth.device.api;

public final class DeviceDataKeys {

    private DeviceDataKeys() {
    }

    public static String getDeviceTypeKeyForPackage(String packageName) {
        return "DeviceType/" + packageName;
    }
}
