/*
 * Checks, under Robolectric, that announcements travel both ways between the core and cloud peers
 * of one account, with the local cloud kept in a temporary folder. Two CloudPeer objects register
 * with the discovery service and listen on the announcement channel. The core then learns of them,
 * tells them of its own service changes, drops a peer that announces itself offline, and announces
 * its own offline state when it stops. Each step waits on the core's registrar or on the JSON a
 * peer has heard, so the steps must run in this order.
 */
package com.amazon.whisperlink.core.android.explorers;

import static com.amazon.whisperlink.core.android.CoreTestSupport.known;
import static com.amazon.whisperlink.core.android.explorers.CloudPeer.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import amazon.communication.LocalCloud;

import com.amazon.dp.discovery.Service;
import com.amazon.whisperlink.core.android.CoreTestSupport;
import com.amazon.whisperlink.core.android.explorers.util.DPDiscoveryServiceUtil;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.DiscoveryStore;
import com.amazon.whisperlink.internal.RegistrarService;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudAnnouncementTest {

    @Rule
    public TemporaryFolder cloudDir = new TemporaryFolder();

    @Test
    public void serviceChangesTravelAsAnnouncements() throws Exception {
        // Points LocalCloud at this test's own empty folder before any peer or the core is built,
        // so no record from another test is seen.
        System.setProperty(LocalCloud.DIR_PROPERTY, cloudDir.getRoot().getPath());
        CloudPeer peer = new CloudPeer("peer", CloudExplorerTest.ACCOUNT);
        // Listening is what fills peer.heard; without it the later waits on heard announcements
        // never succeed.
        peer.listen();
        peer.register(WhisperLinkUtil.getDeviceManagerServiceDescription(),
                service("com.example.peer", AccessLevel.ALL.getValue()));
        CloudPeer other = new CloudPeer("other", CloudExplorerTest.ACCOUNT);
        other.listen();
        other.register(WhisperLinkUtil.getDeviceManagerServiceDescription());
        RegistrarService registrar = CloudExplorerTest.startSignedInCore();
        CoreTestSupport.await(() -> known(registrar, "peer") != null && known(registrar, "other") != null);

        // A service registered later on the core: the core registers it and tells the peer.
        CoreTestSupport.installTestAppAndAnnounce();
        CoreTestSupport.await(() -> WhisperLinkUtil.containsService(registrar.getLocalRegisteredServices(),
                CoreTestSupport.TEST_APP_SERVICE));
        // The hash is taken after the test app's service is present, so it matches the
        // announcement sent for that change and not an earlier one.
        String coreHash = DiscoveryStore.getSnapshotHash(registrar.getLocalRegisteredServices());
        CoreTestSupport.await(() -> heard(peer, "servicesHash", coreHash) != null);
        // Fetched again because the await condition only yields a boolean.
        JSONObject announcement = heard(peer, "servicesHash", coreHash);
        assertEquals(WhisperLinkUtil.getLocalDeviceUUID(), announcement.getString("deviceUUID"));
        assertEquals("true", announcement.getString("deviceStatus"));
        // Set to true if any sid in the core's record matches; the loop does not stop early.
        boolean registered = false;
        for (Service service : peer.coreRecord().getServices()) {
            registered |= CoreTestSupport.TEST_APP_SERVICE.equals(service.getSid());
        }
        assertEquals(true, registered);

        // The peer goes offline: it names the services the core knows it by. An announcement
        // without its status is refused.
        String peerHash = DiscoveryStore.getSnapshotHash(
                DPDiscoveryServiceUtil.buildDeviceServices(peer.ownRecord()).getServices());
        // No deviceStatus key: after the one-second pause the core must still know the peer.
        peer.announce("{\"deviceUUID\":\"peer\",\"servicesHash\":\"" + peerHash + "\"}");
        Thread.sleep(1000);
        assertNotNull(known(registrar, "peer"));
        peer.announce("{\"deviceUUID\":\"peer\",\"servicesHash\":\"" + peerHash + "\",\"deviceStatus\":\"false\"}");
        CoreTestSupport.await(() -> known(registrar, "peer") == null);

        // The core stops: the device that it still knows hears that it went offline.
        PlatformCoreManager.getPlatform().stop();
        CoreTestSupport.await(() -> heard(other, "deviceStatus", "false") != null);
    }

    /**
     * Returns the first heard announcement whose string under key equals value, or null. The list
     * is locked while iterating because a synchronized list does not lock its own iterator.
     */
    private static JSONObject heard(CloudPeer peer, String key, String value) throws Exception {
        synchronized (peer.heard) {
            for (JSONObject announcement : peer.heard) {
                if (value.equals(announcement.getString(key))) {
                    return announcement;
                }
            }
        }
        return null;
    }
}
