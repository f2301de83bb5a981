// Stand-in for the device's trace facility (trapz), which no registry serves: there is no trace
// buffer, so trace ids are handed out per name in this process and trace marks go to
// android.util.Log when logging is on.
package com.amazon.android.trapz;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class TLogger {

    private static final Map<String, Integer> sTraceIds = new HashMap<String, Integer>();

    private final String mTag;
    private volatile boolean mLogEnabled;

    public TLogger(String tag) {
        mTag = tag;
    }

    public void enableTrapz(boolean isTrapzEnabled) {
        // No trace buffer to switch.
    }

    public void enableLog(boolean isLogEnabled) {
        mLogEnabled = isLogEnabled;
    }

    public void l(int event) {
        write("l", event + "");
    }

    public void l(int event, int methodId, int signalType, int extra1, int extra2) {
        write("l", event + " " + methodId + " " + signalType + " " + extra1 + " " + extra2);
    }

    public void l(int event, int methodId, int signalType, int extra1, int extra2, String data) {
        write("l", event + " " + methodId + " " + signalType + " " + extra1 + " " + extra2
                + " " + data);
    }

    public void h(int event) {
        write("h", event + "");
    }

    public void h(int event, int methodId, int signalType, int extra1, int extra2) {
        write("h", event + " " + methodId + " " + signalType + " " + extra1 + " " + extra2);
    }

    /**
     * Returns the id of the named trace; the same name always gets the same id.
     */
    public int getTraceId(String traceName) {
        synchronized (sTraceIds) {
            Integer id = sTraceIds.get(traceName);
            if (id == null) {
                id = sTraceIds.size() + 1;
                sTraceIds.put(traceName, id);
            }
            return id;
        }
    }

    public int getTraceId(String traceName, String arg2, String arg3) {
        return getTraceId(traceName);
    }

    private void write(String kind, String fields) {
        if (mLogEnabled) {
            Log.d(mTag, "trace " + kind + " " + fields);
        }
    }
}
