// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: a request's
// method and URI.
package org.fourthline.cling.model.message;

import java.net.URI;

public class UpnpRequest extends UpnpOperation {

    public enum Method {
        GET("GET"), POST("POST"), NOTIFY("NOTIFY"), MSEARCH("M-SEARCH"), SUBSCRIBE("SUBSCRIBE"),
        UNSUBSCRIBE("UNSUBSCRIBE"), UNKNOWN("UNKNOWN");

        private final String httpName;

        Method(String httpName) {
            this.httpName = httpName;
        }

        public String getHttpName() {
            return httpName;
        }

        public static Method getByHttpName(String httpName) {
            for (Method method : values()) {
                if (method.httpName.equalsIgnoreCase(httpName)) {
                    return method;
                }
            }
            return UNKNOWN;
        }
    }

    private final Method method;
    private final URI uri;

    public UpnpRequest(Method method) {
        this(method, null);
    }

    public UpnpRequest(Method method, URI uri) {
        this.method = method;
        this.uri = uri;
    }

    public Method getMethod() {
        return method;
    }

    public URI getURI() {
        return uri;
    }
}
