// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: data that
// the stack cannot handle.
package org.fourthline.cling.model;

public class UnsupportedDataException extends RuntimeException {

    public UnsupportedDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
