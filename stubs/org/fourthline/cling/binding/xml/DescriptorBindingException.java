// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: a
// description that cannot be written or read.
package org.fourthline.cling.binding.xml;

public class DescriptorBindingException extends Exception {

    public DescriptorBindingException(String message) {
        super(message);
    }

    public DescriptorBindingException(String message, Throwable cause) {
        super(message, cause);
    }
}
