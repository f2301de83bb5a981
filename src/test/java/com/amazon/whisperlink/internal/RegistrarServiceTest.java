/*
 * Runs one app service through register, list and deregister over a Thrift connection to the
 * registrar, as a client process would, and inspects the in-process registrar for routes and app
 * ownership. The test app is installed before the core starts, and its service is expected to map
 * back to that app through getAppId. A public service that no app declares must then be refused
 * and leave no route.
 */
package com.amazon.whisperlink.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.whisperlink.core.android.CoreTestSupport;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import org.apache.thrift.TException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RegistrarServiceTest {

    @Test
    public void registersListsAndDeregistersAnAppsServiceAndRejectsABadOne() throws Exception {
        // Installed before startCore, and getAppId below must report this app as the service's
        // owner.
        CoreTestSupport.installTestApp();
        CoreTestSupport.startCore();
        RegistrarService core = PlatformCoreManager.getPlatform().getRegistrar();
        // Calls go through the client side of the registrar service, while core is the in-process
        // registrar used only to inspect its state; the connection is closed at the end.
        Connection<Registrar.Iface, Registrar.Client> conn = WhisperLinkUtil.getRegistrarConnection();
        Registrar.Iface registrar = conn.getClient();
        String echo = CoreTestSupport.TEST_APP_SERVICE;

        Description registered = registrar.registerService(new Description().setSid(echo),
                Collections.singletonList("unx"));
        assertEquals(echo, registered.getSid());
        assertTrue(WhisperLinkUtil.containsService(registrar.getLocalRegisteredServices(), echo));
        assertNotNull(core.getInternalRoute(echo, 0));
        assertEquals(CoreTestSupport.TEST_APP, core.getAppId(echo));

        // Deregisters with the description the registration returned, not the one that was passed
        // in.
        registrar.deregisterService(registered);
        assertNull(core.getInternalRoute(echo, 0));

        try {
            // Not declared by an app and not hidden.
            registrar.registerService(new Description().setSid("com.example.undeclared"),
                    Collections.singletonList("unx"));
            // fail's AssertionError is not a TException, so it is not swallowed by the catch.
            fail("an undeclared public service was registered");
        } catch (TException expected) {
        }
        // A refused registration must not leave a route behind.
        assertNull(core.getInternalRoute("com.example.undeclared", 0));
        conn.close();
    }
}
