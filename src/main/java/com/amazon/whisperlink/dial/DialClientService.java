/*
 * Queries, launches, installs and stops applications on a remote device over HTTP in the DIAL
 * style, and serves these operations through a Thrift processor. Each public operation turns the
 * target device's "dial" route into a base URL and appends the application name to form the
 * application URI. It then sends a GET, POST or DELETE through doHttpTransaction, which uses the
 * shared AndroidHttpClient. GET replies are parsed from XML by parseAppInfo into the private
 * ApplicationInfo holder, whose raw state string decides status, installability and stoppability.
 * The client is created with the object, and cleanup nulls it, so cleanup belongs after the last
 * request.
 */
package com.amazon.whisperlink.dial;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.service.dial.ApplicationStatus;
import com.amazon.whisperlink.service.dial.DialApplicationInfo;
import com.amazon.whisperlink.service.dial.DialError;
import com.amazon.whisperlink.service.dial.DialException;
import com.amazon.whisperlink.services.DefaultBridgeService;
import com.amazon.whisperlink.util.StringUtil;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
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

/**
 * Dial client implementation. Has a transient connection to a target Dial
 * device and can query for and launch applications on that device.
 */

public class DialClientService extends DefaultBridgeService implements com.amazon.whisperlink.service.dial.DialClientService.Iface {

    /**
     * Holds the fields parsed from one application-info reply, with the state kept as raw text and
     * read on demand. An instance with every field unset stands for an application the device
     * answered with 404.
     */
    private static class ApplicationInfo {
        boolean isInstallable() {
            return mState != null && mState.toLowerCase(Locale.US).startsWith(STATE_INSTALLABLE);
        }

        boolean isStoppable() {
            // Both conditions are needed: the state must be "running" in any case, and the options
            // tag must have allowed stopping. mAllowStop defaults to false, so a reply without an
            // options tag is never stoppable.
            return mState != null && mState.equalsIgnoreCase(STATE_RUNNING) && mAllowStop;
        }

        ApplicationStatus getApplicationStatus() {
            ApplicationStatus statusToReturn;

            // The all-unset instance built for a 404 falls into this branch, as does any state
            // text not matched below; for example "Running" gives RUNNING and "paused" gives
            // UNKNOWN_APP.
            if (mName == null || mState == null) {
                statusToReturn = ApplicationStatus.UNKNOWN_APP;
            } else if (mState.equalsIgnoreCase(STATE_RUNNING)) {
                statusToReturn = ApplicationStatus.RUNNING;
            } else if (mState.equalsIgnoreCase(STATE_STARTING)) {
                statusToReturn = ApplicationStatus.STARTING;
            } else if (mState.equalsIgnoreCase(STATE_STOPPED)) {
                statusToReturn = ApplicationStatus.STOPPED;
            } else if (mState.toLowerCase(Locale.US).startsWith(STATE_INSTALLABLE)) {
                statusToReturn = ApplicationStatus.NOT_INSTALLED;
            } else {
                statusToReturn = ApplicationStatus.UNKNOWN_APP;
            }
            return statusToReturn;
        }

        void putData(String key, String value) {
            // The map is created on the first key, so getAdditionalData returns null when the
            // reply had no additionalData; a repeated key overwrites the earlier value.
            if (mAdditionalData == null) {
                mAdditionalData = new HashMap<String, String>();
            }
            mAdditionalData.put(key, value);
        }

        Map<String, String> getAdditionalData() {
            return mAdditionalData;
        }

        String getName() {
            return mName;
        }

        void setName(String name) {
            this.mName = name;
        }

        String getVersion() {
            return mVersion;
        }

        void setVersion(String version) {
            this.mVersion = version;
        }

        boolean isAllowStop() {
            return mAllowStop;
        }

        void setAllowStop(boolean allowStop) {
            this.mAllowStop = allowStop;
        }

        String getState() {
            return mState;
        }

        void setState(String state) {
            this.mState = state;
        }

        String getLinkHref() {
            return mLink;
        }

        void setLinkHref(String linkHref) {
            this.mLink = linkHref;
        }

        private String mName;
        private String mVersion;
        private boolean mAllowStop;
        private String mState;
        private String mLink;
        private Map<String, String> mAdditionalData;
    }

    /**
     * Status line plus body text of one HTTP reply; mBody stays null when the reply carried no
     * entity.
     */
    private static class ResponseData {
        ResponseData(StatusLine status) {
            mStatus = status;
        }

        final StatusLine mStatus;
        String mBody;
    }

    private static final String  TAG  = "DialClientService";

    private static final String STATE_RUNNING = "running";
    private static final String STATE_STARTING = "starting";
    private static final String STATE_STOPPED = "stopped";
    /**
     * The text after this prefix in a state value is the URL that installApplication requests.
     */
    private static final String STATE_INSTALLABLE = "installable=";
    private static final String DIAL_CHARSET = "UTF-8";

    protected AndroidHttpClient mHttpClient = AndroidHttpClient.newInstance("Amazon Dial Client 1.0");

    public DialClientService() {
        super("amzn.dial.client");

    }

    /**
     * Releases the client if cleanup was never called; any Throwable is logged and swallowed, so a
     * failing cleanup also skips super.finalize.
     */
    @Override
    public void finalize() {
        try {
            cleanup();
            super.finalize();
        } catch (Throwable t) {
            Log.e(TAG, "Error in finalize, ignoring...", t);
        }
    }

    /**
     * A second call finds the field already null and does nothing.
     */
    public void cleanup() {
        if (mHttpClient != null) {
            mHttpClient.close();
            mHttpClient = null;
        }
    }

    @Override
    public Object getProcessorImpl() {
        return this;
    }

    /**
     * The processor dispatches incoming Thrift calls to the Iface methods of this object.
     */
    @Override
    public TProcessor createProcessor() {
        return new com.amazon.whisperlink.service.dial.DialClientService.Processor<com.amazon.whisperlink.service.dial.DialClientService.Iface>(this);
    }

    @Override
    public ApplicationStatus getApplicationStatus(String applicationName) throws TException {
        ApplicationStatus statusToReturn;
        try {
            DialApplicationInfo resultInfo = getApplicationInfo(applicationName);
            statusToReturn = resultInfo.getStatus();
        } catch (Exception e) {
            Log.e(TAG, "Exception:", e);
            statusToReturn = ApplicationStatus.ERROR;
        }
        return statusToReturn;
    }

    @Override
    public DialApplicationInfo getApplicationInfo(String applicationName) throws DialException, TException {
        // The result starts empty; when getAppInfo returns null (no reply, a status other than 200
        // or 404, or XML without a service root) it is returned with no fields set. A
        // DialException is rethrown as is, while any other exception becomes INTERNAL.
        Device device = getTargetDevice();
        DialApplicationInfo appInfoToReturn = new DialApplicationInfo();
        try {
            URI uri = buildUri(device, applicationName);
            ApplicationInfo appInfoFromDevice = getAppInfo(uri);

            if (appInfoFromDevice != null) {
                appInfoToReturn.setStatus(appInfoFromDevice.getApplicationStatus());

                appInfoToReturn.setAllowStop(appInfoFromDevice.isAllowStop());

                // Copied only when present, so the returned field stays unset when the reply had
                // no additionalData.
                if (appInfoFromDevice.getAdditionalData() != null) {
                    appInfoToReturn.setAdditionalData(appInfoFromDevice.getAdditionalData());
                }

                if (!StringUtil.isEmpty(appInfoFromDevice.getVersion())) {
                    appInfoToReturn.setDialVersion(appInfoFromDevice.getVersion());
                }
            }
        } catch (DialException e) {
            Log.e(TAG, "Dial Exception:", e);
            throw e;
        } catch (Exception e) {
            Log.e(TAG, "Exception:", e);
            throw new DialException(DialError.INTERNAL, e.getMessage());
        }

        return appInfoToReturn;
    }

    @Override
    public boolean launchApplication(String applicationName, String appUserData) throws TException {
        boolean launchSuccessful = false;
        Device device = getTargetDevice();
        try {
            URI uri = buildUri(device, applicationName);
            ResponseData rd = doHttpTransaction("POST", uri, appUserData);
            launchSuccessful = rd != null && (rd.mStatus.getStatusCode() == HttpStatus.SC_OK
                    || rd.mStatus.getStatusCode() == HttpStatus.SC_CREATED);
        } catch (Exception e) {
            Log.e(TAG, "Exception:", e);
        }
        return launchSuccessful;
    }

    @Override
    public boolean installApplication(String applicationName) throws TException {
        boolean installSuccessful = false;
        Device device = getTargetDevice();
        try {
            URI uri = buildUri(device, applicationName);
            ApplicationInfo appInfo = getAppInfo(uri);
            if (appInfo != null && appInfo.isInstallable()) {
                String appUrl = appInfo.getState().substring(STATE_INSTALLABLE.length());
                URI appStoreUri = new URI(appUrl);
                ResponseData rd = doHttpTransaction("GET", appStoreUri, null);
                installSuccessful = rd != null && rd.mStatus.getStatusCode() == HttpStatus.SC_OK;
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception:", e);
        }
        return installSuccessful;
    }

    @Override
    public boolean stopApplication(String applicationName) throws TException {
        Device device = getTargetDevice();
        try {
            URI uri = buildUri(device, applicationName);
            ApplicationInfo appInfo = getAppInfo(uri);
            // The device is asked for the current info first, and a DELETE is sent only when the
            // application is running and the reply allowed stopping.
            if (appInfo != null && appInfo.isStoppable()) {
                URI appUri = null;
                try {
                    // The link href may be relative, e.g.:
                    //    <link href="run" rel="run"/>
                    // In that case it is resolved against the application URI below.
                    appUri = new URI(appInfo.getLinkHref());
                } catch (URISyntaxException e) {
                    Log.w(TAG, "Link URI bad:" + appInfo.getLinkHref());
                }

                if (appUri == null || appUri.getHost() == null) {
                    appUri = new URI(uri.getScheme(),
                                    uri.getUserInfo(),
                                    uri.getHost(),
                                    uri.getPort(),
                                    appendPath(uri.getPath(), appInfo.getLinkHref()),
                                    null, null);
                }

                ResponseData rd = doHttpTransaction("DELETE", appUri, null);
                // Only 200 counts as stopped; no reply at all gives false.
                return rd == null ? false : rd.mStatus.getStatusCode() == HttpStatus.SC_OK;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception:", e);
        }
        return false;
    }

    /**
     * Looks up the route keyed "dial"; missing routes, a missing route or an empty URI each end in
     * the same INTERNAL "Not a Dial device" error.
     */
    private String getDialAppURL(Device dev) throws DialException {
        String appUrl = null;
        Map<String, Route> routes = dev.getRoutes();
        if (routes != null) {
            Route r = routes.get("dial");
            if (r != null) {
                appUrl = r.getUri();
                if(StringUtil.isEmpty(appUrl)) {
                    appUrl = null;
                }
            }
        }
        if(appUrl == null) {
            throw new DialException(DialError.INTERNAL, "Not a Dial device");
        }
        return appUrl;
    }

    /**
     * Adds a slash only when path lacks one, so "/apps" and "/apps/" both give "/apps/X" for "X",
     * and an empty path gives "/X". path must not be null.
     */
    private static String appendPath(String path, String relative) {
        if (!path.endsWith("/")) {
            path = path + "/";
        }
        return path + relative;
    }

    private URI buildUri(Device device, String applicationName) throws DialException {
        URI uri = null;
        String dialUrl = getDialAppURL(device);
        try {
            URI dialUri = new URI(dialUrl);

            // Rebuilding from components drops any query or fragment of the dial URL, and the
            // multi-argument constructor percent-quotes illegal characters, so an application name
            // with a space is encoded. If the dial URL does not parse, the error is logged and
            // null is returned.
            uri = new URI(dialUri.getScheme(),
                    dialUri.getUserInfo(),
                    dialUri.getHost(),
                    dialUri.getPort(),
                    appendPath(dialUri.getPath(), applicationName),
                    null, null);
        } catch (URISyntaxException e) {
            Log.e(TAG, "Exception:", e);
        }
        return uri;
    }

    private ApplicationInfo getAppInfo(URI uri) throws DialException {
        try {
            ApplicationInfo appInfo = null;
            ResponseData rd = doHttpTransaction("GET", uri, null);
            // 200 is parsed, 404 becomes the all-unset instance (UNKNOWN_APP), and any other
            // status or no reply gives null. Every exception, parse errors included, becomes
            // BAD_RESPONSE.
            if (rd != null && rd.mStatus.getStatusCode() == HttpStatus.SC_OK) {
                appInfo = parseAppInfo(rd);
            } else if (rd != null && rd.mStatus.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                // Application not found: return empty info
                appInfo = new ApplicationInfo();
            }

            return appInfo;
        } catch (Exception e) {
            Log.e(TAG, "Exception:", e);
            throw new DialException(DialError.BAD_RESPONSE, "Bad Response Data");
        }
    }

    /**
     * Returns null for an unsupported method, an HTTP protocol error or an I/O failure, and
     * callers treat null as failure.
     */
    private ResponseData doHttpTransaction(String method, URI uri, String body) {
        try {
            HttpUriRequest request = createHttpRequest(method, uri, body);
            Log.d(TAG, "Sending HTTP request: " + method + " " + request.getURI());
            ResponseData rd = mHttpClient.execute(request, createResponseHandler());
            // Resend the request once if the server answers with an internal server error
            if (rd.mStatus.getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                Log.d(TAG, "Got Server error, re-sending HTTP request: " + method + " " + request.getURI());
                // The same request object is sent again, once only; a second 500 is returned to
                // the caller as it is.
                rd = mHttpClient.execute(request, createResponseHandler());
            }
            return rd;
        } catch (MethodNotSupportedException ex) {
            Log.w(TAG, "Request aborted: " + ex.toString());
        } catch (ClientProtocolException e) {
            Log.w(TAG, "HTTP protocol exception executing request: " + method);
        } catch (IOException ex) {
            Log.e(TAG, "Client connection was aborted: " + ex.getMessage());
        }
        return null;
    }

    /**
     * Method names match in any case, and any name other than GET, POST or DELETE throws
     * MethodNotSupportedException, which doHttpTransaction turns into null. A null or empty POST
     * body leaves the request without an entity, but the text/plain header is still added.
     */
    protected HttpUriRequest createHttpRequest(String method, URI uri, String body) throws MethodNotSupportedException {
        HttpUriRequest request = null;
        if ("GET".equalsIgnoreCase(method)) {
            request = new HttpGet(uri);
        } else if ("POST".equalsIgnoreCase(method)) {
            HttpPost post = new HttpPost(uri);
            try {
                if (!StringUtil.isEmpty(body)) {
                    // The body is encoded as UTF-8; a charset failure is logged and the POST goes
                    // out without a body.
                    post.setEntity(new StringEntity(body, DIAL_CHARSET));
                }
            } catch (UnsupportedCharsetException e) {
                Log.e(TAG, "Exception:", e);
            }

            post.addHeader(new BasicHeader("content-type", "text/plain"));
            request = post;
        } else if ("DELETE".equalsIgnoreCase(method)) {
            request = new HttpDelete(uri);
        } else {
            throw new MethodNotSupportedException(method);
        }

        return request;
    }

    protected ResponseHandler<ResponseData> createResponseHandler() {
        // Reads the whole entity into a string inside the handler, so the body is consumed before
        // execute returns and the connection is released. EntityUtils falls back to ISO-8859-1
        // when the reply names no charset.
        return new ResponseHandler<ResponseData>() {
            @Override
            public ResponseData handleResponse(HttpResponse response) throws IOException {
                StatusLine statusLine = response.getStatusLine();
                Log.d(TAG, "Received HTTP response: " + statusLine);
                ResponseData rd = new ResponseData(statusLine);
                HttpEntity entity = response.getEntity();
                Log.d(TAG, "Body Present?" + (entity == null ? "No" : "Yes"));
                if (entity != null) {
                    rd.mBody = EntityUtils.toString(entity);
                    Log.d(TAG, "Response body:" + rd.mBody);
                }
                return rd;
            }
        };
    }

    private ApplicationInfo parseAppInfo(ResponseData rd) throws XmlPullParserException, IOException {
    	// Trimming removes whitespace before an XML declaration, which the parser would otherwise
    	// reject. A null body throws here, and getAppInfo turns that into BAD_RESPONSE.
    	Log.d(TAG, "Parsing response: " + rd.mBody);
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new StringReader(rd.mBody.trim()));
        ApplicationInfo appInfo = new ApplicationInfo();

        // Expected XML response format:
        // Example: <service dialVer="1.7">
        //            <name>Chromecast</name>
        //            <options allowStop="true"/>
        //            <state>running</state>
        //        </service>
        if (xpp.next() != XmlPullParser.START_TAG || !xpp.getName().equals("service")) {
            // The first event must be a start tag named service. Returning null leaves
            // getApplicationInfo's result empty and makes install and stop return false.
            Log.e(TAG, "Invalid App info response XML, aborting.  Tag=" + xpp.getName() + ", tag type:" + xpp.getEventType());
            return null;
        }

        String name = null;
        // Null when the root has no dialVer attribute; getApplicationInfo then leaves the version
        // unset.
        appInfo.setVersion(xpp.getAttributeValue(null, "dialVer"));
        // This loop does not track nesting, so a known tag name is taken wherever it appears.
        // nextText throws if name or state holds child elements.
        while (xpp.next() != XmlPullParser.END_DOCUMENT) {
            if (xpp.getEventType() == XmlPullParser.START_TAG) {
                name = xpp.getName();
                if (name.equals("name")) {
                    appInfo.setName(xpp.nextText());
                } else if (name.equals("options")) {
                    String allowStop = xpp.getAttributeValue(null, "allowStop");
                    if (allowStop != null) {
                        // parseBoolean is true only for "true" in any case; any other value stores
                        // false.
                        appInfo.setAllowStop(Boolean.parseBoolean(allowStop));
                    }
                } else if (name.equals("state")) {
                    appInfo.setState(xpp.nextText());
                } else if (name.equals("link")) {
                    // Null when the link tag has no href; stopApplication then needs the fallback
                    // path.
                    appInfo.setLinkHref(xpp.getAttributeValue(null, "href"));
                } else if (name.equals("additionalData")) {
                    // Each child element of <additionalData> becomes a key/value pair

                    while (xpp.next() != XmlPullParser.END_DOCUMENT) {
                        if (xpp.getEventType() == XmlPullParser.START_TAG) {
                            String key = xpp.getName();
                            String value = xpp.nextText();
                            appInfo.putData(key, value);
                        } else if (xpp.getEventType() == XmlPullParser.END_TAG && xpp.getName().equals("additionalData")) {
                            break;
                        }
                    }

                } else {
                    Log.w(TAG, "Unknown App info response XML, skipping " + name + " tag");
                    // Skip the element with all it holds
                    for (int depth = 1; depth > 0 && xpp.next() != XmlPullParser.END_DOCUMENT; ) {
                        if (xpp.getEventType() == XmlPullParser.START_TAG) {
                            depth++;
                        } else if (xpp.getEventType() == XmlPullParser.END_TAG) {
                            depth--;
                        }
                    }
                }
            }
        }

        return appInfo;
    }
}
