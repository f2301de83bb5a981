// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: a service of a
// local device. This stack answers no control or eventing, so a service has no actions or state
// variables: both are null.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.ServiceId;
import org.fourthline.cling.model.types.ServiceType;

public class LocalService<T> extends Service {

    public LocalService(ServiceType serviceType, ServiceId serviceId, Object[] actions,
            Object[] stateVariables) {
        super(serviceType, serviceId);
    }
}
