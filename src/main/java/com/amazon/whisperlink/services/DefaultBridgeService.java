package com.amazon.whisperlink.services;

import com.amazon.whisperlink.core.platform.DefaultSystemService;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Flags;
import com.amazon.whisperlink.service.Security;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;
import com.amazon.whisperlink.transport.TWpObjectCacheTransport;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import org.apache.thrift.transport.TTransport;

/**
 * A service that this device serves for other devices that an explorer found: apps here call it as
 * a service of such a device (a LOCAL service that requires a device), and each connection names
 * that device, the target of its calls.
 */
public abstract class DefaultBridgeService extends DefaultSystemService {

    protected DefaultBridgeService(String sid) {
        description = new Description(sid, sid, AccessLevel.LOCAL.getValue(), Security.NO_ENCRYPTION.getValue(),
                Flags.REQUIRE_DEVICE.getValue(), (short) 1);
    }

    @Override
    public Description getSystemServiceDescription() {
        return description;
    }

    /**
     * The device that the current call is for, as this device knows it; null off a call or when
     * the device is unknown.
     */
    public Device getTargetDevice() {
        TTransport transport = WPServer.getCurrentTransport();
        String uuid = null;
        if (transport instanceof TWhisperLinkTransport) {
            uuid = ((TWhisperLinkTransport) transport).getTargetUUID();
        } else if (transport instanceof TWpObjectCacheTransport) {
            uuid = ((TWpObjectCacheTransport) transport).getTargetUUID();
        }
        return uuid == null ? null : WhisperLinkUtil.getDevice(uuid);
    }
}
