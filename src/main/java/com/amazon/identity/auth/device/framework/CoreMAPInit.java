package com.amazon.identity.auth.device.framework;

import android.content.Context;
import android.os.AsyncTask;

import com.amazon.identity.auth.device.api.MAPInit;
import com.amazon.identity.auth.device.utils.MAPArgContracts;
import com.amazon.identity.auth.device.utils.MAPLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * CoreMAPInit is responsible for performing initialization tasks that prepare
 * the MAP microkernel for usage by various clients.  Initialization is
 * delegated to MAPInit and is run only once per process.
 */
public class CoreMAPInit {
    private static CoreMAPInit sTheOneAndOnly;
    private static final String TAG = CoreMAPInit.class.getName();

    static {
        makeSureAsyncTasksAreParallel();
    }

    /** Make sure we initialize only once for the process. */
    private final AtomicBoolean mInitalized;

    /** Make sure we have an application context. */
    private final Context mContext;

    /**
     * Create the initializer so in the future we can perform initialization.
     *
     * @param context the context, may be an activity or application context.
     * it is converted to an application context if needed.
     */
    CoreMAPInit(final Context context) {
        MAPArgContracts.throwIfNull(context, "context");
        mContext = context.getApplicationContext();
        mInitalized = new AtomicBoolean(false);
    }

    /**
     * The singleton style initializer for core MAP initialization.
     * @param context the context may be an activity or application context.
     * It is converted to an application context if needed.
     * @return The instance of this initializer.
     */
    public static synchronized CoreMAPInit getInstance(final Context context) {
        if (null == sTheOneAndOnly) {
            sTheOneAndOnly = new CoreMAPInit(context);
        }
        return sTheOneAndOnly;
    }

    /**
     * Initializes the core MAP platform. Later calls only log an error.
     */
    public void initialize() {
        if (mInitalized.getAndSet(true)) {
            MAPLog.e(TAG, "MAP Components already initalized");
        } else {
            commonInitalize();
        }
    }

    // Delegates the actual initialization to MAPInit.
    private void commonInitalize() {
        MAPInit.getInstance(mContext).initialize();
    }

    // This is a hack to get Async task to have a Best Effort parallel behavior.
    private static void makeSureAsyncTasksAreParallel() {
        if (SystemVersionHelpers.isLessThanIceCreamSandwich()) {
            // Before Ice Cream Sandwich it behaves as we want by default
        } else {
            MAPLog.i(TAG, "Changing Async task behavior to gingerbread default");

            // In Ice Cream Sandwich and beyond:  Calling Async.execute() will
            // result in a _serial_ execution. In Gingerbread (GB) and below, Async.execute()
            // will result in a default Parallel execution.  This is a terrible regression
            // to all applications that run on ICS and above, this call moves Async to the GB
            // mode of parallel execution for all Android versions.

            try {
                final Method setDefaultExecutorMethod =
                        AsyncTask.class.getDeclaredMethod(
                                "setDefaultExecutor",
                                Executor.class);

                final Executor executor = getGingerBreadThreadPoolExecutor();
                setDefaultExecutorMethod.invoke(null, executor);
            } catch (SecurityException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        }
    }

    // Builds a thread pool like the Gingerbread AsyncTask default:
    private static Executor getGingerBreadThreadPoolExecutor() {

        final ThreadFactory threadFactory = new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger(1);

            @Override
            public Thread newThread(final Runnable r) {
                return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
            }
        };

        final BlockingQueue<Runnable> poolWorkQueue =
                new LinkedBlockingQueue<Runnable>(10);

        return new ThreadPoolExecutor(
                5,
                128,
                1,
                TimeUnit.SECONDS,
                poolWorkQueue,
                threadFactory);
    }
}
