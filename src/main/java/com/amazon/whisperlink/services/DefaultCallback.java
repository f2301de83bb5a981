package com.amazon.whisperlink.services;

import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.Registrar;

import java.util.List;

import org.apache.thrift.TException;

/**
 * Base of a callback: the registrar names it when it registers, and a service calls it back
 * through the {@link DeviceCallback} that {@link #getRegisteredCallback} returns.
 */
public abstract class DefaultCallback extends DefaultService {
    private static final short CALLBACK_VERSION = 1;

    private volatile DeviceCallback registeredCallback;

    public DefaultCallback() {
        super(null);
    }

    /**
     * The callback's access level and version; its sid comes from the registrar.
     */
    @Override
    public Description getDescription() {
        if (registeredCallback != null) {
            return registeredCallback.getCallbackService();
        }
        Description callbackDescription = new Description();
        callbackDescription.setAccessLevel(AccessLevel.HIDDEN.getValue());
        callbackDescription.setVersion(CALLBACK_VERSION);
        return callbackDescription;
    }

    /**
     * Registers on the first of the channels.
     */
    @Override
    public void register(Registrar.Iface registrar, List<String> channelIds) throws TException {
        Description template = getDescription();
        PlatformManager platform = PlatformManager.getPlatform();
        registeredCallback = registrar.registerCallback(platform == null ? null : platform.getAppId(),
                channelIds.get(0), template.getAccessLevel(), template.getVersion());
    }

    public DeviceCallback getRegisteredCallback() {
        return registeredCallback;
    }
}
