package com.amazon.whisperlink.core.android.listener;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.TaskExecutor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CoreStateToggler extends BroadcastReceiver {
    private static final String TAG = "CoreStateToggler";
    private final ThreadPoolExecutor underlyingExecutor;
    private final TaskExecutor taskExecutor;
    private final PlatformManager platformManager;
    private String lastActionPerformed = "";

    public CoreStateToggler(PlatformManager platformManager) {
        this.platformManager = platformManager;
        // One worker thread and a waiting queue of capacity one: at most one state change runs
        // while one more waits, so a burst of screen events cannot pile up stale transitions.
        underlyingExecutor = new ThreadPoolExecutor(1,
                                                    1,
                                                    0L,
                                                    TimeUnit.MILLISECONDS,
                                                    new LinkedBlockingQueue<Runnable>(1));
        taskExecutor = new TaskExecutor(TAG);
        taskExecutor.initialize(1, underlyingExecutor);
    }

    public IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);

        return intentFilter;
    }

    /**
     * Each call to onReceive must run mutual exclusive of other calls to onReceive. Coordinating
     * the mutual exclusion by synchronizing on itself. Most recent event should take precedence and
     * hence the new arrived operation will be submitted for execution, after removing any
     * previously waiting operation.
     * @param context
     * @param intent
     */
    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.info(TAG, "onReceive intent : " + action);
        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            wakeUp(action);
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            sleep(action);
        }
        Log.debug(TAG, "Done with onReceive intent");
    }

    public void sleep(final String reason) {
        WifiManager wfm = (WifiManager) ((Context) PlatformManager.getPlatform()
                .getPlatformObject()).getSystemService(Context.WIFI_SERVICE);
        WifiManager.MulticastLock wifiLock = wfm.createMulticastLock("WhisperlinkMdnsExplorer");
        wfm.createMulticastLock("WhisperlinkMdnsExplorer");
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
            Log.debug(TAG, "Multicast Lock released");
        }

        queueForExecution(new Runnable() {
            @Override
            public void run() {
                // Skip a repeated screen-off so the platform manager is not put to sleep twice.
                // The check and the write below both run on the single worker thread, so they do
                // not race with each other.
                if (Intent.ACTION_SCREEN_OFF.equals(lastActionPerformed)) {
                    Log.info(TAG, "Already sleeping : new reason :" + reason);
                } else {
                    Log.info(TAG, "Sleeping platform manager");
                    // The reason is stored as the last action and later compared with the screen
                    // intent actions. Callers must pass one of those actions, or neither duplicate
                    // check will ever match it.
                    lastActionPerformed = reason;
                    platformManager.sleep();
                }
            }
        });
    }

    public void wakeUp(final String reason) {
        queueForExecution(new Runnable() {
            @Override
            public void run() {
                // Skip a repeated screen-on so the platform manager is not woken twice in a row.
                if (Intent.ACTION_SCREEN_ON.equals(lastActionPerformed)) {
                    Log.info(TAG, "Already woken up : new reason :" + reason);
                } else {
                    Log.info(TAG, "Waking up platform manager");
                    Log.perf(TAG, "Device_Wakeup_Discovery", "Perf Logging",Log.LogHandler.PerfIndicator.START);
                    lastActionPerformed = reason;
                    platformManager.wakeUp();
                }
            }
        });
    }

    private void queueForExecution(Runnable runnable) {
        // Remove any waiting executions...
        if (runnable != null) {
            Thread thread = new Thread(runnable);
            BlockingQueue<Runnable> q = underlyingExecutor.getQueue();
            // Drop every task still waiting before submitting the new one, so the newest screen
            // event replaces any older one that has not started. A task already running is not
            // interrupted and finishes first.
            for (Iterator<Runnable> iterator = q.iterator(); iterator.hasNext(); ) {
                Runnable r = iterator.next();
                underlyingExecutor.remove(r);
            }
            taskExecutor.execute(thread);
        }
    }

    private static final String IN_SAFEMODE_KEY = "SAFEMODE_STATE";

    private static final String SAFEMODE = "SAFEMODE";

    public static boolean isInKidsMode(Context ctx) {
        String safeMode = null;
        if (ctx == null) {
            Log.warning(TAG, "Context not present. Defaulting to 0 as user id");
        } else {
            try {
                // Both the per-user setting and the current user id are looked up by reflection.
                // Any failure there is logged and yields null rather than throwing.
                safeMode = CoreStateToggler.getSecureString(ctx.getContentResolver(),
                                                      IN_SAFEMODE_KEY,
                                                      CoreStateToggler.getActiveUserId(ctx));
                Log.debug(TAG, "isInKidsMode:" + safeMode);
            } catch (Throwable e) {
                Log.error(TAG, "Caught exception trying to get the safe mode", e);
            }
        }
        // Only a value equal to "SAFEMODE", ignoring case, counts as kids mode. A null context, a
        // missing setting, any other value or a failed lookup all give false.
        boolean inSafeMode = (safeMode != null && SAFEMODE.equalsIgnoreCase(safeMode));
        return inSafeMode;
    }

    private static String getSecureString(final ContentResolver cr,
                               final String name,
                               final int userId) {
        Object objectValue = invokeStatic("getStringForUser",
                                          "android.provider.Settings$Secure",
                                          new Class<?>[]{ContentResolver.class, String.class, int.class},
                                          cr,
                                          name,
                                          userId);

        // Anything that is not a String, including null, becomes null.
        String stringValue = (objectValue != null && objectValue instanceof String)?
                (String) objectValue : null;
        return stringValue;
    }

    private static Integer getActiveUserId(Context context) {
        ActivityManager mActivityManager = (ActivityManager) context.
                getSystemService( Context.ACTIVITY_SERVICE);
        // Returns null if the reflective call fails. A null id then cannot be passed as the int
        // parameter of the secure lookup, so that call fails too and the result is null.
        return (Integer)invoke("getCurrentUser", mActivityManager);
    }

    /**
     * Invoke a method on the given object
     *
     * @param methodName
     *            The name of the method (must be public)
     * @param o
     *            The object to run the method on
     * @return The result of the invocation
     */
    private static Object invoke(String methodName, Object o) {
        return invoke(methodName, o.getClass(), o, new Class[]{});
    }

    /**
     * Invoke a static method on the given class name
     *
     * @param methodName
     *            The name of the method (must be public)
     * @param className
     *            The class to run the static method on
     * @param parameterTypes
     *            The parameterTypes of the method
     * @param args
     *            the optional arguments to pass to the method
     * @return The result of the invocation
     */
    private static Object invokeStatic(String methodName, String className,
                                Class<?>[] parameterTypes, Object... args) {
        Object result = null;
        try {
            Class<?> clz = Class.forName(className);
            // A null instance is passed because the target method is static.
            result = invoke(methodName, clz, null, parameterTypes, args);
        } catch (ClassNotFoundException e) {
            Log.error(TAG, "Cannot find class " + className);
        }
        return result;
    }

    /**
     * Invoke a method on the given class
     *
     * @param methodName
     *            The name of the method (must be public)
     * @param clz
     *            The class to run the method on
     * @param instance
     *            the instance (if this is a static method then the instance
     *            should be null)
     * @param parameterTypes
     *            The parameterTypes of the method
     * @param args
     *            the optional arguments to pass to the method
     * @return The result of the invocation
     */
    private static Object invoke(String methodName, Class<?> clz,
                                 Object instance, Class<?>[] parameterTypes, Object... args) {
        Object result = null;
        Method method;
        try {
            // getMethod only sees public methods, including inherited ones, so a non-public name
            // ends in NoSuchMethodException.
            method = clz.getMethod(methodName, parameterTypes);
            if (method != null) {
                result = method.invoke(instance, args);
            } else {
                Log.error(TAG, "Method cannot be found. Are you sure it is public?");
            }
        } catch (SecurityException e) {
            Log.error(TAG, e.getMessage(), e);
        } catch (NoSuchMethodException e) {
            Log.error(TAG, "Method cannot be found. Are you sure it is public?", e);
        } catch (IllegalArgumentException e) {
            Log.error(TAG, "IllegalArguemntException calling method", e);
        } catch (IllegalAccessException e) {
            Log.error(TAG, "IllegalAccessException calling method", e);
        } catch (InvocationTargetException e) {
            // Log the target's own exception, which is more useful than the reflective wrapper.
            Log.error(TAG, String.format("Exception thrown while calling method %s", methodName),
                    e.getCause());
            Log.error(TAG, "Exception calling method", e);
        }
        return result;
    }
}
