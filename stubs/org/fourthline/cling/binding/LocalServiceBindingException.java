// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: a local
// service that cannot be bound to its implementation.
package org.fourthline.cling.binding;

public class LocalServiceBindingException extends RuntimeException {
}
