// Stand-in for the device's DP logger library, which no registry serves: writes each line to
// android.util.Log under the caller's tag.
package com.amazon.dp.logger;

import android.util.Log;

public class DPLogger {

    public DPLogger(String name) {
    }

    public void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public void warn(String tag, String msg, Throwable t) {
        Log.w(tag, msg, t);
    }

    public void info(String tag, String msg, Throwable t) {
        Log.i(tag, msg, t);
    }

    public void debug(String tag, String msg, Throwable t) {
        Log.d(tag, msg, t);
    }
}
