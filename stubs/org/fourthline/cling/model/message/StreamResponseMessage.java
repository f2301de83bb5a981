// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: an HTTP
// response.
package org.fourthline.cling.model.message;

public class StreamResponseMessage extends UpnpMessage<UpnpResponse> {

    public StreamResponseMessage(UpnpResponse operation) {
        super(operation);
    }
}
