// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: a remote
// device's identity, with where its description is and the interface it was found on.
package org.fourthline.cling.model.meta;

import java.net.URL;

import org.fourthline.cling.model.types.UDN;

public class RemoteDeviceIdentity extends DeviceIdentity {

    private final URL descriptorURL;
    private final byte[] interfaceMacAddress;

    public RemoteDeviceIdentity(UDN udn, int maxAgeSeconds, URL descriptorURL, byte[] interfaceMacAddress) {
        super(udn, maxAgeSeconds);
        this.descriptorURL = descriptorURL;
        this.interfaceMacAddress = interfaceMacAddress;
    }

    public URL getDescriptorURL() {
        return descriptorURL;
    }

    /**
     * The hardware address of the interface the device was found on; null when it has none.
     */
    public byte[] getInterfaceMacAddress() {
        return interfaceMacAddress;
    }
}
