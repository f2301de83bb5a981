// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: what a device
// tells about itself in its description, and, for a DIAL server, the Application-URL header that
// comes with the description, and the device information header.
package org.fourthline.cling.model.meta;

import java.net.URI;
import java.net.URL;

public class DeviceDetails {

    private final String friendlyName;
    private final ManufacturerDetails manufacturerDetails;
    private final ModelDetails modelDetails;
    private final String serialNumber;
    private final URL applicationURL;
    private final String draroRaInfo;

    public DeviceDetails(String friendlyName) {
        this(null, friendlyName, null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * The base URL, UPC, presentation URI and DLNA documents and capabilities are UPnP details
     * that this stack neither serves nor reads; they are not kept.
     */
    public DeviceDetails(URL baseURL, String friendlyName, ManufacturerDetails manufacturerDetails,
            ModelDetails modelDetails, String serialNumber, String upc, URI presentationURI,
            URL applicationURL, String draroRaInfo, String[] dlnaDocs, String dlnaCaps,
            String secProductCaps) {
        this.friendlyName = friendlyName;
        this.manufacturerDetails = manufacturerDetails;
        this.modelDetails = modelDetails;
        this.serialNumber = serialNumber;
        this.applicationURL = applicationURL;
        this.draroRaInfo = draroRaInfo;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public ManufacturerDetails getManufacturerDetails() {
        return manufacturerDetails;
    }

    public ModelDetails getModelDetails() {
        return modelDetails;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * The DIAL REST service's URL, from the Application-URL header; null for other devices.
     */
    public URL getApplicationURL() {
        return applicationURL;
    }

    /**
     * The device information that the device announces in its device information header.
     */
    public String getDraroRaInfo() {
        return draroRaInfo;
    }
}
