package com.amazon.whisperlink.util;

/**
 * The core's logging front. Messages go to the installed {@link LogHandler}; without one they
 * go to standard error. Perf traces are written only while perf logs are turned on.
 */
public class Log {

    public interface LogHandler {
        enum PerfIndicator {
            START, END
        }

        enum Metrics {
            CREATE_METRIC_EVENT, COUNTER, START_TIMER, STOP_TIMER, REMOVE_TIMER, RECORD
        }

        void error(String tag, String msg, Throwable throwable);

        void warning(String tag, String msg, Throwable throwable);

        void info(String tag, String msg, Throwable throwable);

        void debug(String tag, String msg, Throwable throwable);

        void perf(String tag, String traceName, String msg, PerfIndicator perfIndicator);

        void metric(String tag, String key, Metrics type, double value);
    }

    private static volatile LogHandler handler;
    private static volatile boolean perfLogsOn;

    /**
     * Installs the handler and returns the one it replaces.
     */
    public static synchronized LogHandler setLogHandler(LogHandler newHandler) {
        LogHandler previous = handler;
        handler = newHandler;
        return previous;
    }

    public static void turnOnPerfLogs() {
        perfLogsOn = true;
    }

    public static void turnOffPerfLogs() {
        perfLogsOn = false;
    }

    public static void error(String tag, String msg) {
        error(tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable throwable) {
        LogHandler h = handler;
        if (h != null) {
            h.error(tag, msg, throwable);
        } else {
            print("E", tag, msg, throwable);
        }
    }

    public static void warning(String tag, String msg) {
        warning(tag, msg, null);
    }

    public static void warning(String tag, String msg, Throwable throwable) {
        LogHandler h = handler;
        if (h != null) {
            h.warning(tag, msg, throwable);
        } else {
            print("W", tag, msg, throwable);
        }
    }

    public static void info(String tag, String msg) {
        info(tag, msg, null);
    }

    public static void info(String tag, String msg, Throwable throwable) {
        LogHandler h = handler;
        if (h != null) {
            h.info(tag, msg, throwable);
        } else {
            print("I", tag, msg, throwable);
        }
    }

    public static void debug(String tag, String msg) {
        debug(tag, msg, null);
    }

    public static void debug(String tag, String msg, Throwable throwable) {
        LogHandler h = handler;
        if (h != null) {
            h.debug(tag, msg, throwable);
        } else {
            print("D", tag, msg, throwable);
        }
    }

    public static void perf(String tag, String traceName, String msg, LogHandler.PerfIndicator perfIndicator) {
        LogHandler h = handler;
        if (perfLogsOn && h != null) {
            h.perf(tag, traceName, msg, perfIndicator);
        }
    }

    public static void metric(String tag, String key, LogHandler.Metrics type, double value) {
        LogHandler h = handler;
        if (h != null) {
            h.metric(tag, key, type, value);
        }
    }

    private static void print(String level, String tag, String msg, Throwable throwable) {
        System.err.println(level + "/" + tag + ": " + msg);
        if (throwable != null) {
            throwable.printStackTrace();
        }
    }
}
