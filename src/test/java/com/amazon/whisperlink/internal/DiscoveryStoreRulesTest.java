/*
 * Feeds remote devices and their services into the discovery store through the core's device
 * manager, as an explorer would, and reads back what the registrar exposes. Two devices offer the
 * same open and account-level services, and only the one whose account hint matches the signed-in
 * account is shown the account service. Further checks cover local-access services, services with
 * an empty id and the loss of unknown devices. Disabling the explorer marks its devices
 * unavailable instead of forgetting them, and clearing the cache keeps locally registered
 * services.
 */
package com.amazon.whisperlink.internal;

import static com.amazon.whisperlink.core.android.CoreTestSupport.known;
import static com.amazon.whisperlink.internal.DiscoveryStoreTest.remote;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazon.whisperlink.android.util.DeviceUtil;
import com.amazon.whisperlink.core.android.CoreTestSupport;
import com.amazon.whisperlink.core.android.DeviceOwner;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceManager;
import com.amazon.whisperlink.service.Flags;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryStoreRulesTest {

    @Test
    public void exposesWhatADeviceMayReachAndKeepsWhatItsExplorerDropsAsUnavailable() throws Exception {
        DeviceOwner.signIn("alice");
        CoreTestSupport.startCore();
        // The device information provider reads the account in the background.
        String alice = DeviceUtil.getAccountHint("alice");
        // The access checks below compare against the local device's hint, so the test waits until
        // it equals the hint derived from the same account.
        CoreTestSupport.await(() -> alice.equals(WhisperLinkUtil.getLocalDevice(false).getAccountHint()));
        RegistrarService registrar = PlatformCoreManager.getPlatform().getRegistrar();
        Connection<DeviceManager.Iface, DeviceManager.Client> dmConn = new Connection<DeviceManager.Iface, DeviceManager.Client>(
                WhisperLinkUtil.getLocalDevice(false), WhisperLinkUtil.getDeviceManagerServiceDescription(),
                new DeviceManager.Client.Factory());
        DeviceManager.Iface deviceManager = dmConn.connect();
        Description open = new Description().setSid("com.example.open");
        Description mine = new Description().setSid("com.example.mine").setAccessLevel(AccessLevel.ACCOUNT.getValue());
        Device stranger = remote("stranger");
        // sibling carries the local account's hint, while stranger carries none.
        Device sibling = remote("sibling").setAccountHint(alice);
        deviceManager.remoteServicesFound(stranger, Arrays.asList(open, mine), "tclocal");
        deviceManager.remoteServicesFound(sibling, Arrays.asList(open, mine), "tclocal");

        // The account service is shown only for the device whose hint gives it account access.
        assertEquals(Collections.singletonList(open), registrar.getServicesByDevice(stranger));
        assertEquals(2, registrar.getServicesByDevice(sibling).size());
        DescriptionFilter forMine = new DescriptionFilter().setSid(mine.getSid());
        // Filtering known devices on the account service lists sibling and leaves stranger out.
        assertNull(known(registrar.getKnownDevices(forMine), "stranger"));
        assertNotNull(known(registrar.getKnownDevices(forMine), "sibling"));

        // Another device's LOCAL service is out of reach, unless it is served here for that device;
        // this device's own stays listed.
        Description state = WhisperLinkUtil.getStateProviderServiceDescription();
        Description bridge = new Description().setSid("com.example.bridge").setAccessLevel(AccessLevel.LOCAL.getValue())
                .setFlags(Flags.REQUIRE_DEVICE.getValue());
        deviceManager.remoteServicesFound(stranger, Arrays.asList(state, bridge), "tclocal");
        assertFalse(WhisperLinkUtil.containsService(registrar.getServicesByDevice(stranger), state.getSid()));
        assertTrue(WhisperLinkUtil.containsService(registrar.getServicesByDevice(stranger), bridge.getSid()));
        assertNull(known(registrar.getKnownDevices(new DescriptionFilter().setSid(state.getSid())), "stranger"));
        // The same state provider is still listed for the local device, so the rule hides it only
        // for the remote one.
        assertTrue(WhisperLinkUtil.containsService(
                registrar.getServicesByDevice(WhisperLinkUtil.getLocalDevice(false)), state.getSid()));
        deviceManager.remoteServicesLost(stranger, Arrays.asList(state, bridge), "tclocal");

        // A service without an id is not kept; losing one of a device never found changes nothing.
        deviceManager.remoteServicesFound(stranger, Collections.singletonList(new Description().setSid("")), "tclocal");
        // The count stays 1: the empty-id service was never added, and the state and bridge
        // entries were lost above, leaving only the open service.
        assertEquals(1, registrar.getServicesByDevice(stranger).size());
        // ghost was never found, so losing its service throws nothing and changes nothing.
        deviceManager.remoteServicesLost(remote("ghost"), Collections.singletonList(open), "tclocal");

        // Disabling the explorer makes its devices unavailable; finding one again brings it back.
        registrar.getDiscoveryStore().disableAllDevices(PlatformCoreManager.getPlatform().getExplorer("tclocal"));
        // An unfiltered query now omits sibling, but a filter with setUnavailable(true) still
        // returns it, so the device is kept and marked unavailable.
        assertNull(known(registrar.getKnownDevices(null), "sibling"));
        assertNotNull(known(registrar.getKnownDevices(forMine.setUnavailable(true)), "sibling"));
        // Finding any one of sibling's services again restores it to plain queries.
        deviceManager.remoteServicesFound(sibling, Collections.singletonList(mine), "tclocal");
        assertNotNull(known(registrar.getKnownDevices(null), "sibling"));

        // Clearing the cache forgets the other devices but not this device's services.
        registrar.clearDiscoveredCache();
        // forMine still has unavailable set from above, so sibling is missing even from
        // unavailable devices, not merely hidden; amzn.reg remains among local services.
        assertNull(known(registrar.getKnownDevices(forMine), "sibling"));
        assertTrue(WhisperLinkUtil.containsService(registrar.getLocalRegisteredServices(), "amzn.reg"));
        dmConn.close();
    }
}
