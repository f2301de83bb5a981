// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: a header
// of an HTTP or SSDP message, read into a value.
package org.fourthline.cling.model.message.header;

import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.model.types.ServiceType;

public abstract class UpnpHeader<T> {

    public enum Type {
        HOST("HOST"), MAX_AGE("CACHE-CONTROL"), LOCATION("LOCATION"), NT("NT"), NTS("NTS"),
        ST("ST"), USN("USN"), MAN("MAN"), MX("MX"), SERVER("SERVER"), EXT("EXT"),
        APPLICATION_URL("Application-URL"), EXT_AMAZON_DEVICE_INFO("X-AMAZON-DEVICE-INFO");

        private final String httpName;

        Type(String httpName) {
            this.httpName = httpName;
        }

        public String getHttpName() {
            return httpName;
        }
    }

    private T value;

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    /**
     * Reads the header's text into its value.
     *
     * @throws IllegalArgumentException when the text is not a value of this header
     */
    public abstract void setString(String s);

    public String getString() {
        return value.toString();
    }

    /**
     * The header of the type with the given text; null when the text is no value of it. A search
     * or notification target is read as a service or device type when it is one.
     */
    public static UpnpHeader newInstance(Type type, String headerValue) {
        UpnpHeader header;
        switch (type) {
            case ST:
            case NT:
                if (ServiceType.valueOf(headerValue) != null) {
                    header = new ServiceTypeHeader();
                } else if (DeviceType.valueOf(headerValue) != null) {
                    header = new DeviceTypeHeader();
                } else {
                    header = new TextHeader();
                }
                break;
            case LOCATION:
            case APPLICATION_URL:
                header = new LocationHeader();
                break;
            default:
                header = new TextHeader();
                break;
        }
        try {
            header.setString(headerValue.trim());
            return header;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static class TextHeader extends UpnpHeader<String> {
        @Override
        public void setString(String s) {
            setValue(s);
        }
    }
}
