/*
 * Acts as a DIAL client offered as a Thrift service: each public call resolves the target device's
 * "dial" route to a base URL, appends the application name as a path element, and talks to the
 * device over HTTP. Status, install and stop first GET the application resource, parse its XML
 * into an ApplicationInfo and branch on its state; launch POSTs the caller's data directly. Every
 * request goes through doHttpTransaction, which builds it, runs it on the one shared
 * AndroidHttpClient with a handler that keeps the status and body, and resends once on a 500.
 * Failures inside the request path are logged and become ERROR or false.
 */
package com.amazon.whisperlink.core.android.dial;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.service.dial.ApplicationStatus;
import com.amazon.whisperlink.services.DefaultBridgeService;
import com.amazon.whisperlink.util.StringUtil;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DialClientService extends DefaultBridgeService implements
        com.amazon.whisperlink.service.dial.DialClientService.Iface {
    private static final String TAG = "DialClientService";
    private static final int CONNECTION_TIMEOUT = 2000;
    
    private static final String STATE_STOPPED = "stopped";
    private static final String STATE_RUNNING = "running";
    private static final String STATE_STARTING = "starting";
    /**
     * Unlike the three states above, this is a prefix: the rest of the state text after
     * "installable=" is the install URL.
     */
    private static final String STATE_INSTALLABLE = "installable=";
    private static final String DIAL_CHARSET = "UTF-8";
    private static final int SOCKET_TIMEOUT = 8000;
    private static final int MAX_CONNECT_RETRIES = 3;

    /**
     * Created once in the constructor and shared by every request this service sends.
     */
    protected final AndroidHttpClient mHttpClient;

    /**
     * Holds what the response handler captured; body stays null when the response has no entity or
     * its length is zero.
     */
    private static class ResponseData {
        StatusLine status;
        String body;
    }

    /**
     * Filled from the app info XML. An instance with every field unset stands for a 404, and
     * allowStop stays false unless an options element says otherwise.
     */
    private static class ApplicationInfo {
        String name;
        String state;
        boolean allowStop;
        String linkHref;
    }

    public DialClientService() {
        super("amzn.dial.client");
        mHttpClient = AndroidHttpClient.newInstance("Amazon Dial Client 1.0");
    }

    @Override
    public Object getProcessorImpl() {
        return this;
    }

    @Override
    public TProcessor createProcessor() {
        return new com.amazon.whisperlink.service.dial.DialClientService.Processor<DialClientService>(
                this);
    }

    @Override
    public ApplicationStatus getApplicationStatus(String applicationName) throws TException {
        ApplicationStatus status;
        Device dev = getTargetDevice();

        try {
            URI url = buildUri(dev, applicationName);
            ApplicationInfo info = getAppInfo(url);
            // null means no response, or a status other than 200 or 404, or XML whose root is not
            // service.
            if (info == null) {
                status = ApplicationStatus.ERROR;
            } else {
                // A 404 gives an empty ApplicationInfo, so a missing name means the device does
                // not know the app.
                if (info.name == null) {
                    status = ApplicationStatus.UNKNOWN_APP;
                } else if (!info.name.equals(applicationName)) {
                    status = ApplicationStatus.ERROR;
                } else {
                    // If a name arrives without a state element, equalsIgnoreCase throws here and
                    // the catch below turns that into ERROR.
                    if (info.state.equalsIgnoreCase(STATE_RUNNING)) {
                        status = ApplicationStatus.RUNNING;
                    } else if (info.state.equalsIgnoreCase(STATE_STARTING)) {
                        status = ApplicationStatus.STARTING;
                    } else if (info.state.equalsIgnoreCase(STATE_STOPPED)) {
                        status = ApplicationStatus.STOPPED;
                    } else if (info.state.toLowerCase(Locale.US).startsWith(STATE_INSTALLABLE)) {
                        status = ApplicationStatus.NOT_INSTALLED;
                    } else {
                        status = ApplicationStatus.ERROR;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception:", e);
            status = ApplicationStatus.ERROR;
        }

        return status;
    }

    @Override
    public boolean launchApplication(String applicationName, String applicationData) throws TException {
        boolean result = false;
        Device dev = getTargetDevice();

        try {
            URI url = buildUri(dev, applicationName);
            // applicationData is sent as the POST body. A null resData means the request never got
            // a response.
            ResponseData resData = doHttpTransaction("POST", url, applicationData);
            if (resData != null && (resData.status.getStatusCode() == 200
                    || resData.status.getStatusCode() == 201)) {
                result = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception:", e);
        }

        return result;
    }

    @Override
    public boolean installApplication(String applicationName) throws TException {
        boolean result = false;
        Device dev = getTargetDevice();

        try {
            URI url = buildUri(dev, applicationName);
            ApplicationInfo info = getAppInfo(url);
            // Only the installable state can be acted on. A missing or failed lookup, or any other
            // state, leaves result false.
            if (info == null || info.state == null
                    || !info.state.toLowerCase(Locale.US).startsWith(STATE_INSTALLABLE)) {
                // error or app is already installed
            } else {
                String installUrl = info.state.substring(STATE_INSTALLABLE.length());
                try {
                    url = new URI(installUrl);
                    ResponseData resData = doHttpTransaction("GET", url, null);
                    if (resData != null && resData.status.getStatusCode() == 200) {
                        result = true;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception:", e);
                }
            }
        } catch (TException e) {
            Log.e(TAG, "Exception:", e);
        } catch (Exception e) {
            Log.e(TAG, "Exception:", e);
        }

        return result;
    }

    @Override
    public boolean stopApplication(String applicationName) throws TException {
        boolean result = false;
        Device dev = getTargetDevice();

        try {
            URI uri = buildUri(dev, applicationName);
            ApplicationInfo info = getAppInfo(uri);
            // Both conditions must hold: the server must report running, and the XML must set
            // allowStop to true.
            if (info == null 
                    || info.state == null
                    || !info.state.equalsIgnoreCase(STATE_RUNNING)
                    || !info.allowStop) {
                // not running as per server, or Stop is not allowed.
            } else {
                try {
                    // Appends the link href to the app's path and drops any query or fragment. For
                    // example, /apps/Foo with href "run" becomes /apps/Foo/run.
                    URI newUri = new URI(uri.getScheme(), uri.getUserInfo(),
                            uri.getHost(), uri.getPort(), appendPath(
                                    uri.getPath(), info.linkHref), null, null);

                    ResponseData resData = doHttpTransaction("DELETE", newUri, null);
                    if (resData != null) {
                        // Only a 200 counts as a successful stop.
                        result = (resData.status.getStatusCode() == 200);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception:", e);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception:", e);
        }

        return result;
    }

    /**
     * Throws when the device has no routes, no "dial" route, or an empty URI for that route.
     * getTargetDevice runs outside the try blocks, but buildUri calls this inside them, so the
     * callers log the error and fall back to ERROR or false.
     */
    private String getDialAppURL(Device dev)
            throws TException {
        Map<String, Route> routes = dev.getRoutes();
        if (routes != null) {
            Route r = routes.get("dial");
            if (r != null) {
                String res = r.getUri();
                if (!StringUtil.isEmpty(res)) {
                    return res;
                }
            }
        }
        throw new TException("Not a Dial device");
    }

    /**
     * Adds a slash only when one is missing. "/apps" and "/apps/" with "Foo" both give
     * "/apps/Foo", and an empty path gives "/Foo".
     */
    private static String appendPath(String path, String element) {
        // append the new Path element
        StringBuilder builder = new StringBuilder(path);
        if (!path.endsWith("/")) {
            builder.append('/');
        }
        builder.append(element);

        return builder.toString();
    }

    /**
     * Rebuilds the URI from the route's scheme, user info, host and port with the extended path,
     * so any query or fragment on the route URL is dropped. Returns null when the route URL cannot
     * be parsed.
     */
    private URI buildUri(Device dev, String newPath)
            throws TException {
        URI res = null;
        String dialUrl = getDialAppURL(dev);

        try {
            // append the new Path element
            URI uriRoot = new URI(dialUrl);
            String path = appendPath(uriRoot.getPath(), newPath);

            res = new URI(uriRoot.getScheme(), uriRoot.getUserInfo(),
                    uriRoot.getHost(), uriRoot.getPort(), path, null, null);
        } catch (URISyntaxException e) {
            Log.e(TAG, "Exception:", e);
        }

        return res;
    }

    /**
     * A 200 response is parsed, and a 404 yields an empty info. Any other status or a failed
     * request returns null. Any exception, such as an XML parse error, is rethrown as TException;
     * the public callers catch it.
     */
    private ApplicationInfo getAppInfo(URI url) throws TException {
        try {
            ApplicationInfo appInfo = null;
            ResponseData resData = doHttpTransaction("GET", url, null);
            if (resData != null && resData.status.getStatusCode() == 200) {
                appInfo = parseAppInfo(resData);
            } else if (resData != null && resData.status.getStatusCode() == 404) {
                appInfo = new ApplicationInfo();
            }
            return appInfo;
        } catch (Exception e) {
            Log.e(TAG, "Exception:", e);
        }
        throw new TException("Bad Application URL");
    }

    /**
     * Returns null when the method is unsupported or on a protocol or I/O error. The resend reuses
     * the same request object, and its result replaces the first one even if it is another 500.
     */
    private ResponseData doHttpTransaction(String httpMethod, URI uri, String msgBody) {
        ResponseData resData = null;
        try {
            HttpUriRequest request = createHttpRequest(httpMethod, uri, msgBody);
            Log.d(TAG, "Sending HTTP request: " + httpMethod + " " + request.getURI());
            resData = mHttpClient.execute(request, createResponseHandler());
            // Send one more time if we got a Server error
            if (resData.status.getStatusCode() == 500) {
                Log.d(TAG, "Got Server error, re-sending HTTP request: " + httpMethod + " "
                        + request.getURI());
                resData = mHttpClient.execute(request, createResponseHandler());
            }
        } catch (MethodNotSupportedException ex) {
            Log.w(TAG, "Request aborted: " + ex.toString());
        } catch (ClientProtocolException e) {
            Log.w(TAG, "HTTP protocol exception executing request: " + httpMethod);
        } catch (IOException ex) {
            // connection has been closed or reset
            Log.e(TAG, "Client connection was aborted: " + ex.getMessage());
        }

        return resData;
    }

    /**
     * Method names are matched case-insensitively. Anything other than GET, POST or DELETE throws,
     * and doHttpTransaction turns that into a null result.
     */
    protected HttpUriRequest createHttpRequest(String httpMethod, URI uri, String body)
            throws MethodNotSupportedException {
        HttpUriRequest request;

        if ("GET".equalsIgnoreCase(httpMethod)) {
            request = new HttpGet(uri);
        } else if ("POST".equalsIgnoreCase(httpMethod)) {
            HttpEntityEnclosingRequest postRequest = new HttpPost(uri);
            try {
                // An empty or null body sends a POST with no entity. Otherwise the text is encoded
                // as UTF-8.
                if (!StringUtil.isEmpty(body)) {
                    StringEntity entity = new StringEntity(body, DIAL_CHARSET);
                    postRequest.setEntity(entity);
                }
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Exception:", e);
            }
            // POST requests always carry a text/plain Content-Type header.
            postRequest.addHeader(new BasicHeader("content-type", "text/plain"));

            request = (HttpUriRequest) postRequest;
        } else if ("DELETE".equalsIgnoreCase(httpMethod)) {
            request = new HttpDelete(uri);
        } else {
            throw new MethodNotSupportedException(httpMethod);
        }
        return request;
    }

    /**
     * A new handler is built for each execute call. It reads the entity fully into a string, so
     * the caller gets plain data rather than a live stream.
     */
    protected ResponseHandler<ResponseData> createResponseHandler() {
        return new ResponseHandler<ResponseData>() {
            public ResponseData handleResponse(final HttpResponse response)
                    throws IOException {
                final StatusLine statusLine = response.getStatusLine();
                Log.d(TAG, "Received HTTP response: " + statusLine);
                final ResponseData resData = new ResponseData();
                resData.status = statusLine;

                final HttpEntity entity = response.getEntity();
                if (entity != null) {
                    // A chunked body has no length (-1) and is read all the same
                    if (entity.getContentLength() != 0) {
                        resData.body = EntityUtils.toString(entity);
                        Log.d(TAG, "Response body:" + resData.body);
                    }
                }
                return resData;
            }
        };
    }

    /**
     * The first event read must be the start of a service element; otherwise the method returns
     * null. After that, it visits every start tag in the document to fill the fields.
     */
    private ApplicationInfo parseAppInfo(ResponseData resData)
            throws XmlPullParserException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        // Trimming strips whitespace around the body before parsing.
        xpp.setInput(new StringReader(resData.body.trim()));

        ApplicationInfo info = new ApplicationInfo();

        Log.d(TAG, "Parsing response: " + resData.body.trim());
        if ((xpp.next() == XmlPullParser.START_TAG)
                && (xpp.getName().equals("service"))) {
            // This looks at every start tag at any depth, not only direct children of service. If
            // a tag appears more than once, the last one wins.
            while (xpp.next() != XmlPullParser.END_DOCUMENT) {
                if (xpp.getEventType() == XmlPullParser.START_TAG) {
                    String tag = xpp.getName();
                    if (tag.equals("name")) {
                        // nextText moves past the end tag, so the loop continues from after this
                        // element.
                        info.name = xpp.nextText();
                    } else if (tag.equals("options")) {
                        String value = xpp
                                .getAttributeValue(null, "allowStop");
                        if (value != null) {
                            // parseBoolean is true only for "true" in any letter case; any other
                            // value sets false.
                            info.allowStop = Boolean.parseBoolean(value);
                        }
                    } else if (tag.equals("state")) {
                        info.state = xpp.nextText();
                    } else if (tag.equals("link")) {
                        info.linkHref = xpp.getAttributeValue(null, "href");
                    } else {
                        // Only the tag itself is skipped. Its child elements are still visited by
                        // the loop.
                        Log.w(TAG, "Unknown App info response XML, skipping "
                                + tag + " tag");
                    }
                }
            }
        } else {
            Log.e(TAG, "Invalid App info response XML, aborting.  Tag="
                    + xpp.getName() + ", tag type:" + xpp.getEventType());
            info = null;
        }

        return info;
    }
}
