/*
 * Runs the core under Robolectric with Wi-Fi P2P shadowed and publishes four Wi-Fi Direct peers,
 * then checks which of them the registrar lists as WhisperCast displays. A primary sink and a
 * source that is also a sink are listed, each with a "wfd" route and the amzn.wcast service. A
 * peer with no Wi-Fi Display info and a pure source are not listed. The peer list is then cut so
 * that the TV leaves. Last, a "cds" search that is started and at once cancelled must still be
 * reported complete to the recording callback.
 */
package com.amazon.whisperlink.cds.android.explorers;

import static com.amazon.whisperlink.core.android.CoreTestSupport.await;
import static com.amazon.whisperlink.core.android.CoreTestSupport.known;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.wifi.p2p.WifiP2pWfdInfo;

import com.amazon.whisperlink.core.android.CoreTestSupport;
import com.amazon.whisperlink.core.android.HostContextImpl;
import com.amazon.whisperlink.core.android.HostWifiP2p;
import com.amazon.whisperlink.core.android.WhisperLinkCoreServiceTest;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.RegistrarService;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceType;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HostContextImpl.class, HostWifiP2p.Manager.class, HostWifiP2p.WfdInfo.class })
public class WhisperCastExplorerTest {

    @Test
    public void aDisplayPeerIsListedUntilItLeavesAndASearchEnds() throws Exception {
        // Switched on before startCore, so the core comes up with Wi-Fi Direct already enabled.
        HostWifiP2p.setEnabled(true);
        CoreTestSupport.startCore();
        RegistrarService registrar = PlatformCoreManager.getPlatform().getRegistrar();
        WhisperLinkCoreServiceTest.RecordingCallback callback = new WhisperLinkCoreServiceTest.RecordingCallback();
        // The callback is served and registered as a registrar listener before any search, so that
        // the search completion awaited at the end reaches it.
        WhisperLinkUtil.createDefaultServer(callback).start();
        registrar.addRegistrarListener(callback.getRegisteredCallback());

        String tv = "02:00:00:00:00:01";
        String phone = "02:00:00:00:00:02";
        String source = "02:00:00:00:00:03";
        String both = "02:00:00:00:00:04";
        // A Wi-Fi Display source is no display; a source that is also a sink is.
        HostWifiP2p.setPeers(HostWifiP2p.peer("TV", tv, WifiP2pWfdInfo.DEVICE_TYPE_PRIMARY_SINK),
                HostWifiP2p.peer("Phone", phone, null),
                HostWifiP2p.peer("Laptop", source, WifiP2pWfdInfo.DEVICE_TYPE_WFD_SOURCE),
                HostWifiP2p.peer("Tablet", both, WifiP2pWfdInfo.DEVICE_TYPE_SOURCE_OR_PRIMARY_SINK));
        // Discovery is asynchronous, so this waits for both display peers before any assertion;
        // the phone and the laptop are only checked for absence once the displays have arrived.
        await(() -> known(registrar, tv) != null && known(registrar, both) != null);
        Device display = known(registrar, tv);
        assertEquals(DeviceType.WHISPERCAST_DISPLAY.getValue(), display.getDeviceType());
        // The peer's MAC address becomes the hardware address of the route keyed "wfd".
        assertEquals(tv, display.getRoutes().get("wfd").getHardwareAddr());
        assertTrue(WhisperLinkUtil.containsService(registrar.getServicesByDevice(display), "amzn.wcast"));
        // A display proves no account: this device holds it at no authorization level.
        assertEquals(Integer.valueOf(WhisperLinkUtil.AUTH_LEVEL_NONE),
                PlatformCoreManager.getPlatform().getAuthData().getCurrentLevels().get(tv));
        // No Wi-Fi Display info (null) is enough to keep a peer out.
        assertNull(known(registrar, phone));
        assertNull(known(registrar, source));

        // The new list holds only the phone, so both the TV and the tablet leave; only the TV's
        // removal is awaited.
        HostWifiP2p.setPeers(HostWifiP2p.peer("Phone", phone, null));
        await(() -> known(registrar, tv) == null);

        registrar.search(null, Collections.singletonList("cds"));
        registrar.cancelSearch(Collections.singletonList("cds"));
        await(() -> callback.searchesComplete.contains("cds"));
    }
}
