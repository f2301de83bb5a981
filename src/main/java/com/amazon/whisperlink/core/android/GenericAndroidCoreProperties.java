/*
 * Loads the default core configuration as a map. It passes the platform object and the raw
 * core_config resource to ConfigParser, and logs once before each load.
 */
package com.amazon.whisperlink.core.android;

import com.amazon.whisperlink.android.util.ConfigParser;
import com.amazon.whisperlink.util.Log;

import java.util.Map;

public class GenericAndroidCoreProperties {
    private static final String TAG = "GenericAndroidCoreProperties";

    private static final String CORE_PROXY_CHANNEL = "com.amazon.whisperlink.transport.proxy.TInternalProxyCommunicationChannelFactory";

    private static final String PROXY_CHANNEL = "com.amazon.whisperlink.transport.proxy.TProxyCommunicationChannelFactory";

    public static Map<String, Object> getDefaultProperties(Object platformObj) {
        Log.info(TAG, "Loading config core config");
        // The caller gets exactly what ConfigParser.loadConfig returns for this resource; nothing
        // here checks or merges it.
        return ConfigParser.loadConfig(platformObj, R.raw.core_config);
    }
}
