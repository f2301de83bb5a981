/*
 * Holds the content URI, under the provider's authority, from which the platform reads and watches
 * local device information.
 */
package com.amazon.whisperlink.port.android;

import android.net.Uri;

/**
 * The contract of the device information provider.
 */
public class WhisperLinkDeviceInfo {
    public static final String AUTHORITY = "com.amazon.whisperlink.deviceinfo.provider";

    public static class Device {
        public static final Uri DEVICE_URI = Uri.parse("content://" + AUTHORITY + "/device");
    }
}
