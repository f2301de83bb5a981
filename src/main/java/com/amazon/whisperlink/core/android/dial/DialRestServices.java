/*
 * Runs a small NanoHTTPD server on the port of the given app URL and answers DIAL app requests
 * under that URL's path. serve removes the path prefix, splits off a trailing component, looks the
 * app name up as an Android package through the registrar, and sends GET to queryApp or
 * installApp, POST to launchApp and DELETE to stopApp. All three of queryApp, launchApp and
 * stopApp get their state from getApplicationState, which scans running foreground processes for
 * the package. Any exception escaping serve becomes a 500 reply. The constructor also routes the
 * library's log output into Android logging.
 */
package com.amazon.whisperlink.core.android.dial;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.whisperlink.core.android.log.AmazonLogHandler;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.RegistrarService;
import com.amazon.whisperlink.util.NanoHTTPD;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class DialRestServices extends NanoHTTPD {
    private static final String TAG = "DialRestService";

    private static final String INSTALL_DIRECTIVE = "install";

    /**
     * Upper bound in bytes on a POST parameter body; a larger declared content-length is answered
     * with 413, and the read buffer is allocated at exactly this size.
     */
    private static final int DIAL_PARAM_MAX_SIZE = 4096;


    private Context mContext;

    /**
     * Its port is read once in the constructor to pick the listening port; its path is the prefix
     * serve strips from every request URI.
     */
    private URL mAppUrl;

    public DialRestServices(Context ctx, URL appUrl) {
        super(appUrl.getPort(),60000);
        Log.d(TAG,"created");
        mContext = ctx;
        mAppUrl = appUrl;
        // Forwards error, warning, info and debug to android.util.Log; perf and metric have empty
        // bodies, so those calls are dropped.
        com.amazon.whisperlink.util.Log.LogHandler myHandler = new com.amazon.whisperlink.util.Log.LogHandler() {
            public void error(String tag, String msg, Throwable throwable) {
                android.util.Log.e(tag, msg, throwable);
            }

            public void warning(String tag, String msg, Throwable throwable) {
                android.util.Log.w(tag, msg, throwable);
            }

            public void perf(String perfTag, String subTag, String msg,
                    com.amazon.whisperlink.util.Log.LogHandler.PerfIndicator indicator) {
            }

            public void info(String tag, String msg, Throwable throwable) {
                android.util.Log.i(tag, msg, throwable);
            }

            public void debug(String tag, String msg, Throwable throwable) {
                android.util.Log.d(tag, msg, throwable);
            }

            public void metric(String tag, String marker, com.amazon.whisperlink.util.Log.LogHandler.Metrics m,
                    double value) {
            }
        };
        // setLogHandler returns the handler it replaced. If there was one, it is put back, so ours
        // stays installed only when none was set before; when the old one is an AmazonLogHandler,
        // ours is attached to it as a listener instead.
        com.amazon.whisperlink.util.Log.LogHandler previousHandler =
                com.amazon.whisperlink.util.Log.setLogHandler(myHandler);
        if (previousHandler != null) {
            // Set previous log handler back.
            com.amazon.whisperlink.util.Log.setLogHandler(previousHandler);

            if (previousHandler instanceof AmazonLogHandler) {
                // Previous log handler was the Amazon handler; register ours as a listener on it.
                AmazonLogHandler amznHandler = (AmazonLogHandler) previousHandler;
                amznHandler.addListener(myHandler);
            }
        }
    }

    /**
     * Only the path prefix used by serve changes here; the listening port was fixed when the
     * superclass was constructed.
     */
    public void onAppUrlChange(URL url) {
        mAppUrl = url;
    }

    @Override
    public Response serve(IHTTPSession session) {
        Response response = null;
        try {
            String uri = session.getUri();

            Log.d(TAG, "serve: Method: " + session.getMethod().name() + " URI = " + uri);

            uri = uri.trim();

            //strip rootUri
            int appLoc = uri.indexOf(mAppUrl.getPath());
            // Skips past the prefix to the first character of the app name, e.g. path "/apps/"
            // (length 6) and URI "/apps/YouTube" give indexOf 0, appLoc 6, name "YouTube".
            appLoc += mAppUrl.getPath().length();
            // A URI that ends right at the prefix, such as "/apps/" itself, names no app and gets
            // 400.
            if (appLoc >= uri.length()) {
                response = new Response(Response.Status.BAD_REQUEST, "text/plain", "Error 400, Bad Request.");
                return response;
            }
            String appName = uri.substring(appLoc);

            // check  for final component (pid/run)
            String remApp = null;
            // Only the last slash splits: "YouTube/run" gives name "YouTube" and component "run",
            // while "YouTube/" gives an empty component and "a/b/c" keeps "a/b" as the name.
            appLoc = appName.lastIndexOf('/');
            if (appLoc != -1) {
                remApp = appName.substring(appLoc+1);
                appName = appName.substring(0, appLoc);
                Log.d(TAG,"Stripping " + remApp + "from URI");
            }

            // Null here means the registrar knows no installed package for this DIAL name; the
            // later handlers use that to answer 404.
            String appPkg = getPackageFromDialId(appName);

            Log.d(TAG, "serve:  App:" + appName + " AndroidPackage:" + appPkg);

            if (Method.GET.equals(session.getMethod())) {
                Log.d(TAG, "GET App query");
                // A bare GET queries the app; GET ".../install" goes to installApp; any other
                // trailing component leaves response null and falls through to 404.
                if (remApp == null) {
                    response = queryApp(appName, appPkg, session);
                } else {
                    if (remApp.equals(INSTALL_DIRECTIVE)) {
                        response = installApp(appName);
                    }
                }
            } else if (Method.POST.equals(session.getMethod())){
                Log.d(TAG,"POST App launch");
                // The trailing component is ignored for POST, so ".../YouTube/run" launches
                // YouTube just like ".../YouTube".
                if (appPkg != null) {
                    response = launchApp(appName, appPkg, session);
                    Log.d(TAG,"sending Response:" + response.getStatus().getDescription());
                }

            } else if (Method.DELETE.equals(session.getMethod())) {
                // DELETE needs a trailing component other than "install", such as the "pid-N" link
                // from queryApp, but stopApp picks the process by package, not by that component.
                if (remApp != null && !remApp.equals(INSTALL_DIRECTIVE)) {
                    Log.d(TAG,"DELETE App stop");
                    if (appPkg != null) {
                        response = stopApp(appPkg, remApp);
                    }
                }
            }
            // Every method or URI combination not handled above ends here as 404.
            if (response == null) {
                response = new Response(Response.Status.NOT_FOUND, "text/plain", "Error 404, Not found.");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error service request:", e);
            response = new Response(Response.Status.INTERNAL_ERROR, "text/plain", "Error 500 - Server internal error.");
        }

        return response;
    }

    private Response queryApp(String appName, String appPkg, IHTTPSession session) {
        Response response;

        Log.d(TAG,"queryApp:"+appName + ", " + appPkg);

        DialAppState state = getApplicationState(appName, appPkg);
        // Unknown apps get 404; otherwise the reply is DIAL service XML naming the app and its
        // state.
        if (state.mStatus == DialAppStatus.UNKNOWN) {
            response = new Response(Response.Status.NOT_FOUND, "text/plain", "Error 404, Not found.");
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
            sb.append("<service xmlns=\"urn:dial-multiscreen-org:schemas:dial\">\r\n");
            sb.append("<name>");
            sb.append(appName);
            sb.append("</name>\r\n");
            sb.append("<options allowStop=\"true\"/>\r\n");
            sb.append("<state>");
            // NOT_INSTALLED advertises an install URL built from the request URI plus "/install";
            // STARTING and RUNNING are both reported as "running".
            switch (state.mStatus) {
                case NOT_INSTALLED:
                    sb.append("installable=").append(session.getUri().trim()).append('/').append(INSTALL_DIRECTIVE);
                    break;
                case NOT_RUNNING:
                    sb.append("stopped");
                    break;
                case STARTING:
                case RUNNING:
                    sb.append("running");
                    break;
            }
            sb.append("</state>\r\n");
            // The run link carries the foreground pid, e.g. pid 4321 gives href "pid-4321", which
            // a client can then DELETE.
            if (state.mStatus == DialAppStatus.RUNNING) {
                sb.append("<link rel=\"run\" href=\"");
                sb.append("pid-").append(state.mPid);
                sb.append("\"/>\r\n");
            }
            // Extra registrar-supplied info is inserted as-is just before the closing service tag.
            if (state.mCustomAppInfo != null) {
                sb.append(state.mCustomAppInfo);
            }
            sb.append("</service>");
            Log.d(TAG,"Query response body: "+sb.toString());

            response = new Response(Response.Status.OK, "application/xml", sb.toString());
        }

        return response;
    }

    private Response launchApp(String appName, String appPkg, IHTTPSession session) {
        Response response;
        Log.d(TAG,"launchApp:"+appName);

        DialAppState state = getApplicationState(appName, appPkg);
        // Unknown apps get 404 and uninstalled ones 503; only NOT_RUNNING or RUNNING apps go on to
        // header checks and launch.
        if (state.mStatus == DialAppStatus.UNKNOWN) {
            response = new Response(Response.Status.NOT_FOUND, "text/plain", "Error 404, Not found.");
        } else if (state.mStatus == DialAppStatus.NOT_INSTALLED) {
            response = new Response(Response.Status.SERVICE_UNAVAILABLE, "text/plain", "");
        } else {
            Map<String, String> header = session.getHeaders();
            // Headers are read with lowercase keys; an explicit charset header must be UTF-8 in
            // any letter case.
            String enc = header.get("charset"); //charset check, by spec UTF-8
            if (enc != null) {
                if (!enc.equalsIgnoreCase("utf-8")) {
                    Log.e(TAG,"Illegal Charset:"+enc);
                    response = new Response(Response.Status.BAD_REQUEST, "text/plain", "Invallid Charset");
                    return response;
                }
            }
            String mime = header.get("content-type"); // contentType check
            if (mime != null) {
                // A content-type without parameters must be "text/plain". With parameters, e.g.
                // "text/plain; charset=UTF-8": ';' at 10, "charset=" at 12, value "UTF-8"
                // accepted, base type "text/plain" accepted. The charset value runs to the end of
                // the header, so it must be the last parameter.
                int pos = mime.indexOf(';');
                if (pos == -1) {
                    if (!mime.equalsIgnoreCase("text/plain")) {
                        Log.e(TAG,"Illegal ContentType:"+mime);
                        response = new Response(Response.Status.BAD_REQUEST, "text/plain", "Invallid ContentType");
                        return response;
                    }
                } else {
                    int pos2 = mime.indexOf("charset=", pos);
                    if (pos2 > 0) {
                        String cs = mime.substring(pos2+"charset=".length()).trim();
                        if (!cs.equalsIgnoreCase("utf-8") && !cs.equalsIgnoreCase("\"utf-8\"")) {
                            Log.e(TAG,"Illegal Charset in:"+mime);
                            response = new Response(Response.Status.BAD_REQUEST, "text/plain", "Invallid Charset");
                            return response;
                        }
                    }
                    String rmime = mime.substring(0, pos).trim();
                    if (!rmime.equalsIgnoreCase("text/plain")) {
                        Log.e(TAG,"Illegal ContentType in:"+mime);
                        response = new Response(Response.Status.BAD_REQUEST, "text/plain", "Invallid ContentType");
                        return response;
                    }
                }
            }

            // get content length.
            byte[] paramBuf = new byte[DIAL_PARAM_MAX_SIZE];
            int paramSize = 0;
            String contentLen = header.get("content-length");
            if (contentLen != null) {
                Log.d(TAG,"Content length:"+contentLen);
                // A non-numeric length throws NumberFormatException, which is not caught here and
                // becomes a 500 in serve.
                paramSize = Integer.parseInt(contentLen);

                //check size
                if (paramSize > DIAL_PARAM_MAX_SIZE) {
                    Log.e(TAG,"Illegal Content Length:"+contentLen);
                    response = new Response(Response.Status.REQUEST_TOO_LARGE, "text/plain", "Request Entity Too Large");
                    return response;
                }

            }
            InputStream is = session.getInputStream();
            try {
                // With a declared length, bytes are read until that many arrive or read returns 0
                // or -1; a short body yields 500. Without one, a single read of up to 4096 bytes
                // is made, and any bytes still available afterwards yield 413.
                if (paramSize > 0 || is.available() > 0) {
                    if (paramSize > 0) {
                        Log.d(TAG, "Getting parameter, length = "+paramSize);
                        int actual = 0;
                        for (int n; actual < paramSize && (n = is.read(paramBuf, actual, paramSize - actual)) > 0; ) {
                            actual += n;
                        }
                        if (paramSize != actual) {
                            Log.e(TAG, "Read error");
                            return new Response(Response.Status.INTERNAL_ERROR, "text/plain", "SERVER INTERNAL ERROR: Read Failure ");
                        }
                    } else {
                        Log.d(TAG, "Getting parameter, unknown size");
                        // read may return -1 on an empty stream, leaving paramSize negative so no
                        // parameter string is built below.
                        paramSize = is.read(paramBuf, 0, DIAL_PARAM_MAX_SIZE);
                        Log.d(TAG, "  parameter read, size:"+paramSize);
                        if (is.available() > 0) {
                            Log.e(TAG,"Illegal Content Length:"+paramSize+is.available());
                            return new Response(Response.Status.REQUEST_TOO_LARGE, "text/plain", "Request Entity Too Large");
                        }
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "Exception reading DIAL paramater data", e);
                return new Response(Response.Status.INTERNAL_ERROR, "text/plain", "SERVER INTERNAL ERROR: Reading DIAL parmaters. IOException: " + e.getMessage());
            }
            String param = null;
            // The body is decoded as UTF-8; with no body, param stays null and is passed on as
            // null.
            if (paramSize > 0) {
                try {
                    param = new String(paramBuf, 0, paramSize, "UTF-8");
                    Log.d(TAG,"Param:"+param);
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG,"Exception:",e);
                }
            }
            // Start App
            try {
                // The registrar starts the package with the parameter; on success the reply is 201
                // with LOCATION set to the request URI plus "/run", while a false result or any
                // exception falls through to 503.
                RegistrarService reg = PlatformCoreManager.getPlatform().getRegistrar();
                if (reg.startInstalledDialPackage(appName, param)) {
                    response = new Response(Response.Status.CREATED, "text/plain", "");
                    response.addHeader("LOCATION", session.getUri()+"/run");
                    return response;
                }
            } catch (Exception e) {
                Log.e(TAG,"Error launching Dial app",e);
            }
            Log.e(TAG,"DialApp not available");
            response = new Response(Response.Status.SERVICE_UNAVAILABLE, "text/plain", "");
        }

        return response;
    }

    private Response stopApp(String appPkg, String appRem) {
        // Passes a null app name, so the registrar's optional info is looked up for null; only the
        // status is used here.
        DialAppState state = getApplicationState(null, appPkg);
        if (state.mStatus == DialAppStatus.RUNNING) {
            // A running app is not killed; the home screen is launched in front of it.
            // FLAG_ACTIVITY_NEW_TASK is needed because startActivity is called from a Context that
            // may not be an Activity.
            Intent launch = new Intent(Intent.ACTION_MAIN);
            launch.addCategory(Intent.CATEGORY_HOME);
            launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(launch);
        } else if (state.mStatus == DialAppStatus.UNKNOWN) {
            return new Response(Response.Status.NOT_FOUND, "text/plain", "Error 404, Not found.");
        }

        // An app that is already not running still gets 200, so repeated DELETEs succeed.
        return new Response(Response.Status.OK, "text/plain", "");
    }

    private Response installApp(String appName) {
        // Installing is not supported; every install request gets 404.
        return new Response(Response.Status.NOT_FOUND, "text/plain", "Error 404, Not found.");
    }


    /**
     * With a package, the first foreground process whose package list contains it yields RUNNING
     * with that pid; a package running only in the background counts as NOT_RUNNING. Without a
     * package, isAppInstallable chooses between NOT_INSTALLED and UNKNOWN.
     */
    private DialAppState getApplicationState(String appName, String appPkg) {
        if (appPkg != null){
            RegistrarService reg = PlatformCoreManager.getPlatform().getRegistrar();
            ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appList = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo appInfo: appList) {
                if (appInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String pkg: appInfo.pkgList){
                        if (appPkg.equals(pkg)) {
                            return new DialAppState(appInfo.pid,reg.getInstalledDialPackageOptionalInfo(appName));
                        }
                    }
                }
            }
            return new DialAppState(DialAppStatus.NOT_RUNNING, reg.getInstalledDialPackageOptionalInfo(appName));
        }
        return isAppInstallable(appName)?new DialAppState(DialAppStatus.NOT_INSTALLED, null):new DialAppState(DialAppStatus.UNKNOWN, null);
    }


    /**
     * Returns false for every name, so apps without a package always resolve to UNKNOWN and a 404.
     */
    private boolean isAppInstallable(String appName) {
        return false;
    }

    private String getPackageFromDialId(String dialId) {
        RegistrarService reg = PlatformCoreManager.getPlatform().getRegistrar();
        return reg.getInstalledDialPackage(dialId);
    }

    private enum DialAppStatus { UNKNOWN, NOT_INSTALLED, NOT_RUNNING, STARTING, RUNNING };

    /**
     * The pid constructor always marks the state RUNNING; the status constructor leaves mPid at 0,
     * which queryApp only reads for RUNNING.
     */
    private static class DialAppState {
        public DialAppStatus mStatus;
        public int mPid;
        public DialAppState(int pid, String customAppInfo) {
            mStatus = DialAppStatus.RUNNING;
            mPid = pid;
            mCustomAppInfo = customAppInfo;
        }

        public String mCustomAppInfo;
        public DialAppState(DialAppStatus state, String customAppInfo) {
            mStatus = state;
            mCustomAppInfo = customAppInfo;
        }
    }
}
