// Stand-in for the device settings service's client, which no registry serves: there is no
// settings service to sync with, so a lookup answers the setting given on the command line (a
// system property of the same name) or else the default passed in.
package com.amazon.dcp.settings;

import android.content.Context;

public final class SettingsCache {

    private static final SettingsCache INSTANCE = new SettingsCache();
    private static boolean sContextSet;

    public interface IListener {
        void onCacheUpdated();
    }

    private SettingsCache() {
    }

    /**
     * Sets the context once; a second call throws IllegalStateException.
     */
    public static synchronized void setContext(Context context) {
        if (sContextSet) {
            throw new IllegalStateException("SettingsCache context already set");
        }
        sContextSet = true;
    }

    /**
     * Returns at once: there is nothing to sync.
     */
    public static void waitForInitialSync() {
    }

    public static SettingsCache getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps nothing: the settings given here never change, so no listener is ever called.
     */
    public void registerListener(IListener listener) {
    }

    public boolean getBooleanValue(SettingsNamespace namespace, String key, boolean defaultValue) {
        String value = System.getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }
}
