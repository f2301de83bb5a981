// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: a device that
// this stack serves.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.DeviceType;

public class LocalDevice extends Device<DeviceIdentity> {

    public LocalDevice(DeviceIdentity identity, DeviceType type, DeviceDetails details,
            LocalService[] services) {
        super(identity, type, details, services);
    }
}
