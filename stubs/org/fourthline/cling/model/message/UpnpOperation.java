// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: the start
// line of an HTTP or SSDP message.
package org.fourthline.cling.model.message;

public abstract class UpnpOperation {

    private int httpMinorVersion = 1;

    public int getHttpMinorVersion() {
        return httpMinorVersion;
    }

    public void setHttpMinorVersion(int httpMinorVersion) {
        this.httpMinorVersion = httpMinorVersion;
    }
}
