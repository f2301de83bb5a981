package com.amazon.identity.auth.device.storage;

import android.content.Context;

import com.amazon.android.webkit.AmazonCookieManager;
import com.amazon.identity.auth.device.api.AmazonWebViewUtils;
import com.amazon.identity.auth.device.token.MAPCookie;
import com.amazon.identity.auth.device.utils.MAPLog;
import com.amazon.identity.auth.device.utils.MultiMap;
import com.amazon.identity.auth.device.utils.PropertiesHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.http.cookie.Cookie;

/**
 * Cookie Info Singleton class which stores and clear cookie information
 */
public final class CookieInfo {
    private static final String LOG_TAG = CookieInfo.class.getName();
    private static final String DIR_NAME = "cookieInfo";
    private static final String EMPTY = "";
    private static final String KEY_DOMAIN = "domain";
    private static final String DUMMY = "1";
    private static final String PREFIX = "x_";
    private static final String DOT = ".";

    // storing all Cookie Info
    private static MultiMap<String, String> sCookieStorage = new MultiMap<String, String>();

    // Singleton
    private static CookieInfo sInstance;
    private final Context mContext;

    private CookieInfo(final Context context) {
        mContext = context;
        read();
    }

    /**
     * Returns the shared instance, creating it on first use
     *
     * @param context
     *            Context in which this code is running
     * @return a {@link CookieInfo} object
     */
    public static synchronized CookieInfo getInstance(final Context context) {
        if (sInstance == null) {
            sInstance = new CookieInfo(context.getApplicationContext());
        }

        return sInstance;
    }

    /**
     * persist to disk and map the names of the given cookies.
     *
     * @param domain The domain name to save the cookies for
     * @param cookies
     *           The list of cookies to persist
     * @return {@code true} if every cookie name was added
     */
    public synchronized boolean add(final String domain, final List<Cookie> cookies) {
        MAPLog.d(LOG_TAG, "Adding cookie info " + domain + "(" + cookies.size() + ")");
        boolean success = true;
        for (Cookie cookie : cookies) {
            success = sCookieStorage.put(domain, cookie.getName()) && success;
        }
        store();
        return success;
    }

    /**
     * clear all cookies synchronously
     */
    public synchronized void clear() {
        deleteAllFiles(getAppRootDirectory(mContext));
        cleanUpCookieManager();
        sCookieStorage.clear();

        MAPLog.d(LOG_TAG, "Clearing cookies from Local");
    }

    /**
     * Replaces the singleton with a fresh instance that re-reads the stored cookie info.
     */
    public synchronized void reset() {
        sInstance = new CookieInfo(mContext);
    }

    public synchronized Set<String> getDomains() {
        return sCookieStorage.getKeys();
    }

    public synchronized Set<String> getCookieNames(final String domain) {
        return sCookieStorage.getValues(domain);
    }

    public synchronized int size() {
        return sCookieStorage.size();
    }

    @SuppressWarnings("deprecation")
    private void cleanUpCookieManager() {
        MAPLog.d(LOG_TAG, "Clearing cookies from WebView");
        AmazonWebViewUtils.syncAmazonCookieSyncManager(mContext);

        final AmazonCookieManager cookieManager = AmazonWebViewUtils.getAmazonCookieManager(mContext);
        cookieManager.setAcceptCookie(true);
        for (String domain : sCookieStorage.getKeys()) {
            Set<String> cookies = sCookieStorage.getValues(domain);
            for (String key : cookies) {
                MAPCookie cookie = new MAPCookie(key, EMPTY, domain, EMPTY, false);
                MAPLog.d(LOG_TAG, "Clearing cookie from WebView" + domain + " : " + key);
                String cookieHeader = cookie.getSetCookieHeader();
                cookieManager.setCookie(domain, cookieHeader);
            }
        }
        AmazonWebViewUtils.syncAmazonCookieSyncManager(mContext);
    }

    /**
     * Store the entire cookie storage into a Properties object
     * All the cookies belonging to the same domain will be stored into a properties file
     */
    private void store() {
        if (sCookieStorage.size() > 0) {
            for (String domain : sCookieStorage.getKeys()) {
                String fileName = EMPTY;
                if (domain.startsWith(DOT)) {
                    fileName += PREFIX;
                }
                fileName += domain;
                final File cookieFile = new File(getAppRootDirectory(mContext), fileName);

                Set<String> cookies = sCookieStorage.getValues(domain);
                Map<String, String> cookieList = new HashMap<String, String>();
                for (String key : cookies) {
                    MAPLog.d(LOG_TAG, "Storing cookie info" + domain + " : " + key);
                    if (!KEY_DOMAIN.equals(key)) {
                        cookieList.put(key, DUMMY);
                    }
                }
                final Properties properties = new Properties();
                properties.putAll(cookieList);
                properties.put(KEY_DOMAIN, domain);

                // write now
                FileOutputStream outputStream = null;
                try {
                    outputStream = new FileOutputStream(cookieFile);
                    properties.store(outputStream, null);
                } catch (final IOException e) {
                    MAPLog.d(LOG_TAG, "Exception saving cookie info:" + e.toString());
                    throw new RuntimeException("Exception saving cookie info: " + e, e);
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (final IOException e) {
                            MAPLog.e(LOG_TAG, "Error closing Stream", e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Cleans up file system.
     *
     * @param fileOrDir
     *            the file to delete, or the directory whose files are deleted
     * @return {@code true} if all files are deleted successfully, {@code false}
     *         if one was not deleted
     */
    private static boolean deleteAllFiles(final File fileOrDir) {
        MAPLog.d(LOG_TAG, "Deleting cookie info files");
        boolean success = true;
        if (fileOrDir.isDirectory()) {
            File[] children = fileOrDir.listFiles();
            if (children != null) {
                for (File child : children) {
                    success = deleteAllFiles(child) && success;
                }
            }
        } else {
            success = success && fileOrDir.delete();
        }

        return success;
    }

    private void read() {
        sCookieStorage.clear();
        for (File file : getAllCookieInfoFiles()) {
            final File cookieFile = new File(getAppRootDirectory(mContext), file.getName());
            Properties properties = null;
            if (cookieFile != null) {
                if (!cookieFile.exists()) {
                    MAPLog.d(LOG_TAG, "Cookie File does not exist : " + cookieFile.getName());
                } else {
                    // read the Properties object from disk.
                    FileInputStream inputStream = null;

                    try {
                        inputStream = new FileInputStream(cookieFile);
                        properties = new Properties();
                        properties.load(inputStream);
                    } catch (final IOException e) {
                        MAPLog.d(LOG_TAG, "Unable to read cookie info file for " + cookieFile.getName());
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (final IOException e) {
                                MAPLog.d(LOG_TAG, e.getMessage());
                            }
                        }
                    }
                }
            }

            // stop reading at the first missing or empty file
            if (properties == null || properties.isEmpty()) {
                break;
            }

            // get cookies as a map pair values before assigning them.
            Map<String, String> cookiesMap = PropertiesHelper.getHashMap(properties);
            MAPLog.d(LOG_TAG, "Reading cookie info from file" + cookiesMap.get(KEY_DOMAIN) + " : " + cookiesMap.keySet());
            sCookieStorage.addAll(cookiesMap.get(KEY_DOMAIN), cookiesMap.keySet());
        }
    }

    private File[] getAllCookieInfoFiles() {
        final File folder = new File(getAppRootDirectory(mContext).getPath());
        return folder.listFiles();
    }

    private static File getAppRootDirectory(final Context context) {
        return context.getDir(DIR_NAME, Context.MODE_PRIVATE);
    }
}
