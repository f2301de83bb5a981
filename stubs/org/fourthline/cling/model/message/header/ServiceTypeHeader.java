// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: a search or
// notification target that is a service type.
package org.fourthline.cling.model.message.header;

import org.fourthline.cling.model.types.ServiceType;

public class ServiceTypeHeader extends UpnpHeader<ServiceType> {

    ServiceTypeHeader() {
    }

    public ServiceTypeHeader(ServiceType value) {
        setValue(value);
    }

    @Override
    public void setString(String s) {
        ServiceType type = ServiceType.valueOf(s);
        if (type == null) {
            throw new IllegalArgumentException("Not a service type: " + s);
        }
        setValue(type);
    }
}
