/*
 * Reports a remote device and its service to the core's device manager as found by the tclocal
 * explorer, then reads them back through a registrar client. The stored device keeps only the
 * route that explorer uses. Losing the service removes it from the device's list. A deviceLost
 * from the same explorer drops the device from the known devices. DiscoveryStoreRulesTest reuses
 * the static remote helper.
 */
package com.amazon.whisperlink.internal;

import static com.amazon.whisperlink.core.android.CoreTestSupport.known;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.whisperlink.core.android.CoreTestSupport;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceManager;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryStoreTest {

    /**
     * Another device, reachable on inet and over Bluetooth.
     */
    static Device remote(String uuid) {
        // The device carries two routes, inet and bt, so a test can see which one the store keeps.
        Device device = new Device().setUuid(uuid).setFriendlyName(uuid);
        device.putToRoutes("inet", new Route().setIpv4("127.0.0.2").setUnsecurePort(40730));
        device.putToRoutes("bt", new Route().setHardwareAddr("00:11:22:33:44:55"));
        return device;
    }

    @Test
    public void keepsFiltersAndDropsDevicesAndServicesByExplorerAndRoute() throws Exception {
        CoreTestSupport.startCore();
        Connection<DeviceManager.Iface, DeviceManager.Client> dmConn = new Connection<DeviceManager.Iface, DeviceManager.Client>(
                WhisperLinkUtil.getLocalDevice(false), WhisperLinkUtil.getDeviceManagerServiceDescription(),
                new DeviceManager.Client.Factory());
        DeviceManager.Iface deviceManager = dmConn.connect();
        Connection<Registrar.Iface, Registrar.Client> regConn = WhisperLinkUtil.getRegistrarConnection();
        Registrar.Iface registrar = regConn.getClient();
        Device tv = remote("tv");
        List<Description> player = Collections.singletonList(new Description().setSid("com.example.player"));

        deviceManager.remoteServicesFound(tv, player, "tclocal");
        // known picks the device with the given uuid out of the list, and yields null when it is
        // absent, as at the end.
        Device found = known(registrar.getKnownDevices(null), "tv");
        // Only the routes of the explorer that found it: tclocal goes over inet.
        assertEquals(Collections.singleton("inet"), found.getRoutes().keySet());
        assertTrue(WhisperLinkUtil.containsService(registrar.getServicesByDevice(tv), "com.example.player"));

        deviceManager.remoteServicesLost(tv, player, "tclocal");
        // Only the service is gone at this point; the device itself stays known until deviceLost
        // below.
        assertFalse(WhisperLinkUtil.containsService(registrar.getServicesByDevice(tv), "com.example.player"));

        // The device is dropped through the discovery manager rather than the device manager,
        // naming the same explorer that found it.
        PlatformCoreManager.getPlatform().getRegistrar().getDiscoveryManager()
                .deviceLost(PlatformCoreManager.getPlatform().getExplorer("tclocal"), tv);
        // After deviceLost, tv no longer appears even in the unfiltered list of known devices.
        assertEquals(null, known(registrar.getKnownDevices(null), "tv"));
        dmConn.close();
        regConn.close();
    }
}
