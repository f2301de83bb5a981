package com.amazon.whisperlink.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogUtil {

    /**
     * The message, followed by the throwable's stack trace when there is one.
     */
    public static String getFormattedMsgAndThrowable(String msg, Throwable throwable) {
        if (throwable == null) {
            return msg;
        }
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        return msg + "\n" + trace;
    }
}
