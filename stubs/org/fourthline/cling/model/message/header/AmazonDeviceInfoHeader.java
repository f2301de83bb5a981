// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: the header in
// which a device tells its device information (a text record).
package org.fourthline.cling.model.message.header;

public class AmazonDeviceInfoHeader extends UpnpHeader<String> {

    public AmazonDeviceInfoHeader(String value) {
        setValue(value);
    }

    @Override
    public void setString(String s) {
        setValue(s);
    }
}
