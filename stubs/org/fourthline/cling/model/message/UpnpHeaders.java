// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: a
// message's headers, by name in any case.
package org.fourthline.cling.model.message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.fourthline.cling.model.message.header.UpnpHeader;

public class UpnpHeaders extends TreeMap<String, List<String>> {

    public UpnpHeaders() {
        super(String.CASE_INSENSITIVE_ORDER);
    }

    public UpnpHeaders(Map<String, List<String>> headers) {
        this();
        putAll(headers);
    }

    public void add(String name, String value) {
        List<String> values = get(name);
        if (values == null) {
            values = new ArrayList<String>();
            put(name, values);
        }
        values.add(value);
    }

    public void add(UpnpHeader.Type type, UpnpHeader header) {
        add(type.getHttpName(), header.getString());
    }

    public String getFirstValue(String name) {
        List<String> values = get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /**
     * The first header of the type, read into its value; null when absent or unreadable.
     */
    public UpnpHeader getFirstHeader(UpnpHeader.Type type) {
        String value = getFirstValue(type.getHttpName());
        return value == null ? null : UpnpHeader.newInstance(type, value);
    }
}
