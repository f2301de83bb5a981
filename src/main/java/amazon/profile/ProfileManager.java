/*
 * Stands in for a profiling service: each public method writes only its own name to the debug log
 * under TAG and ignores its arguments, so tracing calls run but record nothing.
 */
package amazon.profile;

import android.util.Log;

/**
 * Bogus profile manager whose operations only log their name.
 */
@Deprecated
public class ProfileManager
{
    public static final int LOG_LEVEL_VERBOSE = 0;
    public static final int LOG_LEVEL_DEBUG = 1;
    public static final int LOG_LEVEL_INFO = 2;
    @Deprecated
    public static final int LOG_LEVEL_WARN = 3;
    /**
     * LOG_LEVEL_WARN and LOG_LEVEL_OFF both hold 3, so a level of 3 cannot show which was meant.
     */
    public static final int LOG_LEVEL_OFF = 3;
 
    public static final int CATEGORY_KERNEL = 0;
    public static final int CATEGORY_OS = 1;
    /**
     * CATEGORY_OS and CATEGORY_PLATFORM share the value 1 in the same way.
     */
    public static final int CATEGORY_PLATFORM = 1;
    public static final int CATEGORY_APP = 2;
    
    public static final int TRACE_DUMP_CSV = 0;
    public static final int TRACE_DUMP_XML = 1;

    public static final String SERVICE_NAME = "amazonprofile";
    
    private static final String TAG = "BogusProfileManager";

    public void dumpTraceLog(String path, int type) {
        Log.d(TAG, "dumpTraceLog");
    }

    /**
     * Private, so nothing outside this class can construct an instance with new.
     */
    private ProfileManager() {
        
    }

    public void setTraceLogLevel(int level, int category, int type) {
        Log.d(TAG, "setTraceLogLevel");
    }
    
    @Deprecated
    public void dumpTraceLog(String path) {
        Log.d(TAG, "dumpTraceLog");
    }
    
    @Deprecated
    public void resetTraceLog() {
        Log.d(TAG, "resetTraceLog");
    }
    
    public void clearTraceLog() {
        Log.d(TAG, "clearTraceLog");
    }
    
    public void restoreTracingDefaults() {
        Log.d(TAG, "restoreTracingDefaults");
    }
}
