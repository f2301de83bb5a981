// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: a device or
// service model that is not valid.
package org.fourthline.cling.model;

public class ValidationException extends Exception {
}
