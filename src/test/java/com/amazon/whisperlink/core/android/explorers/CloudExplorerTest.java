/*
 * Checks that a signed-in core registers itself in the discovery service and picks up the other
 * devices of its account from it. Peers are written to the cloud before the core starts, except
 * one that registers later and then announces itself, which must make the core search again.
 * startSignedInCore and sids are shared with CloudAnnouncementTest.
 */
package com.amazon.whisperlink.core.android.explorers;

import static com.amazon.whisperlink.core.android.CoreTestSupport.known;
import static com.amazon.whisperlink.core.android.explorers.CloudPeer.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import amazon.communication.LocalCloud;

import com.amazon.dp.discovery.Service;
import com.amazon.whisperlink.core.android.CoreTestSupport;
import com.amazon.whisperlink.core.android.DeviceOwner;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.RegistrarService;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CloudExplorerTest {
    /**
     * The account that the core signs in to and that the account's peers use; a peer on any other
     * account must stay unknown.
     */
    static final String ACCOUNT = "owner@example.com";

    @Rule
    public TemporaryFolder cloudDir = new TemporaryFolder();

    @Test
    public void registersThisDeviceAndFindsTheAccountsOtherDevices() throws Exception {
        System.setProperty(LocalCloud.DIR_PROPERTY, cloudDir.getRoot().getPath());
        CloudPeer peer = new CloudPeer("peer", ACCOUNT);
        peer.register(service("com.example.peer", AccessLevel.ALL.getValue()),
                service("com.example.peer.hidden", AccessLevel.HIDDEN.getValue()));
        // Same service on another account: the last check of the next block expects the core never
        // to list this device.
        new CloudPeer("stranger", "stranger@example.com").register(service("com.example.peer", AccessLevel.ALL.getValue()));
        CloudPeer late = new CloudPeer("late", ACCOUNT);
        RegistrarService registrar = startSignedInCore();

        // The core registers itself with its public services only, and finds the peer of its own
        // account when it searches (the search that follows its registration, or a later one).
        CoreTestSupport.await(() -> peer.coreRecord() != null);
        List<String> coreServices = new ArrayList<String>();
        for (Service service : peer.coreRecord().getServices()) {
            coreServices.add(service.getSid());
        }
        assertTrue(coreServices.toString(), coreServices.contains("amzn.dmgr"));
        // The device alone is not enough; the next assertion reads its services, so the wait also
        // needs them listed.
        CoreTestSupport.await(() -> known(registrar, "peer") != null
                && !registrar.getServicesByDevice(known(registrar, "peer")).isEmpty());
        // Only the ALL service shows; the HIDDEN one that the peer also registered must not.
        assertEquals(Collections.singletonList("com.example.peer"), sids(registrar.getServicesByDevice(known(registrar, "peer"))));
        assertEquals(null, known(registrar, "stranger"));

        // An announcement from a device that the core doesn't know makes it search.
        late.register(service("com.example.late", AccessLevel.ALL.getValue()));
        // The hash matches nothing the core holds; what matters is that late is not yet known to
        // the core.
        late.announce("{\"deviceUUID\":\"late\",\"servicesHash\":\"unknown\",\"deviceStatus\":\"true\"}");
        CoreTestSupport.await(() -> known(registrar, "late") != null);
    }

    /**
     * Starts the core as Android does on a device signed in to ACCOUNT and connected to Wi-Fi.
     */
    static RegistrarService startSignedInCore() {
        // Sign-in and Wi-Fi are set before startCore, so the core starts already in that state.
        DeviceOwner.signIn(ACCOUNT);
        DeviceOwner.connectWifi("Home");
        CoreTestSupport.startCore();
        return PlatformCoreManager.getPlatform().getRegistrar();
    }

    /**
     * Sorted so that comparisons do not depend on the order the registrar returns; an empty input
     * gives an empty list.
     */
    static List<String> sids(List<Description> services) {
        List<String> sids = new ArrayList<String>();
        for (Description service : services) {
            sids.add(service.getSid());
        }
        Collections.sort(sids);
        return sids;
    }
}
