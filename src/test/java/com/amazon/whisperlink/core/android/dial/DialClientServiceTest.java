/*
 * Drives the DIAL client service that the core offers for a DIAL device, against the core's own
 * DIAL server. found() hands the discovery manager a device with a "dial" route and the
 * DIAL_CLIENT service, as the DIAL explorer would. dialClientOf() connects to that service on the
 * device. The test queries status, launches, reads info and stops the test app's Echo application,
 * then checks the answers for an unknown application and for a device whose URL nobody answers.
 */
package com.amazon.whisperlink.core.android.dial;

import static com.amazon.whisperlink.core.android.CoreTestSupport.context;
import static com.amazon.whisperlink.core.android.dial.DialServerTest.http;
import static com.amazon.whisperlink.core.android.dial.DialServerTest.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.amazon.whisperlink.core.android.CoreTestSupport;
import com.amazon.whisperlink.core.android.RecordingExplorer;
import com.amazon.whisperlink.core.android.WhisperlinkConfig;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.DiscoveryManager;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceType;
import com.amazon.whisperlink.service.Flags;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.service.Security;
import com.amazon.whisperlink.service.dial.ApplicationStatus;
import com.amazon.whisperlink.service.dial.DialApplicationInfo;
import com.amazon.whisperlink.service.dial.DialClientService;
import com.amazon.whisperlink.util.Connection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DialClientServiceTest {
    /** The service that the DIAL explorer lists on each DIAL device it finds. */
    private static final Description DIAL_CLIENT = new Description("amzn.dial.client", "DialControl",
            AccessLevel.LOCAL.getValue(), Security.NO_ENCRYPTION.getValue(), Flags.REQUIRE_DEVICE.getValue(), (short) 1);

    @Test
    public void anAppQueriesLaunchesAndStopsTheApplicationsOfAFoundDialDevice() throws Exception {
        CoreTestSupport.installTestApp();
        DialServerTest.startCoreAndDialServer();
        String appUrl = DialServerTest.appUrl();
        // The device's dial route is the core's own apps URL, so the client's HTTP calls land on
        // the DIAL server started above.
        DialClientService.Iface dial = dialClientOf(found("dial-device", appUrl));

        // The application declares custom status information, which the answer carries along.
        assertEquals(ApplicationStatus.STOPPED, dial.getApplicationStatus("Echo"));
        assertTrue(dial.launchApplication("Echo", "v=1"));
        // Launching reaches the test app's activity with the launch parameter "v=1" as an extra.
        Intent launch = shadowOf(context()).getNextStartedActivity();
        assertEquals("v=1", launch.getStringExtra(WhisperlinkConfig.LAUNCH_INTENT_EXTRA_PARAMETER));

        // The launched app posts its additional data and runs in the foreground.
        assertEquals(200, status(http("POST", appUrl + "Echo/dial_data", "text/plain", "k=a%20b")));
        // Status becomes RUNNING only once the app runs in the foreground; a launch alone does not
        // do it.
        CoreTestSupport.runInForeground(CoreTestSupport.TEST_APP);
        DialApplicationInfo info = dial.getApplicationInfo("Echo");
        assertEquals(ApplicationStatus.RUNNING, info.getStatus());
        assertTrue(info.isAllowStop());
        assertEquals("1.7", info.getDialVersion());
        assertEquals(Collections.singletonMap("k", "a b"), info.getAdditionalData());
        assertTrue(dial.stopApplication("Echo"));
        // Stopping sends the user home, seen as an activity intent with CATEGORY_HOME.
        assertTrue(shadowOf(context()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        assertEquals(ApplicationStatus.UNKNOWN_APP, dial.getApplicationStatus("Unknown"));
        assertEquals(ApplicationStatus.UNKNOWN_APP, dial.getApplicationInfo("Unknown").getStatus());
        assertFalse(dial.launchApplication("Unknown", "v=1"));
        assertFalse(dial.stopApplication("Unknown"));

        // A DIAL device that does not answer.
        int closed = CoreTestSupport.freePort();
        DialClientService.Iface gone = dialClientOf(found("gone-device", "http://127.0.0.1:" + closed + "/apps/"));
        // A failed request yields ERROR, which is distinct from UNKNOWN_APP, and a launch with
        // null parameters returns false.
        assertEquals(ApplicationStatus.ERROR, gone.getApplicationStatus("Echo"));
        assertEquals(ApplicationStatus.ERROR, gone.getApplicationInfo("Echo").getStatus());
        assertFalse(gone.launchApplication("Echo", null));
    }

    /**
     * Reports a DIAL device with its dial route and the DIAL client service, as the DIAL explorer
     * does; an explorer of the dial transport stands in for it.
     */
    @SuppressWarnings("unchecked")
    private static Device found(String uuid, String appUrl) throws Exception {
        // The device is typed DIAL_SERVER, and its "dial" route carries the apps URL that the
        // client service calls.
        Device device = new Device().setUuid(uuid).setFriendlyName(uuid).setDeviceType(DeviceType.DIAL_SERVER.getValue());
        device.putToRoutes("dial", new Route().setUri(appUrl));
        DiscoveryManager discovery = PlatformCoreManager.getPlatform().getRegistrar().getDiscoveryManager();
        RecordingExplorer explorer = RecordingExplorer.getInstance();
        // The recording explorer is given the dial transport, so it can stand in for the DIAL
        // explorer that reports dial routes.
        explorer.transports = new String[] { "dial" };
        Field explorers = PlatformCoreManager.class.getDeclaredField("explorers");
        explorers.setAccessible(true);
        ((Map<String, Explorer>) explorers.get(PlatformCoreManager.getPlatform())).put(RecordingExplorer.ID, explorer);
        // The device is reported before its service, so the service is attached to a device the
        // discovery manager already knows.
        discovery.deviceFound(explorer, device);
        discovery.serviceFound(explorer, DIAL_CLIENT, device);
        return device;
    }

    private static DialClientService.Iface dialClientOf(Device device) throws Exception {
        // DIAL_CLIENT carries REQUIRE_DEVICE, so the connection targets this device's service
        // rather than a local one.
        return new Connection<DialClientService.Iface, DialClientService.Client>(device, DIAL_CLIENT,
                new DialClientService.Client.Factory()).connect();
    }
}
