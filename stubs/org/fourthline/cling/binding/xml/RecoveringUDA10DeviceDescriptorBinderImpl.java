// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: reads a
// description through another binder, and when that fails, once more without what devices put
// around the XML (leading bytes such as a byte order mark, trailing text).
package org.fourthline.cling.binding.xml;

import java.util.logging.Logger;

import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;

public class RecoveringUDA10DeviceDescriptorBinderImpl implements DeviceDescriptorBinder {

    private static final Logger log = Logger.getLogger(
            RecoveringUDA10DeviceDescriptorBinderImpl.class.getName());

    private final DeviceDescriptorBinder binder;

    public RecoveringUDA10DeviceDescriptorBinderImpl(DeviceDescriptorBinder binder) {
        this.binder = binder;
    }

    @Override
    public String generate(LocalDevice device) throws DescriptorBindingException {
        return binder.generate(device);
    }

    @Override
    public RemoteDevice describe(RemoteDevice undescribedDevice, String descriptorXml)
            throws DescriptorBindingException {
        try {
            return binder.describe(undescribedDevice, descriptorXml);
        } catch (DescriptorBindingException e) {
            int start = descriptorXml.indexOf('<');
            int end = descriptorXml.lastIndexOf('>');
            if (start < 0 || end < start || (start == 0 && end == descriptorXml.length() - 1)) {
                throw e;
            }
            log.warning("Reading the description again without what surrounds its XML: " + e);
            return binder.describe(undescribedDevice, descriptorXml.substring(start, end + 1));
        }
    }
}
