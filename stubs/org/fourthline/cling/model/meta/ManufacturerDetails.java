// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: who made a
// device.
package org.fourthline.cling.model.meta;

public class ManufacturerDetails {

    private final String manufacturer;

    public ManufacturerDetails(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getManufacturer() {
        return manufacturer;
    }
}
