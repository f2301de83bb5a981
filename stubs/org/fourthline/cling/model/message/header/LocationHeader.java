// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: a header
// that holds a URL.
package org.fourthline.cling.model.message.header;

import java.net.MalformedURLException;
import java.net.URL;

public class LocationHeader extends UpnpHeader<URL> {

    LocationHeader() {
    }

    public LocationHeader(String s) {
        setString(s);
    }

    @Override
    public void setString(String s) {
        try {
            setValue(new URL(s));
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Not a URL: " + s, e);
        }
    }
}
