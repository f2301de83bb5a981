// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: a device found
// on the network.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.DeviceType;

public class RemoteDevice extends Device<RemoteDeviceIdentity> {

    /**
     * A device known only by its advertisement, before its description is read.
     */
    public RemoteDevice(RemoteDeviceIdentity identity, DeviceDetails details) {
        this(identity, null, details, null);
    }

    public RemoteDevice(RemoteDeviceIdentity identity, DeviceType type, DeviceDetails details,
            Service[] services) {
        super(identity, type, details, services);
    }
}
