package com.amazon.android.trapz;

import android.util.Log;

/**
 * This Factory class produces Trapz Loggers.
 */
public class TLoggerFactory {

    private static final String TAG = "BogusTLoggerFactory";

    /**
     * Creates a new Logger for this tag.
     *
     * @param tag
     *        Tag of the logger.
     * @return TLogger for given tag.
     */
    public static TLogger getLogger(String tag) {
        Log.d(TAG,"getLogger");
        return new TLogger(tag);
    }

}
