// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: an HttpCore
// request's headers as a map.
package org.fourthline.cling.transport.impl.apache;

import java.util.LinkedHashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpRequest;

public class HeaderUtil {

    public static Map<String, List<String>> get(HttpRequest request) {
        Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
        for (Header header : request.getAllHeaders()) {
            List<String> values = headers.get(header.getName());
            if (values == null) {
                values = new ArrayList<String>();
                headers.put(header.getName(), values);
            }
            values.add(header.getValue());
        }
        return headers;
    }
}
