/*
 * An embedded HTTP server answers DIAL requests for apps registered with the platform registrar.
 * serve strips the configured app path from the request URI, splits the rest into an app name and
 * an optional final segment, and maps the name to an Android package. GET reports app state as
 * DIAL XML, POST starts the app or stores extra key/value data, and DELETE sends the user to the
 * home screen. Data posted to dial_data is kept per app name in mAdditionalData and is echoed in
 * later query responses. mAppUrl is read on every request and can be replaced through
 * onAppUrlChange.
 */
package com.amazon.whisperlink.dial;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.amazon.whisperlink.core.android.log.AmazonLogHandler;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.RegistrarService;
import com.amazon.whisperlink.util.Log.LogHandler;
import com.amazon.whisperlink.util.LogUtil;
import com.amazon.whisperlink.util.NanoHTTPD;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receives HTTP request to query/start/stop DIAL apps.
 */
public class DialRestServices extends NanoHTTPD {
    private static final String XML_MIME_TYPE = "application/xml";
    private static final String ADD_DATA_DIRECTIVE = "dial_data";
    private static final String INSTALL_DIRECTIVE = "install";
    private static final String TAG = "DialRestService";
    /**
     * Keyed by DIAL app name. Each dial_data POST replaces the whole inner map for that app. A
     * concurrent map is used because POST handlers write it while GET query handlers read it.
     */
    private Map<String, Map<String, String>> mAdditionalData 
        = new ConcurrentHashMap<String, Map<String, String>>();
    /**
     * Size of the buffer each POST body is read into. A content-length above this gets 413, and so
     * does an unsized body that leaves bytes unread after one read.
     */
    private static final int DIAL_PARAM_MAX_SIZE = 4096;
    private static final String DEVICE_AUDIO_VIDEO_SERVICE = "amazon_audio_video";
    private Context mContext;
    private URL mAppUrl;

    /**
     * The listening port comes from appUrl. The URL is also kept, because its path is matched
     * against every request URI and its external form is used to build links in the query XML.
     */
    public DialRestServices(Context ctx, URL appUrl) {
        super(appUrl.getPort(), 60000);
        Log.d(TAG, "created");
        mContext = ctx;
        mAppUrl = appUrl;
        
        // override the logging
        LogHandler myHandler = new LogHandler() {
            @Override
            public void error(String tag, String msg, Throwable throwable) {
                Log.e(tag, LogUtil.getFormattedMsgAndThrowable(msg, throwable));
            }

            @Override
            public void warning(String tag, String msg, Throwable throwable) {
                Log.w(tag, LogUtil.getFormattedMsgAndThrowable(msg, throwable));
            }

            @Override
            public void info(String tag, String msg, Throwable throwable) {
                Log.i(tag, LogUtil.getFormattedMsgAndThrowable(msg, throwable));
            }

            @Override
            public void debug(String tag, String msg, Throwable throwable) {
                Log.d(tag, LogUtil.getFormattedMsgAndThrowable(msg, throwable));
            }

            @Override
            public void perf(String tag, String perfSubTag, String msg,
                    LogHandler.PerfIndicator indicator) {
            }
            
            @Override
            public void metric(
                    String tag,
                    String methodInvoked,
                    LogHandler.Metrics metricId, 
                    double sample) {
                
            }
        };
        
        // If setLogHandler hands back a non-null handler, that handler is set again. So myHandler
        // stays active only when none was set before. Otherwise it is attached as a listener, and
        // only when the previous handler is an AmazonLogHandler.
        LogHandler h = com.amazon.whisperlink.util.Log.setLogHandler(myHandler);
        if (h != null) {
            com.amazon.whisperlink.util.Log.setLogHandler(h);
            if (h instanceof AmazonLogHandler) {
                ((AmazonLogHandler)h).addListener(myHandler);
            }
            
        }
    }
    
    /**
     * Requests served after this call match and build links against the new URL.
     */
    public void onAppUrlChange(URL appUrl) {
        mAppUrl = appUrl;
    }

    /**
     * Example: with app path "/apps/", the URI "/apps/Netflix/run" gives app name "Netflix" and
     * remainder "run". Only the last '/' splits, so "/apps/a/b/c" gives app "a/b" and remainder
     * "c". A trailing slash, as in "/apps/Netflix/", gives an empty remainder, which no branch
     * accepts, so the result is 404.
     */
    @Override
    public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
        NanoHTTPD.Response response = null;
        
        try {
            // Get the requested URI
            String uri = session.getUri();
            Log.d(TAG, "serve: Method: " + session.getMethod().name() + " URI = " + uri);

            // Extract app name and any additional URI
            uri = uri.trim();
            // indexOf, not startsWith, so the app path may appear anywhere in the URI. Everything
            // after its first occurrence is taken as the app part.
            int appLoc = uri.indexOf(mAppUrl.getPath());
            if (appLoc < 0) {
                response = new NanoHTTPD.Response(Response.Status.BAD_REQUEST,
                        "text/plain", "Error 400, Bad Request.");
            } else {
                appLoc += mAppUrl.getPath().length();
                // A URI that ends exactly at the app path names no app, so it gets 400.
                if (appLoc >= uri.length()) {
                    // rest of uri missing
                    response = new NanoHTTPD.Response(Response.Status.BAD_REQUEST,
                            "text/plain", "Error 400, Bad Request.");
                } else {
                    String appName = uri.substring(appLoc);
                    String uriRemainder = null;

                    appLoc = appName.lastIndexOf('/');
                    if (appLoc != -1) {
                        // there is an uri remainder, take it off
                        uriRemainder = appName.substring(appLoc + 1);
                        appName = appName.substring(0, appLoc);
                        Log.d(TAG, "Stripping " + uriRemainder + "from URI");
                    }

                    String appPkg = getPackageFromDialId(appName);
                    Log.d(TAG, "serve:  App:" + appName + " AndroidPackage:" + appPkg);

                    // Determine request on URI
                    if (NanoHTTPD.Method.GET.equals(session.getMethod())) {
                        Log.d(TAG, "GET App query");
                        if (uriRemainder == null) {
                            response = queryApp(appName, appPkg, session);
                        } else if (uriRemainder.equals(INSTALL_DIRECTIVE)) {
                            response = installApp(appName);
                        }
                    } else if (NanoHTTPD.Method.POST.equals(session.getMethod())) {
                        Log.d(TAG, "POST App launch");
                        // An app name with no registered package leaves response null, so POST for
                        // an unknown app ends as 404.
                        if (appPkg != null) {
                            if (uriRemainder == null) {
                                // no additional directive, start app
                                response = launchApp(appName, appPkg, session);
                                Log.d(TAG, "sending Response:" + response.getStatus().getDescription());
                            } else if (uriRemainder.equals(ADD_DATA_DIRECTIVE)) {
                                response = postAdditionalData(appName, appPkg, session);
                            }
                        }
                    } else if (NanoHTTPD.Method.DELETE.equals(session.getMethod())) {
                        // DELETE needs some instance segment after the app name, for example the
                        // "run" from the LOCATION header. Any value except "install" is accepted.
                        if ((uriRemainder != null) && !uriRemainder.equals(INSTALL_DIRECTIVE)) {
                            Log.d(TAG, "DELETE App stop");
                            if (appPkg != null) {
                                response = stopApp(appPkg, uriRemainder);
                            }
                        }
                    }

                    // Any request we don't handle will result in 404
                    if (response == null) {
                        response = new NanoHTTPD.Response(Response.Status.NOT_FOUND,
                                "text/plain", "Error 404, Not found.");
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error service request:", e);
            response = new NanoHTTPD.Response(Response.Status.INTERNAL_ERROR,
                    "text/plain", "Error 500 - Server internal error.");
        }
            
        return response;
    }
    
    /**
     * A null package, combined with isAppInstallable, yields UNKNOWN and therefore 404. Every
     * other state is rendered as XML with status 200.
     */
    private NanoHTTPD.Response queryApp(String appName, String appPkg, NanoHTTPD.IHTTPSession session) {
        Log.d(TAG, "queryApp:" + appName + ", " + appPkg);
        NanoHTTPD.Response response = null;
        DialAppState state = getApplicationState(appName, appPkg);
        if(state.mStatus == DialAppStatus.UNKNOWN)
        {
            response = new NanoHTTPD.Response(Response.Status.NOT_FOUND,
                    "text/plain", "Error 404, Not found.");
        }
        else
        {
            String responseXml = genResponseXml(appName, state);
            Log.d(TAG, "Query response body: " + responseXml);
            response = new NanoHTTPD.Response(Response.Status.OK, XML_MIME_TYPE, 
                            responseXml); 
        }
        return response;
    }
    
    private String genResponseXml(String appName, DialAppState state)
    {
        StringBuilder xmlBody = new StringBuilder();
        xmlBody.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
        xmlBody.append("<service xmlns=\"urn:dial-multiscreen-org:schemas:dial\" dialVer=\"1.7\">\r\n");
        xmlBody.append("<name>");
        xmlBody.append(xmlEncode(appName));
        xmlBody.append("</name>\r\n");
        xmlBody.append("<options allowStop=\"true\"/>\r\n");
        xmlBody.append("<state>");

        String appurl = mAppUrl.toExternalForm();
        // Adds the separator only when missing, so both "/apps" and "/apps/" give one slash before
        // the app name.
        if (!appurl.endsWith("/")) {
            appurl += "/";
        }
        appurl += appName + "/";
        switch (state.mStatus) {
            case NOT_INSTALLED:
                xmlBody.append("installable=").append(xmlEncode(appurl)).append("install");
                break;
            case NOT_RUNNING:
                xmlBody.append("stopped");
                break;
            case RUNNING://fall through
            case STARTING:
                xmlBody.append("running");
                break;
        }
        xmlBody.append("</state>\r\n");
        // Only RUNNING gets the run link. STARTING is shown as running but has no link.
        if (state.mStatus == DialAppStatus.RUNNING) {
            xmlBody.append("<link rel=\"run\" href=\"");
            xmlBody.append(xmlEncode(appurl));
            xmlBody.append("run\"/>\r\n");
        }

        // Add any custom data provided by the application
        if (state.mCustomAppInfo != null) {
            // Appended verbatim, without xmlEncode, so the registrar's optional info must already
            // be well-formed XML for the document to stay valid.
            xmlBody.append(state.mCustomAppInfo);
        }
        
        if (mAdditionalData.containsKey(appName)) {
            xmlBody.append("<additionalData>\r\n");
            
            // Each posted key becomes an element name and its value the element text. Both pass
            // through xmlEncode.
            for (Map.Entry<String, String> entry : mAdditionalData.get(appName).entrySet()) {
                String tagName = xmlEncode(entry.getKey());
                xmlBody.append('<').append(tagName).append('>');
                xmlBody.append(xmlEncode(entry.getValue()));
                xmlBody.append("</").append(tagName).append(">\r\n");
            }
            
            xmlBody.append("</additionalData>\r\n");
        }
        
        xmlBody.append("</service>");
        
        return xmlBody.toString();
    }
    
    /**
     * Replaces the five XML special characters with entities, so "a<b&c" becomes "a&lt;b&amp;c". A
     * null text throws, which serve turns into 500.
     */
    private String xmlEncode(String text) {
        StringBuilder encodedString = new StringBuilder();
        
        for (char c : text.toCharArray()) {
            switch (c) {
            case '"':
                encodedString.append("&quot;");
                break;
            case '&':
                encodedString.append("&amp;");
                break;
            case '<':
                encodedString.append("&lt;");
                break;
            case '>':
                encodedString.append("&gt;");
                break;
            case '\'':
                encodedString.append("&apos;");
                break;
            default:   
                encodedString.append(c);
                break;
            }
        }
        
        return encodedString.toString();
    }
    
    /**
     * Case-insensitive, and accepts the value bare or wrapped in double quotes, so both UTF-8 and
     * "utf-8" match.
     */
    private boolean matchQuotedOrNot(String item, String itemToMatch) {
        return (item.equalsIgnoreCase(itemToMatch)) || 
                (item.equalsIgnoreCase("\"" + itemToMatch + "\""));
    }
    
    /**
     * Reads and validates the body, tries to power on the display, then asks the registrar to
     * start the app. Success returns 201 with a LOCATION header. A registrar refusal or any
     * exception falls through to 503. Body validation errors are returned as they are, without
     * launching.
     */
    private NanoHTTPD.Response launchApp(String appName, String appPkg, NanoHTTPD.IHTTPSession session) {
        Log.d(TAG, "launchApp:" + appName);

        NanoHTTPD.Response resp;
        DialAppState state = getApplicationState(appName, appPkg);

        if (state.mStatus == DialAppStatus.UNKNOWN) {
            resp = new NanoHTTPD.Response(Response.Status.NOT_FOUND,
                    "text/plain", "Error 404, Not found.");
        } else if (state.mStatus == DialAppStatus.NOT_INSTALLED) {
            resp = new NanoHTTPD.Response(Response.Status.SERVICE_UNAVAILABLE,
                    "text/plain","");
        } else {
            // A fresh buffer and a one-slot size array per request. readSessionData fills both and
            // returns null on success.
            byte[] paramBuf = new byte[DIAL_PARAM_MAX_SIZE];
            int[] paramSize = new int[1];
            resp = readSessionData(session, paramBuf, paramSize);

            if (resp == null) {
                String param = null;
                // An empty body, or a size of zero or less, leaves param null, and the app is
                // still started with null parameters.
                if (paramSize[0] > 0) {
                    // We have received dial launch parameters
                    try {
                        // If decoding fails, param stays null and the launch still goes ahead.
                        param = new String(paramBuf, 0 , paramSize[0], "UTF-8");
                        Log.d(TAG, "Param:" + param);
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "Exception:", e);
                    }
                }
                
                try {
                    // Runs before the start call. Its own failures are caught inside, so they
                    // never block the launch.
                    turnOnTVIfSupported();
                    
                    RegistrarService reg = PlatformCoreManager.getPlatformManager().getRegistrar();
                    if (reg.startInstalledDialPackage(appName, param)) {
                        
                        resp = new NanoHTTPD.Response(Response.Status.CREATED, "text/plain", "");
                        // Example: URI "/apps/Netflix" gives LOCATION "/apps/Netflix/run". serve
                        // then routes a DELETE on that path with remainder "run".
                        resp.addHeader("LOCATION", session.getUri() + "/run");
                        return resp;
                    }
                } catch(Exception e) {
                    Log.e(TAG, "Error launching Dial app", e);
                }
                
                Log.e(TAG, "DialApp not available");
                resp = new NanoHTTPD.Response(Response.Status.SERVICE_UNAVAILABLE,
                        "text/plain", "");
            }
        }

        return resp;
    }

    /**
     * Does not kill the app. For a RUNNING app it starts the home activity so the app leaves the
     * foreground. NEW_TASK is set because the start comes from a Context that may not be an
     * Activity.
     */
    private NanoHTTPD.Response stopApp(String appPkg, String appRem) {
        DialAppState das = getApplicationState(null, appPkg);
        if (das.mStatus == DialAppStatus.RUNNING) 
        {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } 
        else if(das.mStatus == DialAppStatus.UNKNOWN)
        {
            return new NanoHTTPD.Response(Response.Status.NOT_FOUND,
                "text/plain", "Error 404, Not found.");
        }
        
        //If app was not in running state, still send OK response 
        return new NanoHTTPD.Response(Response.Status.OK, "text/plain", ""); 
    }

    /**
     * Every install request gets 404.
     */
    private NanoHTTPD.Response installApp(String appName) {
        // Just report back ERROR
        return new NanoHTTPD.Response(Response.Status.NOT_FOUND,
                "text/plain", "Error 404, Not found.");
    }

    /**
     * Parses the body as form-encoded pairs. Example: "a=1&b=x%20y&c" gives {a=1, b="x y", c=""}.
     * For "k=v=w" only "v" is kept as the value. A pair that fails to decode is skipped and the
     * rest are kept. The response carries an Access-Control-Allow-Origin header from the
     * registrar's authorized domain for the app.
     */
    private NanoHTTPD.Response postAdditionalData(String appName, String appPkg, NanoHTTPD.IHTTPSession session) {
        NanoHTTPD.Response resp;
        byte[] paramBuf = new byte[DIAL_PARAM_MAX_SIZE];
        int[] paramSize = new int[1];
        resp = readSessionData(session,paramBuf, paramSize);

        if (resp == null) {
            String param = null;
            if (paramSize[0] > 0) {
                // We have received dial additional data
                try {
                    param = new String(paramBuf, 0 , paramSize[0], "UTF-8");
                    Log.d(TAG, "Param:" + param);
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "Exception:", e);
                }
            }
            if (param != null) {
                Map<String, String> addData = new HashMap<String, String>();
                String[] pairs = param.split("&");
                for (String pair : pairs) {
                    String[] kvPair = pair.split("=");
                    try {
                        String key = URLDecoder.decode(kvPair[0], "utf-8");
                        // A pair without '=' is a key with an empty value
                        String val = kvPair.length > 1 ? URLDecoder.decode(kvPair[1], "utf-8") : "";
                        addData.put(key, val);
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "Exception:", e);
                    }
                }
                // Replaces rather than merges, so keys from an earlier post that are missing here
                // are dropped.
                mAdditionalData.put(appName, addData);
                
                resp = new NanoHTTPD.Response(Response.Status.OK, "text/plain", "");
                RegistrarService reg = PlatformCoreManager.getPlatformManager().getRegistrar();
                String access = reg.getInstalledDialPackageAuthorizedDomain(appName);
                resp.addHeader("Access-Control-Allow-Origin", access);
            } else {
                // Reached for an empty body or a failed decode. Stored data for the app is left
                // unchanged.
                resp = new NanoHTTPD.Response(Response.Status.NO_CONTENT,
                        "text/plain", "No Content in post body.");
            }
        }
        
        return resp;
    }

    /**
     * Returns null on success with the body length in retParamSize[0], or an error response to
     * send as is. The body bytes are left in retBuffer starting at index 0. A missing charset,
     * content-type or content-length header is accepted.
     */
    private NanoHTTPD.Response readSessionData(NanoHTTPD.IHTTPSession session, byte[] retBuffer,
                    int[] retParamSize) {
        Map<String, String> header = session.getHeaders();

        // validate Charset
        String enc = header.get("charset");
        // Requests may send a separate charset header. When present it must be UTF-8.
        if ((enc != null) && (!matchQuotedOrNot(enc, "utf-8"))) {
            Log.e(TAG, "Illegal Charset:" + enc);
            return new NanoHTTPD.Response(Response.Status.BAD_REQUEST, "text/plain",
                            "Invallid Charset");
        }

        // validate ContentType and Charset
        String mime = header.get("content-type");
        // Example: "text/plain; charset=\"UTF-8\"" passes. "application/json" and "text/html;
        // charset=utf-8" get 400. Everything after "charset=" is taken as the charset, so any
        // parameter following it makes the match fail.
        if (mime != null) {
            int pos = mime.indexOf(';');
            if (pos == -1) {
                if (!mime.equalsIgnoreCase("text/plain")) {
                    Log.e(TAG, "Illegal ContentType:" + mime);
                    return new NanoHTTPD.Response(Response.Status.BAD_REQUEST,
                            "text/plain", "Invallid ContentType");
                }
            } else {
                int pos2 = mime.indexOf("charset=", pos);
                // The search starts at the ';', so a found index is always above zero.
                if (pos2 > 0) {
                    String cs = mime.substring(pos2 + "charset=".length())
                                    .trim();
                    if (!matchQuotedOrNot(cs, "utf-8")) {
                        Log.e(TAG, "Illegal Charset in:" + mime);
                        return new NanoHTTPD.Response(Response.Status.BAD_REQUEST,
                                "text/plain", "Invallid Charset");
                    }
                }
                if (!mime.substring(0, pos).trim().equalsIgnoreCase("text/plain")) {
                    Log.e(TAG, "Illegal ContentType in:" + mime);
                    return new NanoHTTPD.Response(Response.Status.BAD_REQUEST,
                            "text/plain", "Invallid ContentType");
                }
            }
        }

        int paramSize = 0;
        // get content length
        String contentLen = header.get("content-length");
        if (contentLen != null) {
            Log.d(TAG, "Content length:" + contentLen);
            // A non-numeric value throws here and becomes 500 in serve. A negative value passes
            // the size check and ends up treated as an empty body by the callers, which test for
            // more than zero.
            paramSize = Integer.parseInt(contentLen);
            if (paramSize > retBuffer.length) {
                Log.e(TAG, "Illegal Content Length:" + contentLen);
                return new NanoHTTPD.Response(Response.Status.REQUEST_TOO_LARGE, "text/plain",
                                "Request Entity Too Large");
            }
        }

       // read the parameter
        InputStream is = session.getInputStream();
        try {
            if (paramSize > 0 || is.available() > 0) {

                if (paramSize > 0) {
                    // Read only what was specified, as it arrives
                    Log.d(TAG, "Getting parameter, length = " + paramSize);
                    int read = 0;
                    // Loops because one read may return only part of the body. It stops at the
                    // declared length or when read returns zero or -1. A short total then gives
                    // 500.
                    for (int n; read < paramSize && (n = is.read(retBuffer, read, paramSize - read)) > 0; ) {
                        read += n;
                    }
                    if (paramSize != read) {
                        Log.e(TAG, "Read error");
                        return new NanoHTTPD.Response(Response.Status.INTERNAL_ERROR,
                                "text/plain", "SERVER INTERNAL ERROR: Read Failure ");
                    }
                } else {
                    // Content length was not specified, we'll read what is there
                    Log.d(TAG, "Getting parameter, unknown size");
                    // One read of up to the buffer size. If the stream is at its end this returns
                    // -1, which the callers treat as no body.
                    paramSize = is.read(retBuffer, 0, retBuffer.length);
                    Log.d(TAG, "  parameter read, size:" + paramSize);

                    // check to see if there are still data left
                    if (is.available() > 0) {
                        Log.e(TAG, "Illegal Content Length:" + paramSize + is.available());
                        return new NanoHTTPD.Response(Response.Status.REQUEST_TOO_LARGE,
                                "text/plain", "Request Entity Too Large");
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Exception reading DIAL paramater data", e);
            return new NanoHTTPD.Response(Response.Status.INTERNAL_ERROR,
                    "text/plain", "SERVER INTERNAL ERROR: " + "Reading DIAL parmaters. IOException: "
                            + e.getMessage());
        }

        // if we get here, the preliminary process of code has passed
        retParamSize[0] = paramSize;
        return null;
    }

    private enum DialAppStatus { UNKNOWN, NOT_INSTALLED, NOT_RUNNING, STARTING, RUNNING };
    private static class DialAppState {
        public DialAppStatus mStatus; 
        public String mCustomAppInfo;

        /**
         * A state built with only info means the app is running.
         */
        public DialAppState(String info) {
            mStatus = DialAppStatus.RUNNING;
            mCustomAppInfo = info;
        }

        public DialAppState(DialAppStatus status, String info) {
            mStatus = status;
            mCustomAppInfo = info;
        }
    }

    /**
     * With a known package the state is RUNNING or NOT_RUNNING, and both carry the registrar's
     * optional info for the app name. With a null package it is NOT_INSTALLED only if
     * isAppInstallable agrees, otherwise UNKNOWN.
     */
    private DialAppState getApplicationState(String appName, String appPkg) {
        if(appPkg != null)
        {
            RegistrarService reg = PlatformCoreManager.getPlatformManager().getRegistrar();
            ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appList = am.getRunningAppProcesses();
            
            // search all running processes to see if the pakname is in any of them
            // if found, it is running

            for (ActivityManager.RunningAppProcessInfo appInfo : appList) {
                // Only foreground processes count. An app whose process is alive in the background
                // reports NOT_RUNNING, so DELETE then does nothing but still answers 200.
                if (appInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String pkg : appInfo.pkgList) {
                        if (appPkg.equals(pkg)) {
                            return new DialAppState(reg.getInstalledDialPackageOptionalInfo(appName));
                        }
                    }
                }
            }
            return new DialAppState(DialAppStatus.NOT_RUNNING, reg.getInstalledDialPackageOptionalInfo(appName));
        } else {
            // Not running, now let's see if it is installable
            if (isAppInstallable(appName)) {
                return new DialAppState(DialAppStatus.NOT_INSTALLED, null);
            }
        }

        return new DialAppState(DialAppStatus.UNKNOWN, null);
    }

    private boolean isAppInstallable(String appName) {
        // No app is reported as installable
        return false;
    }

    /**
     * Returns null for an app name the registrar does not know. Through the null checks in serve,
     * that leads to 404 for POST and DELETE and to UNKNOWN for GET.
     */
    private String getPackageFromDialId(String appName) {
        RegistrarService reg = PlatformCoreManager.getPlatformManager().getRegistrar();
        return reg.getInstalledDialPackage(appName);
    }
    
    /**
     * Uses reflection to look up a named system service, wrap its binder in the settings manager
     * interface, and send an HDMI-CEC one-touch command with no arguments. Where the classes or
     * methods do not exist, the lookup throws. The exception is logged as a warning and the caller
     * carries on.
     */
    private void turnOnTVIfSupported() {
        try {
            ClassLoader cl = ClassLoader.getSystemClassLoader();
            Class<?> serviceManager = cl.loadClass("android.os.ServiceManager");
            Class<?> settingMgr = cl.loadClass("com.amazon.device.settings.IAmazonSystemSettingsManager");
            Class<?> settingMgrStub = cl.loadClass("com.amazon.device.settings.IAmazonSystemSettingsManager$Stub");

            if (serviceManager == null || settingMgr == null || settingMgrStub == null) {
                return;
            }

            java.lang.reflect.Method getService = serviceManager.getMethod("getService", new Class[] {String.class});
            java.lang.reflect.Method sendAsynchronousCECOneTouchCmd = settingMgr
                    .getMethod("sendAsynchronousCECOneTouchCmd", new Class[] {});
            java.lang.reflect.Method asInterface = settingMgrStub.getMethod("asInterface", new Class[] {IBinder.class});

            if (getService == null || asInterface == null || sendAsynchronousCECOneTouchCmd == null) {
                return;
            }

            IBinder ibinder = (IBinder) getService.invoke(null, new Object[] { DEVICE_AUDIO_VIDEO_SERVICE });
            Object settingMgrInstance = asInterface.invoke(null, new Object[] { ibinder });

            if (settingMgrInstance != null) {
                sendAsynchronousCECOneTouchCmd.invoke(settingMgrInstance, new Object[] {});
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not turn on TV using CEC OTP", e);
        }
    }
}
