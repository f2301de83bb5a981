// Stand-in for the device's sign-in (MAP) SDK, which no registry serves: a failed device data
// lookup.
package com.amazon.identity.auth.device.api;

public class DeviceDataStoreException extends Exception {
}
