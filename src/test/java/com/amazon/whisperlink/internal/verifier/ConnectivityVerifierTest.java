/*
 * Checks that verifyConnectivity drops a known device that no longer answers on its inet route and
 * keeps one that does. Both devices become known by reporting them to the device manager through
 * remoteServicesFound: one uses the core's own inet route, the other the same route with a port
 * that nothing listens on. After verification the test polls getKnownDevices until only the
 * reachable uuid is left.
 */
package com.amazon.whisperlink.internal.verifier;

import static org.junit.Assert.assertEquals;

import com.amazon.whisperlink.core.android.CoreTestSupport;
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

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityVerifierTest {

    /**
     * A device with just a uuid and one "inet" route; the assertions compare devices only by uuid.
     */
    private static Device device(String uuid, Route route) {
        Device device = new Device();
        device.setUuid(uuid);
        device.putToRoutes("inet", route);
        return device;
    }

    @Test
    public void aDeviceThatNoLongerAnswersOnItsRouteIsLost() throws Exception {
        CoreTestSupport.startCore();
        // deepCopy gives a separate Thrift struct, so setting the port below leaves the core's own
        // route untouched.
        Route deadRoute = CoreTestSupport.coreViaInet().getRoutes().get("inet").deepCopy();
        // Port 0 lets the system pick a free port; closing the socket right away leaves a port
        // where connecting is expected to fail.
        ServerSocket closed = new ServerSocket(0);
        deadRoute.setUnsecurePort(closed.getLocalPort());
        closed.close();
        // One device answers on the core's own inet route, the other's port is closed.
        Device reachable = device("reachable", CoreTestSupport.coreViaInet().getRoutes().get("inet"));
        Device gone = device("gone", deadRoute);

        Connection<DeviceManager.Iface, DeviceManager.Client> dm = new Connection<DeviceManager.Iface, DeviceManager.Client>(
                WhisperLinkUtil.getLocalDevice(false), WhisperLinkUtil.getDeviceManagerServiceDescription(),
                new DeviceManager.Client.Factory());
        Description service = new Description();
        service.setSid("com.example.tv");
        for (Device device : Arrays.asList(reachable, gone)) {
            // Each device is reported with the single service "com.example.tv" under the explorer
            // id "tclocal".
            dm.connect().remoteServicesFound(device, Collections.singletonList(service), "tclocal");
        }
        final Registrar.Iface registrar = WhisperLinkUtil.getRegistrarConnection().getClient();
        // knownDevices sorts the uuids, so the report order does not matter; "gone" sorts before
        // "reachable".
        assertEquals(Arrays.asList("gone", "reachable"), knownDevices(registrar));

        registrar.verifyConnectivity(Arrays.asList(reachable, gone));
        // The removal is awaited by polling rather than asserted at once, since the test does not
        // expect it to finish inside verifyConnectivity.
        CoreTestSupport.await(() -> knownDevices(registrar).equals(Collections.singletonList("reachable")));
        dm.close();
    }

    /**
     * Passes null to getKnownDevices, leaves out the local device so only the two reported devices
     * remain, and sorts the uuids for comparison with a fixed list.
     */
    private static List<String> knownDevices(Registrar.Iface registrar) throws Exception {
        List<String> uuids = new ArrayList<String>();
        for (Device device : registrar.getKnownDevices(null)) {
            if (!WhisperLinkUtil.isLocalDevice(device)) {
                uuids.add(device.getUuid());
            }
        }
        Collections.sort(uuids);
        return uuids;
    }
}
