// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: a UPnP
// device type, urn:<namespace>:device:<type>:<version>.
package org.fourthline.cling.model.types;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceType {

    private static final Pattern PATTERN = Pattern.compile("urn:([^:]+):device:([^:]+):([0-9]+)");

    private final String namespace;
    private final String type;
    private final int version;

    public DeviceType(String namespace, String type, int version) {
        this.namespace = namespace;
        this.type = type;
        this.version = version;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getType() {
        return type;
    }

    public String getDisplayString() {
        return type;
    }

    /**
     * The device type that the text names, or null.
     */
    public static DeviceType valueOf(String s) {
        // A text that does not match gives null in this stub, unlike Cling, whose valueOf throws
        // InvalidValueException when it can read no device type.
        Matcher m = PATTERN.matcher(s.trim());
        return m.matches() ? new DeviceType(m.group(1), m.group(2), Integer.parseInt(m.group(3))) : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DeviceType && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return "urn:" + namespace + ":device:" + type + ":" + version;
    }
}
