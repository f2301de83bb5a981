package com.amazon.whisperlink.platform;

import com.amazon.whisperlink.service.Device;

/**
 * The device-specific part of a platform, created and driven by {@link PlatformManager}.
 */
public interface WPPlatform {

    void initialize(Object platformObject);

    void start();

    void stop();

    /**
     * The local device without routes, or null before its information is known.
     */
    Device getLocalDevice();

    /**
     * The id of the application the platform runs in.
     */
    String getAppId();

    /**
     * The key material of the secure channels.
     */
    PasswordProvider getPasswordProvider();
}
