/*
 * Checks the DIAL explorer end to end. The core's search binds the DIAL host service, a second
 * UPnP stack on another loopback address advertises devices, and the core must list only the DIAL
 * server, with its app URL as the dial route and the amzn.dial.client service, until the device is
 * removed. Waits advance Robolectric's system clock as they poll. It ends by checking that
 * stopping the explorer unbinds the host service and that a new search binds it again.
 */
package com.amazon.whisperlink.core.android.explorers;

import static com.amazon.whisperlink.core.android.CoreTestSupport.known;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.amazon.whisperlink.android.upnp.DraroRaConfiguration;
import com.amazon.whisperlink.core.android.CoreTestSupport;
import com.amazon.whisperlink.core.android.HostContextImpl;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceType;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.UpnpServiceImpl;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.DeviceIdentity;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.LocalService;
import org.fourthline.cling.model.types.ServiceId;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.transport.spi.NetworkAddressFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.InetAddress;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContextImpl.class)
public class DialDeviceExplorerTest {
    /**
     * Used both to bind the peer's stack and in the app URL that the core must report.
     */
    static final String PEER_ADDRESS = "127.0.0.2";

    /**
     * Another device's UPnP stack, on its own loopback address.
     */
    public static UpnpService peerStack(final InetAddress address) {
        return new UpnpServiceImpl(new DraroRaConfiguration() {
            @Override
            public NetworkAddressFactory createNetworkAddressFactory() {
                // Only the network address factory differs from the DraroRa configuration, pinning
                // the stack to the given address.
                return new NetworkAddressFactory(address, 0);
            }
        });
    }

    /**
     * A UPnP device of the type, with a new UDN, serving the service.
     */
    static LocalDevice device(String type, String service, URL appUrl, String devInfo) {
        // A random UDN per call, so each device is new to the registries; appUrl is what the core
        // must later report as the dial route's URI.
        return new LocalDevice(new DeviceIdentity(new UDN(UUID.randomUUID())),
                org.fourthline.cling.model.types.DeviceType.valueOf(type),
                new DeviceDetails(null, "peer", null, null, null, null, null, appUrl, devInfo, null, null, null),
                new LocalService[] { new LocalService<Object>(ServiceType.valueOf(service),
                        new ServiceId("peer", "service"), null, null) });
    }

    /**
     * Waits while the device's clock follows the time that passes.
     */
    static void await(final Callable<Boolean> condition) throws Exception {
        CoreTestSupport.await(() -> {
            // Each poll moves the shadow clock 20 ms forward before checking, so code waiting on
            // the device's clock makes progress while the test waits.
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            return condition.call();
        });
    }

    /**
     * An app's search on the DIAL explorer finds the DIAL servers on the network until they leave.
     */
    @Test
    public void aDialServerOnTheNetworkIsADialServerDeviceWithTheDialClientServiceUntilItLeaves() throws Exception {
        CoreTestSupport.startCore();
        final Registrar.Iface registrar = WhisperLinkUtil.getRegistrarConnection().getClient();
        List<String> dial = Collections.singletonList("dial");
        // A search stopped before the DIAL host service is up is stopped all the same.
        registrar.search(null, dial);
        registrar.cancelSearch(dial);
        // onBind gives the DIAL host's binder; cast to AmazonUpnpService, it exposes the core's
        // UPnP registry used in the waits below.
        final AmazonUpnpService upnp = (AmazonUpnpService) CoreTestSupport.startDialServer().onBind(null);
        // A fresh search after the cancelled one; the devices added below are found through it.
        registrar.search(null, dial);

        final UpnpService peer = peerStack(InetAddress.getByName(PEER_ADDRESS));
        String dialService = "urn:dial-multiscreen-org:service:dial:1";
        URL appUrl = new URL("http://" + PEER_ADDRESS + ":8008/apps/");
        // A device of another type with a DIAL service is found by the UPnP stack, and not listed.
        final LocalDevice other = device("urn:schemas-upnp-org:device:MediaRenderer:1", dialService, appUrl, null);
        peer.getRegistry().addDevice(other);
        // Waiting until the core's stack has seen the MediaRenderer makes the later assertNull
        // meaningful: the device was found and still not listed.
        await(() -> upnp.getRegistry().getRemoteDevice(other.getIdentity().getUdn(), false) != null);
        final LocalDevice server = device("urn:dial-multiscreen-org:device:dial:1", dialService, appUrl, null);
        peer.getRegistry().addDevice(server);

        // The core keys the DIAL server by its UDN identifier string, which known() is asked for
        // below.
        final String uuid = server.getIdentity().getUdn().getIdentifierString();
        await(() -> known(registrar, uuid) != null);
        Device found = known(registrar, uuid);
        assertEquals(DeviceType.DIAL_SERVER.getValue(), found.getDeviceType());
        assertEquals(appUrl.toExternalForm(), found.getRoutes().get("dial").getUri());
        assertEquals("amzn.dial.client", registrar.getServicesByDevice(found).get(0).getSid());
        assertNull(known(registrar, other.getIdentity().getUdn().getIdentifierString()));

        // Removing the device from the peer's registry is how it leaves the network.
        peer.getRegistry().removeDevice(server);
        await(() -> known(registrar, uuid) == null);
        peer.shutdown();

        // A stopped explorer lets go of the DIAL host service and binds it again for a new search.
        PlatformCoreManager.getPlatform().getExplorer("dial").stop(false);
        // stop(false) on this explorer alone must leave no bound service connection on the
        // context.
        assertTrue(shadowOf(CoreTestSupport.context()).getBoundServiceConnections().isEmpty());
        registrar.search(null, dial);
        assertFalse(shadowOf(CoreTestSupport.context()).getBoundServiceConnections().isEmpty());
    }
}
