package com.amazon.whisperlink.cds.android.explorers;

import static com.amazon.whisperlink.cds.android.explorers.WhisperCastExplorerTest.knownDevice;
import static com.amazon.whisperlink.core.android.CoreTestSupport.await;
import static org.junit.Assert.assertNull;

import android.net.wifi.p2p.WifiP2pWfdInfo;

import com.amazon.whisperlink.core.android.CoreTestSupport;
import com.amazon.whisperlink.core.android.HostContextImpl;
import com.amazon.whisperlink.core.android.HostWifiP2p;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.RegistrarService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HostContextImpl.class, HostWifiP2p.Manager.class, HostWifiP2p.WfdInfo.class })
public class WhisperCastExplorerNonSinkTest {

    @Test
    public void aWifiDisplaySourceIsNoDisplayButASourceThatIsAlsoASinkIs() throws Exception {
        HostWifiP2p.setEnabled(true);
        CoreTestSupport.startCore();
        RegistrarService registrar = PlatformCoreManager.getPlatform().getRegistrar();

        String source = "02:00:00:00:00:03";
        String both = "02:00:00:00:00:04";
        HostWifiP2p.setPeers(HostWifiP2p.peer("Laptop", source, WifiP2pWfdInfo.DEVICE_TYPE_WFD_SOURCE),
                HostWifiP2p.peer("Tablet", both, WifiP2pWfdInfo.DEVICE_TYPE_SOURCE_OR_PRIMARY_SINK));
        await(() -> knownDevice(registrar, both) != null);
        assertNull(knownDevice(registrar, source));
    }
}
