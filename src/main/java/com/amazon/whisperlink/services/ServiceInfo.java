package com.amazon.whisperlink.services;

import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Flags;
import com.amazon.whisperlink.service.Security;
import com.amazon.whisperlink.util.ThriftEnumBitFieldUtil;

/**
 * Reads the routing rules out of a service description.
 */
public class ServiceInfo {
    private final Description description;

    public ServiceInfo(Description description) {
        this.description = description;
    }

    public String getServiceId() {
        return description.getSid();
    }

    /**
     * The service takes connections only from devices that this device has discovered.
     */
    public boolean requireSymmetricDiscovery() {
        return ThriftEnumBitFieldUtil.contains(description.getFlags(), Flags.REQUIRE_DEVICE_CONN_INFO);
    }

    /**
     * The service may be called from this device only.
     */
    public boolean isLocalAccessLevel() {
        return ThriftEnumBitFieldUtil.contains(description.getAccessLevel(), AccessLevel.LOCAL);
    }

    /**
     * The service takes connections from other devices on secure channels only.
     */
    public boolean requireExternalEncryption() {
        return ThriftEnumBitFieldUtil.contains(description.getSecurity(), Security.EXTERNAL_ENCRYPTION);
    }
}
