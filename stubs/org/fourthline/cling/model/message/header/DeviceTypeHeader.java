// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: a search or
// notification target that is a device type.
package org.fourthline.cling.model.message.header;

import org.fourthline.cling.model.types.DeviceType;

public class DeviceTypeHeader extends UpnpHeader<DeviceType> {

    @Override
    public void setString(String s) {
        DeviceType type = DeviceType.valueOf(s);
        if (type == null) {
            throw new IllegalArgumentException("Not a device type: " + s);
        }
        setValue(type);
    }
}
