package com.amazon.whisperlink.util;

public class ThreadUtils {
    private static final String TAG = "ThreadUtils";

    /**
     * Runs the work on a new background thread.
     */
    public static void runInWorker(Runnable runnable) {
        Thread worker = new Thread(runnable, "WhisperLinkWorker");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Sleeps for the given time; an interruption ends the sleep early and is kept on the thread.
     */
    public static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Log.debug(TAG, "Sleep interrupted");
            Thread.currentThread().interrupt();
        }
    }
}
