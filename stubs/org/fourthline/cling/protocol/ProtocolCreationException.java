// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: a message no
// protocol handles.
package org.fourthline.cling.protocol;

public class ProtocolCreationException extends Exception {

    public ProtocolCreationException(String message) {
        super(message);
    }
}
