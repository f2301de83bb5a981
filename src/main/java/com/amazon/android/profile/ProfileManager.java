package com.amazon.android.profile;

import android.util.Log;

/**
 * Stand-in profile manager whose tracing methods only log that they were called.
 */
public class ProfileManager {

    private static final int CATEGORY_PLATFORM = 0x01;
    /**
     * Platform performance category.
     */
    public static final int CATEGORY_OS = CATEGORY_PLATFORM;
    /**
     * Application Level performance category.
     */
    public static final int CATEGORY_APP = 0x02;
    /**
     * CSV Trace Dump format.
     */
    public static final int TRACE_DUMP_CSV = 0x00;
    /**
     * XML Trace Dump Format.
     */
    public static final int TRACE_DUMP_XML = 0x01;
    /**
     * Logging Level = DEBUG.
     */
    public static final int LOG_LEVEL_DEBUG = 0x01;
    /**
     * Logging Level = INFORMATION.
     */
    public static final int LOG_LEVEL_INFO = 0x02;
    /**
     * Logging Level = OFF.
     */
    public static final int LOG_LEVEL_OFF = 0x03;
    /**
     * Logging Level = VERBOSE.
     */
    public static final int LOG_LEVEL_VERBOSE = 0x00;
    private static final String TAG = "BogusProfileManager";
    /**
     * String name of ProfileManager service.
     */
    public static final String SERVICE_NAME = "amazonprofile";

    private ProfileManager() {
    }

    /**
     * Logs the call; clears nothing.
     */
    public void clearTraceLog() {
        Log.d(TAG,"clearTraceLog");
    }

    /**
     * Logs the call; dumps nothing.
     * @param fileLoc
     *      Location to dump trace log to as string.
     * @param format
     *      either XML or CSV(Comma Separated Value)
     */
    public void dumpTraceLog(String fileLoc, int format) {
        Log.d(TAG,"dumpTraceLog");
    }

    /**
     * Logs the call; restores nothing.
     */
    public void restoreTracingDefaults() {
        Log.d(TAG,"restoreTracingDefaults");
    }
    /**
     * Logs the call; changes no logging level.
     * @param cat
     *      Category of Logging Application or Platform
     * @param lvl
     *      Level of logging Debug, Verbose, or Info.
     * @param size
     *      Size of the trace buffer.
     */
    public void setTraceLogLevel(int cat, int lvl, int size) {
        Log.d(TAG,"setTraceLogLevel");
    }

}
