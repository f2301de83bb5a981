/*
 * Checks that the core's mDNS explorer ignores advertised records that carry another sid or an
 * older device manager version, and accepts a record once it carries the current device manager
 * description. Two extra Avahi advertisers publish made-up devices of the same account, and the
 * core's discovery store is read to see what was taken.
 */
package com.amazon.whisperlink.core.android.explorers;

import static org.junit.Assert.assertNull;

import com.amazon.whisperlink.core.android.DeviceOwner;
import com.amazon.whisperlink.core.android.CoreTestSupport;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.DiscoveryStore;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * The core's explorer takes from the network only the records of a device manager that it can
 * use: other devices here advertise through Avahi clients of their own.
 */
@RunWith(RobolectricTestRunner.class)
public class MdnsRecordRefusalTest {

    @Test
    public void refusesTheRecordOfAnotherServiceOrOfAnOlderDeviceManager() throws Exception {
        DeviceOwner.connectWifi("WhisperLink");
        DeviceOwner.signIn(AndroidMdnsExplorerTest.ACCOUNT);
        CoreTestSupport.startCore();
        final DiscoveryStore store = PlatformCoreManager.getPlatform().getRegistrar().getDiscoveryStore();

        Description deviceManager = WhisperLinkUtil.getDeviceManagerServiceDescription();
        // Copies, so that changing the version or sid leaves the current description intact for
        // the last step.
        Description olderDeviceManager = deviceManager.deepCopy();
        olderDeviceManager.setVersion((short) 1);
        Description otherService = deviceManager.deepCopy();
        otherService.setSid("amzn.other");
        AvahiMdnsImplementation olderDevice = advertiser();
        AvahiMdnsImplementation otherDevice = advertiser();
        olderDevice.createOrResetService(olderDeviceManager, device("older-device"), "hash", true);
        otherDevice.createOrResetService(otherService, device("other-device"), "hash", true);

        // A fixed five-second wait, since an absence cannot be awaited; both devices must still be
        // missing after it.
        Thread.sleep(5000);
        assertNull(store.getDevice("older-device", true));
        assertNull(store.getDevice("other-device", true));

        // The same record with the current device manager is taken.
        olderDevice.createOrResetService(deviceManager, device("older-device"), "hash", true);
        AndroidMdnsExplorerTest.await(() -> store.getDevice("older-device", true) != null);
    }

    /**
     * Each advertiser has its own AvahiMdnsImplementation with a new AndroidMdnsExplorer, started
     * before use.
     */
    private static AvahiMdnsImplementation advertiser() {
        AvahiMdnsImplementation advertiser = new AvahiMdnsImplementation(CoreTestSupport.context(),
                new AndroidMdnsExplorer());
        advertiser.start();
        return advertiser;
    }

    /**
     * A device of this account whose inet route leads nowhere.
     */
    private static Device device(String uuid) throws Exception {
        // Starts from the local device, so the account and other fields match the core's own, then
        // gets a new uuid and a free port.
        Device device = WhisperLinkUtil.getLocalDevice(true);
        device.setUuid(uuid);
        Route route = new Route();
        route.setUnsecurePort(CoreTestSupport.freePort());
        route.setSecurePort(route.getUnsecurePort() + 1);
        device.putToRoutes("inet", route);
        return device;
    }
}
