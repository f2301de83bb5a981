/*
 * Checks the registrar's rules on which service ids it accepts, routes and lists, against one core
 * started with a recording explorer. The steps share that registrar, so later checks see the state
 * left by earlier ones: the hidden player service registered early must still be routed after the
 * consumer restart. Routing is judged by a non-null getInternalRoute, and listing by
 * getLocalRegisteredServices. The last step reads the explorer's recorded calls to see that
 * discoverability reached it.
 */
package com.amazon.whisperlink.internal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.whisperlink.core.android.RecordingExplorer;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import org.apache.thrift.TException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RegistrarServiceRulesTest {
    /**
     * The transport list for every registerService call here; "unx" is also the channel handed to
     * registerCallback.
     */
    private static final List<String> UNX = Collections.singletonList("unx");

    @Test
    public void guardsTheNamesItRoutes() throws Exception {
        // The explorer returned here records the calls it receives, and the last assertion reads
        // them.
        RecordingExplorer explorer = RecordingExplorer.startCoreWithIt();
        RegistrarService registrar = PlatformCoreManager.getPlatform().getRegistrar();
        // The device manager's sid serves twice: as a name that must not be claimed, and as a
        // system service that deregistration must leave in place.
        String dmgr = WhisperLinkUtil.getDeviceManagerServiceDescription().getSid();

        // A system service's sid and a callback's name cannot be claimed, even hidden.
        for (String taken : new String[] { dmgr, "wlink_cb_7_com.example.app" }) {
            // fail throws an AssertionError, not a TException, so a wrongly accepted name escapes
            // the catch and ends the test.
            try {
                registrar.registerService(hidden(taken), UNX);
                fail("registered " + taken);
            } catch (TException expected) {
            }
        }
        // A hidden dynamic service is routed but not listed.
        registrar.registerService(hidden("com.example.app.player"), UNX);
        assertNotNull(registrar.getInternalRoute("com.example.app.player", 0));
        assertFalse(WhisperLinkUtil.containsService(registrar.getLocalRegisteredServices(), "com.example.app.player"));

        // System services stay registered.
        registrar.deregisterService(WhisperLinkUtil.getDeviceManagerServiceDescription());
        assertNotNull(registrar.getInternalRoute(dmgr, 0));
        assertTrue(WhisperLinkUtil.containsService(registrar.getLocalRegisteredServices(), dmgr));

        // A consumer's restart drops its own callbacks, and nothing else; one without an app id too.
        DeviceCallback cb = registrar.registerCallback("com.example.app", "unx", 0, (short) 1);
        assertTrue(WhisperLinkUtil.isCallback(cb.getCallbackService()));
        assertNotNull(registrar.getInternalRoute(cb.getCallbackService().getSid(), 0));
        registrar.whisperlinkConsumerInit("com.example.app");
        assertNull(registrar.getInternalRoute(cb.getCallbackService().getSid(), 0));
        // The player shares the consumer's app id as a prefix yet must survive, so the test
        // requires that only callbacks be dropped, not every sid that starts with the app id.
        assertNotNull(registrar.getInternalRoute("com.example.app.player", 0));
        assertNotNull(registrar.getInternalRoute(dmgr, 0));
        // An empty app id must still give a callback that its own consumer init removes.
        DeviceCallback anonymous = registrar.registerCallback("", "unx", 0, (short) 1);
        registrar.whisperlinkConsumerInit("");
        assertNull(registrar.getInternalRoute(anonymous.getCallbackService().getSid(), 0));

        // A service is reached on the first of its transports that has an internal channel.
        registrar.registerService(hidden("com.example.app.cached"), Arrays.asList("cache", "bt"));
        assertNotNull(registrar.getInternalRoute("com.example.app.cached", 0));

        // Discoverability without a list of explorers reaches every explorer.
        registrar.setDiscoverable(true, 30, null);
        assertTrue(explorer.calls.contains("discoverable"));
    }

    /**
     * Only the sid and the HIDDEN access level, as its int value, are set, so the registrar's
     * checks here rest on those two fields.
     */
    private static Description hidden(String sid) {
        return new Description().setSid(sid).setAccessLevel(AccessLevel.HIDDEN.getValue());
    }
}
