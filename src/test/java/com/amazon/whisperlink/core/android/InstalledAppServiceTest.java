/*
 * Checks that the core registers an installed app's whisperplay services when Android announces
 * the package, has Android start the app's service when another device calls it, and drops
 * everything on uninstall. A caller thread's connection waits while the test plays Android's part:
 * it reads the launch intent the core started and brings up EchoService's server. EchoService
 * plays the app's service and records every RegistrarCb call it serves.
 */
package com.amazon.whisperlink.core.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.RegistrarService;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.RegistrarCb;
import com.amazon.whisperlink.services.DefaultService;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import org.apache.thrift.TProcessor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class InstalledAppServiceTest {

    /**
     * The installed app's service, which records what it is told.
     */
    public static class EchoService extends DefaultService {
        /**
         * The same callback is both processor and processor impl, so calls arriving through the
         * server land in heard.added for the final assertion.
         */
        final WhisperLinkCoreServiceTest.RecordingCallback heard = new WhisperLinkCoreServiceTest.RecordingCallback();

        EchoService() {
            super(new Description());
            // The sid must equal the service that the test app's meta-data declares, or the
            // caller's connection would not reach this server.
            description.setSid(CoreTestSupport.TEST_APP_SERVICE);
        }

        @Override
        public TProcessor createProcessor() {
            return new RegistrarCb.Processor<RegistrarCb.Iface>(heard);
        }

        @Override
        public Object getProcessorImpl() {
            return heard;
        }
    }

    @Test
    public void anInstalledAppsServiceIsStartedOnDemandAndGoesWithTheApp() throws Exception {
        CoreTestSupport.startCore();
        // The core has started its DIAL host service; only the app's service is looked at here.
        shadowOf(CoreTestSupport.context()).clearStartedServices();
        RegistrarService registrar = PlatformCoreManager.getPlatform().getRegistrar();
        CoreTestSupport.installTestAppAndAnnounce();
        // Waits until the core has handled the package-added broadcast; await also idles the main
        // looper, which is where that broadcast is delivered.
        CoreTestSupport.await(() -> registrar.getInstalledDialPackage("Echo") != null);
        assertTrue(WhisperLinkUtil.containsService(registrar.getLocalRegisteredServices(),
                CoreTestSupport.TEST_APP_SERVICE));

        // A call to the service from another device launches the app and reaches its service.
        Description echo = registrar.getServiceDescription(CoreTestSupport.TEST_APP_SERVICE);
        AtomicReference<Object> outcome = new AtomicReference<Object>();
        // The call waits on the app's service, which this test starts only below, so it runs on
        // its own thread; outcome holds "called" or the exception thrown.
        Thread caller = new Thread(() -> {
            // coreViaInet's changed uuid makes the connection take the inet route, as another
            // device's call would, instead of staying in the process.
            Connection<RegistrarCb.Iface, RegistrarCb.Client> conn = new Connection<RegistrarCb.Iface, RegistrarCb.Client>(
                    CoreTestSupport.coreViaInet(), echo, new RegistrarCb.Client.Factory());
            try {
                conn.connect().serviceAdded(new Device().setUuid("caller"), echo, "hello");
                outcome.set("called");
            } catch (Exception e) {
                outcome.set(e);
            } finally {
                conn.close();
            }
        });
        caller.start();
        // The DIAL service's start was cleared above, so the first started service now is the
        // app's launch.
        CoreTestSupport.await(() -> shadowOf(CoreTestSupport.context()).peekNextStartedService() != null);
        Intent launch = shadowOf(CoreTestSupport.context()).getNextStartedService();
        assertEquals("com.example.app.EchoService", launch.getComponent().getClassName());
        EchoService app = new EchoService();
        // Android's part after the launch: the app's server comes up and the waiting connection
        // can go through.
        WhisperLinkUtil.createDefaultServer(app).start();
        // With the ten-second limit a stuck caller leaves outcome null, so the next assertion
        // fails instead of the test hanging.
        caller.join(10000);
        assertEquals("called", outcome.get());
        // One entry: caller uuid, description sid and the string sent, joined by slashes.
        assertEquals(Collections.singletonList("caller/" + CoreTestSupport.TEST_APP_SERVICE + "/hello"), app.heard.added);

        // The package is deleted before the broadcast, so the core finds it already gone when it
        // handles the removal, as on Android.
        shadowOf(CoreTestSupport.context().getPackageManager()).deletePackage(CoreTestSupport.TEST_APP);
        CoreTestSupport.context().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED,
                Uri.parse("package:" + CoreTestSupport.TEST_APP)));
        CoreTestSupport.await(() -> registrar.getInstalledDialPackage("Echo") == null);
        assertFalse(WhisperLinkUtil.containsService(registrar.getLocalRegisteredServices(),
                CoreTestSupport.TEST_APP_SERVICE));
        // The uninstall also clears the app id kept for the service.
        assertNull(registrar.getAppId(CoreTestSupport.TEST_APP_SERVICE));
    }
}
