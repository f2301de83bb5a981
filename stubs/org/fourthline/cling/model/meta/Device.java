// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: a UPnP
// device: its identity, type, details and services.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.model.types.ServiceType;

public abstract class Device<I extends DeviceIdentity> {

    private final I identity;
    private final DeviceType type;
    private final DeviceDetails details;
    private final Service[] services;

    protected Device(I identity, DeviceType type, DeviceDetails details, Service[] services) {
        this.identity = identity;
        this.type = type;
        this.details = details == null ? new DeviceDetails(null) : details;
        this.services = services == null ? new Service[0] : services;
    }

    public I getIdentity() {
        return identity;
    }

    public DeviceType getType() {
        return type;
    }

    public DeviceDetails getDetails() {
        return details;
    }

    public Service[] getServices() {
        return services;
    }

    public Service findService(ServiceType serviceType) {
        for (Service service : services) {
            if (service.getServiceType().equals(serviceType)) {
                return service;
            }
        }
        return null;
    }

    /**
     * Manufacturer, model name and number as far as known; else the friendly name.
     */
    public String getDisplayString() {
        StringBuilder sb = new StringBuilder();
        ManufacturerDetails manufacturer = details.getManufacturerDetails();
        ModelDetails model = details.getModelDetails();
        for (String part : new String[] { manufacturer == null ? null : manufacturer.getManufacturer(),
                model == null ? null : model.getModelName(), model == null ? null : model.getModelNumber() }) {
            if (part != null) {
                sb.append(sb.length() == 0 ? "" : " ").append(part);
            }
        }
        return sb.length() == 0 ? details.getFriendlyName() : sb.toString();
    }

    /**
     * The targets that the device is advertised and found under: root device, UDN, device type and
     * service types.
     */
    public String[] getTargets() {
        String[] targets = new String[3 + services.length];
        targets[0] = "upnp:rootdevice";
        targets[1] = identity.getUdn().toString();
        targets[2] = type.toString();
        for (int i = 0; i < services.length; i++) {
            targets[3 + i] = services[i].getServiceType().toString();
        }
        return targets;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + identity.getUdn() + " " + type;
    }
}
