package com.amazon.whisperlink.core.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.transport.TInetChannelFactory;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.concurrent.Callable;

/**
 * Starts the core as Android does and installs the apps that the tests use.
 */
public class CoreTestSupport {
    public static final String TEST_APP = "com.example.app";
    public static final String TEST_APP_SERVICE = "com.example.echo";

    static {
        // A test core listens on free ports, so that test runs on one machine don't collide.
        System.setProperty(TInetChannelFactory.PORT_PROPERTY, "0");
        System.setProperty(TInetChannelFactory.SECURE_PORT_PROPERTY, "0");
    }

    public static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    public static WhisperLinkCoreService startCore() {
        return Robolectric.buildService(WhisperLinkCoreService.class).create().get();
    }

    /**
     * Installs an app whose whisperplay meta-data declares the service com.example.echo.
     */
    public static void installTestApp() {
        installApp(TEST_APP, "test_app_whisperplay");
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
     * The local device as another device sees it, so that connections to it go over its inet
     * route instead of staying in the process.
     */
    public static Device coreViaInet() {
        Device core = WhisperLinkUtil.getLocalDevice(true);
        core.setUuid("client-view-of-" + core.getUuid());
        return core;
    }

    /**
     * Waits up to ten seconds for the condition, letting the main looper run meanwhile.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
