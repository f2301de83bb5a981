/*
 * Robolectric tests that drive the NSD explorer by hand. Each test starts the core, takes the
 * shadow NsdManager, and calls its discovery and resolve listeners directly with the service infos
 * built by service(). Loopback server transports stand in for peer device managers and record each
 * exchange. startCoreAndGetNsd, service and TYPE are also used by the ignored-names test.
 */
package com.amazon.whisperlink.core.android.explorers;

import static org.junit.Assert.assertEquals;
import static com.amazon.whisperlink.core.android.CoreTestSupport.known;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.amazon.whisperlink.core.android.CoreTestSupport;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.transport.TWhisperLinkServerTransport;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNsdManager;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AndroidNsdExplorerTest {
    /**
     * The shadow keys discovery listeners by this type, so the same string must be used to look
     * them up.
     */
    static final String TYPE = "_amzn-wplay._tcp.";

    /**
     * Starting the core registers this device's own device manager and starts discovery on the
     * shadow, which makes those listeners visible to the test.
     */
    static ShadowNsdManager startCoreAndGetNsd() {
        CoreTestSupport.startCore();
        return shadowOf((NsdManager) CoreTestSupport.context().getSystemService(Context.NSD_SERVICE));
    }

    /**
     * Sets only the name and type, as a found event gives them; the host and port are set later to
     * stand for resolution.
     */
    static NsdServiceInfo service(String name) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(TYPE);
        return info;
    }

    /**
     * Device managers found and resolved through the NSD host are exchanged with and their devices are
     * found; a second one found while the first resolves gets its own resolve.
     */
    @Test
    public void aResolvedDeviceManagerIsExchangedWithAndItsDeviceIsFoundUntilLost() throws Exception {
        ShadowNsdManager nsd = startCoreAndGetNsd();
        // This device's own device manager is registered under the plain name "amzn-dmgr".
        NsdServiceInfo own = nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(service("amzn-dmgr")));
        assertEquals(16000, own.getPort());

        // Another device, on another loopback address with this device's inet ports, answers the exchange.
        Route local = CoreTestSupport.coreViaInet().getRoutes().get("inet");
        // The two peers differ in uuid and service, so the assertions can tell which exchange
        // produced which registrar entry.
        final DeviceServices peer = new DeviceServices(new Device().setUuid("nsd-peer").setFriendlyName("peer"),
                Collections.singletonList(new Description().setSid("com.example.tv")));
        final List<String> exchanges = new CopyOnWriteArrayList<String>();
        final TWhisperLinkServerTransport server = ExplorerTestSupport.answerExchange(
                new InetSocketAddress("127.0.0.2", local.getUnsecurePort()), peer, exchanges);
        final DeviceServices other = new DeviceServices(new Device().setUuid("nsd-other").setFriendlyName("other"),
                Collections.singletonList(new Description().setSid("com.example.radio")));
        final TWhisperLinkServerTransport otherServer = ExplorerTestSupport.answerExchange(
                new InetSocketAddress("127.0.0.3", local.getUnsecurePort()), other, exchanges);

        // An app's search while discovery runs goes through.
        final Registrar.Iface registrar = WhisperLinkUtil.getRegistrarConnection().getClient();
        // The app's search names the "nsd" explorer explicitly while discovery is already running.
        registrar.search(null, Collections.singletonList("nsd"));
        // The NSD host reports the peers' device managers, renamed because this device holds the
        // name, the second before the first resolves.
        NsdServiceInfo found = service("amzn-dmgr (2)");
        NsdServiceInfo second = service("amzn-dmgr (3)");
        NsdManager.DiscoveryListener discovery = nsd.getDiscoveryListeners(TYPE).get(0);
        // Both services are found before either one resolves; each must get its own resolve
        // listener, so each lookup below takes entry 0.
        discovery.onServiceFound(found);
        discovery.onServiceFound(second);
        // Host and port are filled in as a successful resolve would fill them.
        found.setHost(InetAddress.getByName("127.0.0.2"));
        found.setPort(16000);
        second.setHost(InetAddress.getByName("127.0.0.3"));
        second.setPort(16000);
        nsd.getResolveListeners(found).get(0).onServiceResolved(found);
        nsd.getResolveListeners(second).get(0).onServiceResolved(second);

        // Both devices are known only after both exchanges have completed.
        CoreTestSupport.await(() -> known(registrar, "nsd-peer") != null && known(registrar, "nsd-other") != null);
        server.close();
        otherServer.close();
        String exchange = WhisperLinkUtil.getLocalDeviceUUID() + " via nsd";
        // Each server recorded one exchange carrying the local uuid and the "nsd" explorer, so
        // exactly two equal entries are expected.
        assertEquals(Arrays.asList(exchange, exchange), exchanges);
        assertEquals("com.example.radio", registrar.getServicesByDevice(known(registrar, "nsd-other")).get(0).getSid());
        Device device = known(registrar, "nsd-peer");
        assertEquals("127.0.0.2", device.getRoutes().get("inet").getIpv4());
        // The route keeps this device's unsecure port rather than the resolved port 16000.
        assertEquals(local.getUnsecurePort(), device.getRoutes().get("inet").getUnsecurePort());
        assertEquals("com.example.tv", registrar.getServicesByDevice(device).get(0).getSid());

        // The lost event removes the device from the registrar.
        discovery.onServiceLost(found);
        CoreTestSupport.await(() -> known(registrar, "nsd-peer") == null);

        // A service whose resolve fails is resolved again when it is found again.
        NsdServiceInfo unresolved = service("amzn-dmgr (4)");
        discovery.onServiceFound(unresolved);
        // After a failed resolve, the next found event for the same name must start a new resolve,
        // giving two listeners.
        nsd.getResolveListeners(unresolved).get(0).onResolveFailed(unresolved, NsdManager.FAILURE_INTERNAL_ERROR);
        discovery.onServiceFound(unresolved);
        assertEquals(2, nsd.getResolveListeners(unresolved).size());
    }
}
