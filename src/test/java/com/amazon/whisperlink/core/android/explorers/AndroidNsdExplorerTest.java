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
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AndroidNsdExplorerTest {
    static final String TYPE = "_amzn-wplay._tcp.";

    static ShadowNsdManager startCoreAndGetNsd() {
        CoreTestSupport.startCore();
        return shadowOf((NsdManager) CoreTestSupport.context().getSystemService(Context.NSD_SERVICE));
    }

    static NsdServiceInfo service(String name) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(TYPE);
        return info;
    }

    /**
     * A device manager found and resolved through the NSD host is exchanged with and its device is found.
     */
    @Test
    public void aResolvedDeviceManagerIsExchangedWithAndItsDeviceIsFoundUntilLost() throws Exception {
        ShadowNsdManager nsd = startCoreAndGetNsd();
        NsdServiceInfo own = nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(service("amzn-dmgr")));
        assertEquals(16000, own.getPort());

        // Another device, on another loopback address with this device's inet ports, answers the exchange.
        Route local = CoreTestSupport.coreViaInet().getRoutes().get("inet");
        final DeviceServices peer = new DeviceServices(new Device().setUuid("nsd-peer").setFriendlyName("peer"),
                Collections.singletonList(new Description().setSid("com.example.tv")));
        final List<String> exchanges = new CopyOnWriteArrayList<String>();
        final TWhisperLinkServerTransport server = ExplorerTestSupport.answerExchange(
                new InetSocketAddress("127.0.0.2", local.getUnsecurePort()), peer, exchanges);

        // An app's search while discovery runs goes through.
        final Registrar.Iface registrar = WhisperLinkUtil.getRegistrarConnection().getClient();
        registrar.search(null, Collections.singletonList("nsd"));
        // The NSD host reports the peer's device manager, renamed because this device holds the name.
        NsdServiceInfo found = service("amzn-dmgr (2)");
        NsdManager.DiscoveryListener discovery = nsd.getDiscoveryListeners(TYPE).get(0);
        discovery.onServiceFound(found);
        found.setHost(InetAddress.getByName("127.0.0.2"));
        found.setPort(16000);
        nsd.getResolveListeners(found).get(0).onServiceResolved(found);

        CoreTestSupport.await(() -> known(registrar, "nsd-peer") != null);
        server.close();
        assertEquals(Collections.singletonList(WhisperLinkUtil.getLocalDeviceUUID() + " via nsd"), exchanges);
        Device device = known(registrar, "nsd-peer");
        assertEquals("127.0.0.2", device.getRoutes().get("inet").getIpv4());
        assertEquals(local.getUnsecurePort(), device.getRoutes().get("inet").getUnsecurePort());
        assertEquals("com.example.tv", registrar.getServicesByDevice(device).get(0).getSid());

        discovery.onServiceLost(found);
        CoreTestSupport.await(() -> known(registrar, "nsd-peer") == null);
    }
}
