// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: a remote
// device's identity, with where its description is.
package org.fourthline.cling.model.meta;

import java.net.URL;

import org.fourthline.cling.model.types.UDN;

public class RemoteDeviceIdentity extends DeviceIdentity {

    private final URL descriptorURL;

    public RemoteDeviceIdentity(UDN udn, int maxAgeSeconds, URL descriptorURL) {
        super(udn, maxAgeSeconds);
        this.descriptorURL = descriptorURL;
    }

    public URL getDescriptorURL() {
        return descriptorURL;
    }

    /**
     * The hardware address of the interface the device was found on: the stack does not learn it,
     * so null.
     */
    public byte[] getInterfaceMacAddress() {
        return null;
    }
}
