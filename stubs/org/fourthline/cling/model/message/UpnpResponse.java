// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: a response's
// status.
package org.fourthline.cling.model.message;

public class UpnpResponse extends UpnpOperation {

    private final int statusCode;
    private final String statusMessage;

    public UpnpResponse(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
