// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: the
// configuration of an Android UPnP service. The application supplies the description binder and
// the HTTP server.
package org.fourthline.cling.android;

import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.binding.xml.DeviceDescriptorBinder;
import org.fourthline.cling.model.message.UpnpHeaders;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.transport.spi.NetworkAddressFactory;

public abstract class AndroidUpnpServiceConfiguration implements UpnpServiceConfiguration {

    private DeviceDescriptorBinder deviceDescriptorBinderUDA10;
    private ExecutorService executor;

    protected abstract DeviceDescriptorBinder createDeviceDescriptorBinderUDA10();

    /**
     * The loopback address, with an HTTP port picked by the system.
     */
    @Override
    public NetworkAddressFactory createNetworkAddressFactory() {
        // Unlike Cling, which binds to the device's non-loopback network interfaces, this stub
        // binds only to the loopback address.
        return new NetworkAddressFactory(InetAddress.getLoopbackAddress(), 0);
    }

    @Override
    public synchronized DeviceDescriptorBinder getDeviceDescriptorBinderUDA10() {
        if (deviceDescriptorBinderUDA10 == null) {
            deviceDescriptorBinderUDA10 = createDeviceDescriptorBinderUDA10();
        }
        return deviceDescriptorBinderUDA10;
    }

    @Override
    public ServiceType[] getExclusiveServiceTypes() {
        return null;
    }

    @Override
    public UpnpHeaders getExtraDeviceHeaders(LocalDevice device) {
        return null;
    }

    @Override
    public synchronized ExecutorService getAsyncProtocolExecutor() {
        if (executor == null) {
            executor = Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "UpnpProtocol");
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        return executor;
    }

    @Override
    public synchronized void shutdown() {
        if (executor != null) {
            executor.shutdownNow();
        }
    }
}
