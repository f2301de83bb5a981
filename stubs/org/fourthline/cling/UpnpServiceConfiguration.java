// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: what a UPnP
// stack is built from.
package org.fourthline.cling;

import java.util.concurrent.ExecutorService;

import org.fourthline.cling.binding.xml.DeviceDescriptorBinder;
import org.fourthline.cling.model.message.UpnpHeaders;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.transport.spi.NetworkAddressFactory;
import org.fourthline.cling.transport.spi.StreamServer;

public interface UpnpServiceConfiguration {

    /**
     * The address the stack binds to; SSDP runs on the interface that holds it.
     */
    NetworkAddressFactory createNetworkAddressFactory();

    /**
     * The HTTP server that serves the local devices' descriptions.
     */
    StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory);

    DeviceDescriptorBinder getDeviceDescriptorBinderUDA10();

    /**
     * Only devices that advertise one of these service types are discovered; null: all devices.
     */
    ServiceType[] getExclusiveServiceTypes();

    /**
     * Headers added to the answer that carries a local device's description, or null.
     */
    UpnpHeaders getExtraDeviceHeaders(LocalDevice device);

    /**
     * Runs received messages, HTTP connections and description retrievals.
     */
    ExecutorService getAsyncProtocolExecutor();

    void shutdown();
}
