/*
 * Turns a local cling device into a UPnP device-description XML string, and builds a RemoteDevice
 * from such a string. generate writes the root device's fields with an Android XmlSerializer,
 * leaving out any whose value is null, and gives each service fixed URLs derived from the UDN and
 * the service's position. describe reads with a pull parser, keeping a stack of open tags and a
 * count of nested device elements. Only fields directly inside the root device and its services
 * are kept, then combined with two values already known on the undescribed device.
 */
package com.amazon.whisperlink.android.upnp;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.fourthline.cling.binding.xml.DescriptorBindingException;
import org.fourthline.cling.binding.xml.DeviceDescriptorBinder;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.ManufacturerDetails;
import org.fourthline.cling.model.meta.ModelDetails;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.model.types.ServiceId;
import org.fourthline.cling.model.types.ServiceType;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Writes and reads UPnP (UDA 1.0) device descriptions: the root device's type, names, model, UDN
 * and services. Embedded devices and icons are not read.
 */
public class AmazonUDA10DeviceDescriptorBinderImpl implements DeviceDescriptorBinder {

    /**
     * The UDA 1.0 device namespace, set as the default namespace with an empty prefix so every
     * element is written without a prefix.
     */
    private static final String NS = "urn:schemas-upnp-org:device-1-0";

    @Override
    public String generate(LocalDevice device) throws DescriptorBindingException {
        try {
            XmlSerializer xml = Xml.newSerializer();
            StringWriter out = new StringWriter();
            xml.setOutput(out);
            xml.startDocument("UTF-8", null);
            xml.setPrefix("", NS);
            xml.startTag(NS, "root");
            xml.startTag(NS, "specVersion");
            element(xml, "major", "1");
            element(xml, "minor", "0");
            xml.endTag(NS, "specVersion");
            xml.startTag(NS, "device");
            DeviceDetails details = device.getDetails();
            ManufacturerDetails manufacturer = details.getManufacturerDetails();
            ModelDetails model = details.getModelDetails();
            // Each field goes through element, so a missing value, such as all model fields when
            // there are no model details, simply leaves its element out.
            element(xml, "deviceType", device.getType().toString());
            element(xml, "friendlyName", details.getFriendlyName());
            element(xml, "manufacturer", manufacturer == null ? null : manufacturer.getManufacturer());
            element(xml, "modelDescription", model == null ? null : model.getModelDescription());
            element(xml, "modelName", model == null ? null : model.getModelName());
            element(xml, "modelNumber", model == null ? null : model.getModelNumber());
            element(xml, "serialNumber", details.getSerialNumber());
            String udn = device.getIdentity().getUdn().toString();
            element(xml, "UDN", udn);
            Service[] services = device.getServices();
            // A device without services gets no serviceList element at all, not an empty one.
            if (services.length > 0) {
                xml.startTag(NS, "serviceList");
                for (int i = 0; i < services.length; i++) {
                    // Paths come from the UDN's identifier string and the service's index. For
                    // example, the third service of a device whose identifier is abc gets
                    // /dev/abc/svc/2 followed by /desc, /action and /event, so the order of
                    // getServices fixes the paths.
                    String path = "/dev/" + device.getIdentity().getUdn().getIdentifierString() + "/svc/" + i;
                    xml.startTag(NS, "service");
                    element(xml, "serviceType", services[i].getServiceType().toString());
                    element(xml, "serviceId", String.valueOf(services[i].getServiceId()));
                    element(xml, "SCPDURL", path + "/desc");
                    element(xml, "controlURL", path + "/action");
                    element(xml, "eventSubURL", path + "/event");
                    xml.endTag(NS, "service");
                }
                xml.endTag(NS, "serviceList");
            }
            xml.endTag(NS, "device");
            xml.endTag(NS, "root");
            xml.endDocument();
            return out.toString();
        } catch (IOException e) {
            throw new DescriptorBindingException("Cannot describe " + device, e);
        }
    }

    /**
     * Writes one text-only child element, or nothing when text is null, which spares the callers a
     * null check per field.
     */
    private static void element(XmlSerializer xml, String name, String text) throws IOException {
        if (text != null) {
            xml.startTag(NS, name).text(text).endTag(NS, name);
        }
    }

    @Override
    public RemoteDevice describe(RemoteDevice undescribedDevice, String descriptorXml)
            throws DescriptorBindingException {
        // fields holds the root device's own values by element name; service collects the values
        // of the service being read and is emptied at that service's end tag.
        Map<String, String> fields = new HashMap<String, String>();
        List<Service> services = new ArrayList<Service>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(descriptorXml));
            // open is the stack of tags started but not yet ended, and its top is the parent of
            // each new start tag.
            List<String> open = new ArrayList<String>();
            // Depth of nested device elements: 1 means inside the root device, while 2 or more
            // means inside an embedded device, whose fields are ignored.
            int devices = 0;
            Map<String, String> service = new HashMap<String, String>();
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    String parent = open.isEmpty() ? null : open.get(open.size() - 1);
                    // nextText reads the field's text and leaves the parser on the field's end
                    // tag, which the loop's next call then skips. The field therefore must not be
                    // pushed, and continue skips the push, keeping open in step with the end tags
                    // the loop does see.
                    if (devices == 1 && ("device".equals(parent) || "service".equals(parent))
                            && isField(name)) {
                        ("device".equals(parent) ? fields : service).put(name, parser.nextText().trim());
                        continue;
                    }
                    if (name.equals("device")) {
                        devices++;
                    }
                    open.add(name);
                } else if (event == XmlPullParser.END_TAG) {
                    // Every end tag seen here matches a pushed start tag, because fields read with
                    // nextText never reach this branch.
                    String name = open.remove(open.size() - 1);
                    if (name.equals("device")) {
                        devices--;
                    } else if (name.equals("service") && devices == 1) {
                        ServiceType type = ServiceType.valueOf(String.valueOf(service.get("serviceType")));
                        if (type != null) {
                            services.add(new Service(type, ServiceId.valueOf(String.valueOf(service.get("serviceId")))));
                        }
                        service.clear();
                    }
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new DescriptorBindingException("Cannot read the description of "
                    + undescribedDevice.getIdentity().getUdn(), e);
        }
        // A description without deviceType is rejected, while each other field may be missing and
        // then becomes null in the details.
        DeviceType type = fields.containsKey("deviceType") ? DeviceType.valueOf(fields.get("deviceType")) : null;
        if (type == null) {
            throw new DescriptorBindingException("No device type in the description of "
                    + undescribedDevice.getIdentity().getUdn());
        }
        // The application URL and the other info value are not in the description, so they are
        // carried over from the undescribed device.
        DeviceDetails known = undescribedDevice.getDetails();
        // ModelDetails is always built, with null parts when model elements are missing;
        // ManufacturerDetails only when a manufacturer was read.
        DeviceDetails details = new DeviceDetails(null, fields.get("friendlyName"),
                fields.containsKey("manufacturer") ? new ManufacturerDetails(fields.get("manufacturer")) : null,
                new ModelDetails(fields.get("modelName"), fields.get("modelDescription"), fields.get("modelNumber")),
                fields.get("serialNumber"), null, null, known.getApplicationURL(), known.getDraroRaInfo(),
                null, null, null);
        // The identity, and so the UDN, comes from the undescribed device; the UDN element in the
        // XML is walked past and not stored.
        return new RemoteDevice(undescribedDevice.getIdentity(), type, details,
                services.toArray(new Service[services.size()]));
    }

    /**
     * Names of the elements whose text describe keeps; any other child, such as UDN or SCPDURL, is
     * pushed and walked through without being stored.
     */
    private static boolean isField(String name) {
        return name.equals("deviceType") || name.equals("friendlyName") || name.equals("manufacturer")
                || name.equals("modelName") || name.equals("modelNumber") || name.equals("modelDescription")
                || name.equals("serialNumber") || name.equals("serviceType") || name.equals("serviceId");
    }
}
