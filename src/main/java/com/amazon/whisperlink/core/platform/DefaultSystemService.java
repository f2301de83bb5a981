/*
 * Base class for system services. The constructor takes the service description from the subclass
 * hook, registration goes through the platform registrar's system-service call, and every
 * connection gets a ten-second timeout.
 */
package com.amazon.whisperlink.core.platform;

import com.amazon.whisperlink.internal.RegistrarService;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.services.DefaultService;
import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TWpObjectCacheChannelFactory;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.TException;

public abstract class DefaultSystemService extends DefaultService {

    /**
     * The default connection timeout for system services (in milliseconds).
     */
    private static final int DEFAULT_SYSTEM_SERVICE_TIMEOUT_IN_MILLIS =
            (int) TimeUnit.SECONDS.toMillis(10);

    protected DefaultSystemService() {
        super(null);
        // This abstract call runs inside the superclass constructor, so a subclass override
        // executes before that subclass's own field initializers and must not depend on them.
        description = getSystemServiceDescription();
    }

    public abstract Description getSystemServiceDescription();

    @Override
    public WPProcessor.TransportPermission allowTransport(TInternalCommunicationChannelFactory c) {
        // Only the object cache channel is granted ALLOW; every other channel id yields DEFAULT.
        return c.getCommunicationChannelId().equals(TWpObjectCacheChannelFactory.CHANNEL_ID)
                ? WPProcessor.TransportPermission.ALLOW : WPProcessor.TransportPermission.DEFAULT;
    }

    @Override
    public void initialize(Object context) {

    }

    @Override
    public void register(Registrar.Iface registrar, List<String> transports)
            throws TException {
        // This requires PlatformCoreManager to already hold a platform when register is called.
        RegistrarService registrarService = PlatformCoreManager.getPlatform().getRegistrar();
        registrarService.registerSystemService(description, transports);
    }

    @Override
    public int getConnectionTimeout() {
        // TimeUnit converts ten seconds, so this returns 10000.
        return DEFAULT_SYSTEM_SERVICE_TIMEOUT_IN_MILLIS;
    }
}
