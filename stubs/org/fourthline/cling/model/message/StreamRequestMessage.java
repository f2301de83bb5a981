// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: an HTTP
// request.
package org.fourthline.cling.model.message;

import java.net.URI;

public class StreamRequestMessage extends UpnpMessage<UpnpRequest> {

    public StreamRequestMessage(UpnpRequest.Method method, URI uri) {
        super(new UpnpRequest(method, uri));
    }

    public URI getUri() {
        return getOperation().getURI();
    }
}
