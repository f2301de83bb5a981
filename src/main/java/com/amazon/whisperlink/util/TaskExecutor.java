package com.amazon.whisperlink.util;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A named pool of worker threads. It may be initialized again after {@link #shutDown}.
 */
public class TaskExecutor {
    private static final String TAG = "TaskExecutor";
    private static final long IDLE_THREAD_KEEP_ALIVE_SECONDS = 60;

    private final String name;
    private ThreadPoolExecutor executor;

    /**
     * A unit of work whose failures are logged instead of ending the worker thread.
     */
    public abstract static class Task implements Runnable {
        @Override
        public void run() {
            try {
                doRun();
            } catch (Throwable t) {
                Log.error(TAG, "Task failed: " + getClass().getName(), t);
            }
        }

        protected void doRun() {
        }
    }

    public TaskExecutor(String name) {
        this.name = name;
    }

    /**
     * Starts a pool of numThreads threads with an unbounded queue.
     */
    public synchronized void initialize(int numThreads) {
        initialize(numThreads, null, false);
    }

    /**
     * Uses the given executor; a null executor makes a pool of numThreads threads.
     */
    public synchronized void initialize(int numThreads, ThreadPoolExecutor underlyingExecutor) {
        initialize(numThreads, underlyingExecutor, false);
    }

    /**
     * Uses the given executor, or makes a pool of numThreads threads when it is null. With
     * rejectWhenBusy the pool keeps no queue: work that finds every thread busy is rejected with
     * a {@link RejectedExecutionException}.
     */
    public synchronized void initialize(int numThreads, ThreadPoolExecutor underlyingExecutor,
            boolean rejectWhenBusy) {
        if (executor != null && !executor.isShutdown()) {
            Log.debug(TAG, name + " already initialized");
            return;
        }
        if (underlyingExecutor != null) {
            executor = underlyingExecutor;
        } else if (rejectWhenBusy) {
            executor = new ThreadPoolExecutor(0, numThreads, IDLE_THREAD_KEEP_ALIVE_SECONDS,
                    TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
        } else {
            executor = new ThreadPoolExecutor(numThreads, numThreads, IDLE_THREAD_KEEP_ALIVE_SECONDS,
                    TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
            executor.allowCoreThreadTimeOut(true);
        }
        executor.setThreadFactory(new NamedThreadFactory(name));
    }

    public void execute(Runnable runnable) throws RejectedExecutionException {
        ThreadPoolExecutor current;
        synchronized (this) {
            current = executor;
        }
        if (current == null) {
            throw new RejectedExecutionException(name + " is not initialized");
        }
        current.execute(runnable);
    }

    public void execute(Task task) throws RejectedExecutionException {
        execute((Runnable) task);
    }

    /**
     * Stops taking work and waits up to timeBeforeForce ms for running work, then interrupts
     * it and waits up to totalTime ms in all.
     */
    public void shutDown(long timeBeforeForce, long totalTime) {
        ThreadPoolExecutor current;
        synchronized (this) {
            current = executor;
            executor = null;
        }
        if (current == null) {
            return;
        }
        current.shutdown();
        try {
            if (!current.awaitTermination(timeBeforeForce, TimeUnit.MILLISECONDS)) {
                current.shutdownNow();
                long remaining = Math.max(0, totalTime - timeBeforeForce);
                if (!current.awaitTermination(remaining, TimeUnit.MILLISECONDS)) {
                    Log.warning(TAG, name + " did not terminate in time");
                }
            }
        } catch (InterruptedException e) {
            current.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    private static class NamedThreadFactory implements ThreadFactory {
        private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
        private final AtomicInteger count = new AtomicInteger();
        private final String name;

        NamedThreadFactory(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = defaultFactory.newThread(r);
            t.setName(name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    }
}
