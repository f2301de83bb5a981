/*
 * Checks the core's scan of installed apps at start when some whisperplay meta-data is bad: one
 * app has an entry without an id, one names no resource, and the test app is valid. The valid
 * entries of the partly valid app and the test app must register anyway, and uninstalling the
 * partly valid app must remove only its own entries.
 */
package com.amazon.whisperlink.core.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.RegistrarService;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RefusedWhisperplayEntryTest {
    private static final String PARTLY_APP = "com.example.partly";

    @Test
    public void anEntryWithoutAnIdCostsNoOtherEntryAndNoOtherApp() throws Exception {
        CoreTestSupport.installApp(PARTLY_APP, "partly_valid_app_whisperplay");
        // An app whose whisperplay meta-data names no resource.
        CoreTestSupport.installApp("com.example.broken", "no_such_whisperplay");
        CoreTestSupport.installTestApp();
        // All three apps are installed before the core starts, with no package-added broadcast, so
        // only the scan at start can find them.
        CoreTestSupport.startCore();
        RegistrarService registrar = PlatformCoreManager.getPlatform().getRegistrar();

        // The boot scan registers the valid entries of both apps, past the app it cannot read.
        CoreTestSupport.await(() -> registrar.getInstalledDialPackage("Echo") != null);
        assertNotNull(registrar.getInstalledDialPackage("Partly"));
        assertTrue(WhisperLinkUtil.containsService(registrar.getLocalRegisteredServices(), "com.example.partly.tv"));

        // Its uninstall removes them.
        shadowOf(CoreTestSupport.context().getPackageManager()).deletePackage(PARTLY_APP);
        CoreTestSupport.context().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + PARTLY_APP)));
        // Waits for the core to handle the removal broadcast on the main looper.
        CoreTestSupport.await(() -> registrar.getInstalledDialPackage("Partly") == null);
        assertFalse(WhisperLinkUtil.containsService(registrar.getLocalRegisteredServices(), "com.example.partly.tv"));
        // The test app, installed separately, keeps its entry.
        assertNotNull(registrar.getInstalledDialPackage("Echo"));
    }
}
