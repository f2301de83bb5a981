package com.amazon.whisperlink.core.android.explorers;

import static org.junit.Assert.assertNull;

import android.net.nsd.NsdManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNsdManager;

/**
 * Names that the NSD explorer must not resolve (a test class of its own: one core per JVM).
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidNsdExplorerIgnoredNamesTest {

    @Test
    public void thisDevicesOwnNameOtherServicesAndDottedNamesAreNotResolved() {
        ShadowNsdManager nsd = AndroidNsdExplorerTest.startCoreAndGetNsd();
        NsdManager.DiscoveryListener discovery = nsd.getDiscoveryListeners(AndroidNsdExplorerTest.TYPE).get(0);
        // This device's own device manager, an app's service, and a name in the older dotted form.
        for (String name : new String[] { "amzn-dmgr", "com-example-tv", "amzn.dmgr (2)" }) {
            discovery.onServiceFound(AndroidNsdExplorerTest.service(name));
            assertNull(name, nsd.getResolveListeners(AndroidNsdExplorerTest.service(name)));
        }
    }
}
