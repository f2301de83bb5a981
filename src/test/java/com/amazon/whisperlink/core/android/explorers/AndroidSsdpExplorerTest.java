package com.amazon.whisperlink.core.android.explorers;

import static com.amazon.whisperlink.core.android.CoreTestSupport.known;
import static com.amazon.whisperlink.core.android.explorers.DialDeviceExplorerTest.PEER_ADDRESS;
import static com.amazon.whisperlink.core.android.explorers.DialDeviceExplorerTest.await;
import static com.amazon.whisperlink.core.android.explorers.DialDeviceExplorerTest.device;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.amazon.whisperlink.core.android.CoreTestSupport;
import com.amazon.whisperlink.core.android.HostContextImpl;
import com.amazon.whisperlink.core.android.explorers.util.AndroidMdnsUtil;
import com.amazon.whisperlink.core.android.WhisperLinkCoreService;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.DiscoveryStore;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.transport.TWhisperLinkServerTransport;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.model.message.header.ServiceTypeHeader;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.types.ServiceType;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContextImpl.class)
public class AndroidSsdpExplorerTest {
    static final String WHISPERPLAY_SERVICE = "urn:amazon-com:service:whisperplay:1";

    static {
        // The device's owner has turned SSDP discovery on.
        System.setProperty("wlink.ssdp.explorer.enabled", "true");
    }

    /**
     * The UPnP device of this core that the peer has found, or null.
     */
    private static RemoteDevice coreSeenBy(UpnpService peer) {
        for (RemoteDevice device : peer.getRegistry().getRemoteDevices()) {
            String devInfo = device.getDetails().getDraroRaInfo();
            if (devInfo != null && WhisperLinkUtil.getLocalDeviceUUID().equals(AndroidMdnsUtil.parseTxtFields(devInfo).get("u"))) {
                return device;
            }
        }
        return null;
    }

    /**
     * The core publishes itself as a WhisperPlay UPnP device and finds those of others, exchanges
     * services with them (or takes the services it knows by their hash) until they leave; when the
     * core stops, it leaves.
     */
    @Test
    public void whisperPlayDevicesFindEachOtherAndExchangeServicesUntilTheyLeave() throws Exception {
        ServiceController<WhisperLinkCoreService> core = Robolectric.buildService(WhisperLinkCoreService.class).create();
        final AmazonUpnpService upnp = (AmazonUpnpService) CoreTestSupport.startDialServer().onBind(null);
        final Registrar.Iface registrar = WhisperLinkUtil.getRegistrarConnection().getClient();
        final UpnpService peer = DialDeviceExplorerTest.peerStack(InetAddress.getByName(PEER_ADDRESS));

        peer.getControlPoint().search(new ServiceTypeHeader(ServiceType.valueOf(WHISPERPLAY_SERVICE)));
        await(() -> coreSeenBy(peer) != null);
        assertEquals(AmazonUpnpService.ReactionMode.Passive, upnp.getReactionMode());

        // The peer's device manager answers the exchange on its inet route.
        final DeviceServices peerServices = new DeviceServices(new Device().setUuid("ssdp-peer").setFriendlyName("peer"),
                Collections.singletonList(new Description().setSid("com.example.tv")));
        final List<String> exchanges = new CopyOnWriteArrayList<String>();
        int port = CoreTestSupport.freePort();
        final TWhisperLinkServerTransport server = ExplorerTestSupport.answerExchange(
                new InetSocketAddress(PEER_ADDRESS, port), peerServices, exchanges);

        // The peer's device information, as its core writes it.
        Device peerDevice = peerServices.getDevice().deepCopy();
        peerDevice.putToRoutes("inet", new Route().setUnsecurePort(port).setSecurePort(port + 1));
        Map<String, String> info = AndroidMdnsUtil.compileAvahiTxtRecordPairs_v1("tcp", 1, peerDevice,
                WhisperLinkUtil.getDeviceManagerServiceDescription());
        info.put("i", "amzn.dmgr");
        info.put("sh", DiscoveryStore.getSnapshotHash(new ArrayList<Description>(peerServices.getServices())));
        info.put("up", String.valueOf(port));
        String devInfo = AndroidMdnsUtil.compileTxtFields(info);
        // A device of another type with the same information is found by the UPnP stack, and not listed.
        final LocalDevice other = device("urn:schemas-upnp-org:device:Basic:1", WHISPERPLAY_SERVICE, null,
                devInfo.replace("ssdp-peer", "ssdp-other"));
        peer.getRegistry().addDevice(other);
        await(() -> upnp.getRegistry().getRemoteDevice(other.getIdentity().getUdn(), false) != null);
        LocalDevice whisperPlay = device("urn:amazon-com:device:whisperplay:1", WHISPERPLAY_SERVICE, null, devInfo);
        peer.getRegistry().addDevice(whisperPlay);

        await(() -> known(registrar, "ssdp-peer") != null && !registrar.getServicesByDevice(known(registrar, "ssdp-peer")).isEmpty());
        server.close();
        assertEquals(Collections.singletonList(WhisperLinkUtil.getLocalDeviceUUID() + " via ssdp"), exchanges);
        Device found = known(registrar, "ssdp-peer");
        assertEquals(PEER_ADDRESS, found.getRoutes().get("inet").getIpv4());
        assertEquals(port, found.getRoutes().get("inet").getUnsecurePort());
        assertEquals("com.example.tv", registrar.getServicesByDevice(found).get(0).getSid());
        assertNull(known(registrar, "ssdp-other"));

        peer.getRegistry().removeDevice(whisperPlay);
        await(() -> known(registrar, "ssdp-peer") == null);

        // A search asked for while one runs, then a stop: the next search runs.
        final AndroidSsdpExplorer ssdp = (AndroidSsdpExplorer) PlatformCoreManager.getPlatform().getExplorer("ssdp");
        ssdp.search(false);
        ssdp.stopSearch();
        await(() -> !ssdp.isSearching());
        ssdp.search(false);
        await(() -> ssdp.isSearching());
        // Asked to be discoverable while it is, then the network goes and comes back: the core is published again.
        ssdp.makeDiscoverable();
        ssdp.onNetworkDisconnected("inet");
        await(() -> coreSeenBy(peer) == null);
        ssdp.onNetworkConnected("inet");
        await(() -> coreSeenBy(peer) != null);

        // The core stops: it leaves the network, and its UPnP stack, which the DIAL server keeps, reacts
        // to all SSDP traffic again.
        core.destroy();
        await(() -> coreSeenBy(peer) == null);
        assertEquals(AmazonUpnpService.ReactionMode.Active, upnp.getReactionMode());
        peer.shutdown();
    }
}
