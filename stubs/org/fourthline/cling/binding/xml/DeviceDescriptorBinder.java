// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: writes a
// local device's description and reads a remote device's.
package org.fourthline.cling.binding.xml;

import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;

public interface DeviceDescriptorBinder {

    String generate(LocalDevice device) throws DescriptorBindingException;

    /**
     * The device described by the XML. What the undescribed device holds that the XML does not
     * tell (its identity, and details from the headers of the answer) is kept.
     */
    RemoteDevice describe(RemoteDevice undescribedDevice, String descriptorXml)
            throws DescriptorBindingException;
}
