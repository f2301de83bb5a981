/*
 * Wraps the shared settings cache so that callers can read boolean flags and hear about changes.
 * The one SettingsMonitor is built on the first getInstance call, and at that point it registers a
 * proxy with the cache. The proxy passes each cache update on to every listener added here. The
 * prepare method gives the cache the application context and then waits for its first sync. The
 * getSetting method reads flags from the app-local namespace.
 */
package com.amazon.whisperlink.core.android.explorers.util;

import android.content.Context;

import com.amazon.dcp.settings.SettingsCache;
import com.amazon.dcp.settings.SettingsNamespace;
import com.amazon.whisperlink.util.Log;

import java.util.LinkedList;
import java.util.List;

public class SettingsMonitor {
    private static final String TAG = "SettingsMonitor-Amazon";
    // Singleton
    private static final class HOLDER {
        /**
         * The JVM initialises the holder class only once, on the first getInstance call, so the
         * constructor and its listener registration also run only once.
         */
        private static final SettingsMonitor mInstance = new SettingsMonitor();
    }
    private SettingsMonitor() {
        // The one instance tells its listeners of every change to the cache
        SettingsCache.getInstance().registerListener(new ProxyListener());
    }

    public static SettingsMonitor getInstance() {
        return HOLDER.mInstance;
    }

    public void prepare(Context ctx) {
        try {
            // The application context is used instead of the caller's, so the cache does not hold
            // on to a short-lived context. Any exception is logged as an earlier setup, and the
            // wait below still runs.
            SettingsCache.setContext(ctx.getApplicationContext());
        } catch (Exception e) {
            Log.warning(TAG, "Settings cache already init'd");
        }
        SettingsCache.waitForInitialSync();
    }


    public interface SettingsChangeListener {
        void onSettingsChange();
    }

    /**
     * Listeners are notified in the order they were added, and addListener keeps each one at most
     * once.
     */
    private List<SettingsChangeListener> mListeners = new LinkedList<>();

    private class ProxyListener implements SettingsCache.IListener {

        @Override
        public void onCacheUpdated() {
            Log.debug(TAG, "Remote Settings Cache changed");

            // The loop runs over a snapshot, so a listener that adds or removes listeners during
            // the callback does not change the list being walked.
            final SettingsChangeListener[] list = mListeners
                    .toArray(new SettingsChangeListener[0]);

            for (final SettingsChangeListener l : list) {
                // An exception from one listener is logged, and the remaining listeners are still
                // notified.
                try {
                    l.onSettingsChange();
                } catch (Exception e) {
                    Log.error(TAG, "Exception handing settings change", e);
                }
            }
        }
    }

    public void addListener(final SettingsChangeListener l) {
        // The check uses equals, so adding the same listener twice leaves one entry.
        if (!mListeners.contains(l)) {
            mListeners.add(l);
        }
    }

    public void removeListener(final SettingsChangeListener l) {
        // Removing a listener that was never added leaves the list unchanged.
        mListeners.remove(l);
    }

    /**
     * Gets the requested boolean value on the APP_LOCAL namespace of the settings cache.
     */
    public boolean getSetting(String configName, boolean defaultValue) {
        boolean value = SettingsCache
                .getInstance()
                .getBooleanValue(SettingsNamespace.AppLocal,
                        configName, defaultValue);
        // Every lookup is logged together with the value that was returned.
        Log.debug(TAG, "Remote Setting " + configName + " is " + value);
        return value;
    }
}
