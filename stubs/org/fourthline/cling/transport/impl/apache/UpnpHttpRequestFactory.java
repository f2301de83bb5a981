// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: makes HttpCore
// requests for the HTTP methods that UPnP uses.
package org.fourthline.cling.transport.impl.apache;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestFactory;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.RequestLine;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;

public class UpnpHttpRequestFactory implements HttpRequestFactory {

    private static final List<String> BODILESS = Arrays.asList("GET", "HEAD", "SUBSCRIBE", "UNSUBSCRIBE");
    private static final List<String> WITH_BODY = Arrays.asList("POST", "NOTIFY");

    @Override
    public HttpRequest newHttpRequest(RequestLine requestLine) throws MethodNotSupportedException {
        String method = requestLine.getMethod().toUpperCase(Locale.ROOT);
        if (BODILESS.contains(method)) {
            return new BasicHttpRequest(requestLine);
        }
        if (WITH_BODY.contains(method)) {
            return new BasicHttpEntityEnclosingRequest(requestLine);
        }
        throw new MethodNotSupportedException(method + " method not supported");
    }

    @Override
    public HttpRequest newHttpRequest(String method, String uri) throws MethodNotSupportedException {
        String upper = method.toUpperCase(Locale.ROOT);
        if (BODILESS.contains(upper)) {
            return new BasicHttpRequest(method, uri);
        }
        if (WITH_BODY.contains(upper)) {
            return new BasicHttpEntityEnclosingRequest(method, uri);
        }
        throw new MethodNotSupportedException(method + " method not supported");
    }
}
