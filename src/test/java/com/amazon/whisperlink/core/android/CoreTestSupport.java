package com.amazon.whisperlink.core.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.amazon.whisperlink.core.android.dial.DialUpnpManager;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.transport.TInetChannelFactory;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import org.apache.thrift.TException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Starts the core as Android does and installs the apps that the tests use.
 */
public class CoreTestSupport {
    public static final String TEST_APP = "com.example.app";
    public static final String TEST_APP_SERVICE = "com.example.echo";
    public static final String TEST_APP_ACTIVITY = "com.example.app.MainActivity";
    public static final String DIAL_SERVICE_ACTION = "com.amzn.dialService";

    static {
        // A test core listens on free ports (unless the command line names them), so that test
        // runs on one machine don't collide.
        System.setProperty(TInetChannelFactory.PORT_PROPERTY, System.getProperty(TInetChannelFactory.PORT_PROPERTY, "0"));
        System.setProperty(TInetChannelFactory.SECURE_PORT_PROPERTY,
                System.getProperty(TInetChannelFactory.SECURE_PORT_PROPERTY, "0"));
    }

    public static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    public static WhisperLinkCoreService startCore() {
        return Robolectric.buildService(WhisperLinkCoreService.class).create().get();
    }

    /**
     * Turns the device's Bluetooth on and grants the core the Bluetooth permissions, as the
     * device's owner would.
     */
    public static void turnBluetoothOn(String address) {
        shadowOf(context()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(true);
        adapter.setAddress(address);
    }

    /**
     * Installs an app whose whisperplay meta-data declares the service com.example.echo.
     */
    public static void installTestApp() {
        installApp(TEST_APP, "test_app_whisperplay");
        // Its launcher activity, which a DIAL launch starts.
        ShadowPackageManager pm = shadowOf(context().getPackageManager());
        ComponentName main = new ComponentName(TEST_APP, TEST_APP_ACTIVITY);
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
    }

    /**
     * Installs the test app while the core runs: Android announces the new package.
     */
    public static void installTestAppAndAnnounce() {
        installTestApp();
        context().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + TEST_APP)));
    }

    /**
     * A port that nothing listens on at the moment.
     */
    public static int freePort() throws IOException {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    /**
     * Installs an app whose whisperplay meta-data is the test resource xml/{@code whisperplay}.
     */
    public static void installApp(String packageName, String whisperplay) {
        Context ctx = context();
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = packageName;
        app.metaData = new Bundle();
        app.metaData.putInt("whisperplay", ctx.getResources().getIdentifier(whisperplay, "xml", ctx.getPackageName()));
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = packageName;
        pkg.applicationInfo = app;
        shadowOf(ctx.getPackageManager()).installPackage(pkg);
        ShadowPackageManager.resources.put(packageName, ctx.getResources());
    }

    /**
     * Does Android's part for the DIAL host service: when the core started it, creates it and
     * hands its binder to those that bind it, by its class or its action, also to those that
     * bound it before (with HostContextImpl). Null when not started.
     */
    public static DialUpnpManager startDialServer() {
        ShadowApplication app = shadowOf(context());
        ComponentName name = new ComponentName(context(), DialUpnpManager.class);
        for (Intent started : app.getAllStartedServices()) {
            if (name.equals(started.getComponent())) {
                DialUpnpManager dial = Robolectric.buildService(DialUpnpManager.class, started).create().get();
                IBinder binder = dial.onBind(started);
                app.setComponentNameAndServiceForBindServiceForIntent(started, name, binder);
                app.setComponentNameAndServiceForBindServiceForIntent(new Intent(DIAL_SERVICE_ACTION), name, binder);
                HostContextImpl.serviceUp(context(), started);
                HostContextImpl.serviceUp(context(), new Intent(DIAL_SERVICE_ACTION));
                return dial;
            }
        }
        return null;
    }

    /**
     * Android's part when an app's activity comes to the front: the app's process runs in the
     * foreground; with null, no app does. The core's own process is listed whatever app is in front.
     */
    public static void runInForeground(String packageName) {
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<ActivityManager.RunningAppProcessInfo>();
        String core = context().getPackageName();
        ActivityManager.RunningAppProcessInfo coreProcess =
                new ActivityManager.RunningAppProcessInfo(core, android.os.Process.myPid(), new String[] { core });
        coreProcess.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
        processes.add(coreProcess);
        if (packageName != null) {
            ActivityManager.RunningAppProcessInfo app =
                    new ActivityManager.RunningAppProcessInfo(packageName, 2, new String[] { packageName });
            app.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            processes.add(app);
        }
        shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
    }

    /**
     * The local device as another device sees it, so that connections to it go over its inet
     * route instead of staying in the process.
     */
    public static Device coreViaInet() {
        Device core = WhisperLinkUtil.getLocalDevice(true);
        core.setUuid("client-view-of-" + core.getUuid());
        return core;
    }

    /**
     * The device of the uuid among the devices, or null.
     */
    public static Device known(List<Device> devices, String uuid) {
        for (Device device : devices) {
            if (uuid.equals(device.getUuid())) {
                return device;
            }
        }
        return null;
    }

    /**
     * The device of the uuid among those that the registrar knows, or null.
     */
    public static Device known(Registrar.Iface registrar, String uuid) throws TException {
        return known(registrar.getKnownDevices(null), uuid);
    }

    /**
     * Waits up to ten seconds for the condition, letting the main looper run meanwhile.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        await(condition, 10000);
    }

    /**
     * Waits up to the time given for the condition, letting the main looper run meanwhile.
     */
    public static void await(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
