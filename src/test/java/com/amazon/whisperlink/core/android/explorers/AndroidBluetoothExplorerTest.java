/*
 * Robolectric test of the Bluetooth explorer against a fake peer that answers over the shadow
 * RFCOMM socket. answerAsPeer must be called before each expected connection: its thread reads the
 * WhisperLink header up to the first blank line, replies with a status line, then serves a single
 * Thrift DeviceManager call through a reflective proxy. The proxy records each call into
 * peerHeard, which the test thread polls and asserts on. The test checks three things in order:
 * discovery and the service exchange, the announcement of a newly installed local service, and
 * that a device whose link fails does not hold up a later found device.
 */
package com.amazon.whisperlink.core.android.explorers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.amazon.whisperlink.core.android.CoreTestSupport;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceManager;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.util.SimpleFilter;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TIOStreamTransport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AndroidBluetoothExplorerTest {
    /**
     * Used both to look up the remote device and to check the hardware address on the peer's "bt"
     * route.
     */
    private static final String PEER_ADDRESS = "00:11:22:33:44:55";
    /**
     * Service id that the fake peer reports in its exchange reply; the test finds the peer in the
     * registrar by this id.
     */
    private static final String PEER_SERVICE = "com.example.peer";

    /**
     * What the peer device's device manager was told, as "method:explorer:sid,...".
     */
    private final List<String> peerHeard = new CopyOnWriteArrayList<String>();

    @Test
    public void aFoundDeviceExchangesServicesOverRfcommAndHearsOfNewLocalServices() throws Exception {
        CoreTestSupport.turnBluetoothOn("00:00:00:00:00:01");
        CoreTestSupport.startCore();
        BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PEER_ADDRESS);
        answerAsPeer(found);

        CoreTestSupport.context().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        CoreTestSupport.context().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // The peer is known only once the exchange has completed and the registrar has stored the
        // services from the reply.
        CoreTestSupport.await(() -> !PlatformCoreManager.getPlatform().getRegistrar()
                .getKnownDevices(new SimpleFilter.ServiceIdFilter(PEER_SERVICE)).isEmpty());
        Device peer = PlatformCoreManager.getPlatform().getRegistrar()
                .getKnownDevices(new SimpleFilter.ServiceIdFilter(PEER_SERVICE)).get(0);
        // The uuid comes from the Device the proxy returned, not from the Bluetooth address.
        assertEquals("bt-peer", peer.getUuid());
        assertEquals(PEER_ADDRESS, peer.getRoutes().get("bt").getHardwareAddr());
        // Exactly one call so far: the exchange, made through explorer "bt" and carrying the local
        // device as caller.
        assertEquals(Collections.singletonList("exchangeDeviceServices:bt:" + WhisperLinkUtil.getLocalDeviceUUID()),
                peerHeard);

        // The shadow hands out one RFCOMM socket at a time; the next connection gets a new one.
        ShadowBluetoothDevice.reset();
        answerAsPeer(found);
        CoreTestSupport.installTestAppAndAnnounce();
        // The second entry appears only after the freshly prepared socket serves the announcement
        // of the installed test app.
        CoreTestSupport.await(() -> peerHeard.size() == 2);
        assertEquals("remoteServicesFound:bt:" + CoreTestSupport.TEST_APP_SERVICE, peerHeard.get(1));

        // A device out of reach (its link fails at once) is retried in the background; a device
        // found meanwhile is taken at once.
        ShadowBluetoothDevice.reset();
        BluetoothDevice away = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        // Closing the socket handed out for this address is what makes the connection attempt to
        // it fail.
        away.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
        AndroidBluetoothExplorer explorer = (AndroidBluetoothExplorer) PlatformCoreManager.getPlatform().getExplorer("bt");
        explorer.deviceFound(away);
        explorer.discoveryStopped();
        // Gives the explorer time to take up the failed device before the timing check starts.
        Thread.sleep(500);
        long start = System.currentTimeMillis();
        explorer.deviceFound(found);
        // deviceFound must return quickly; if it waited behind the retry of the unreachable
        // device, it would take longer.
        assertTrue(System.currentTimeMillis() - start < 500);
    }

    /**
     * Answers the next RFCOMM connection to the device as a peer core would: accepts the
     * WhisperLink header and serves one device manager call.
     */
    private void answerAsPeer(BluetoothDevice device) throws Exception {
        // The shadow hands this socket to the next connection the explorer opens to the device.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        ShadowBluetoothSocket link = Shadow.extract(socket);
        DeviceManager.Iface peer = (DeviceManager.Iface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { DeviceManager.Iface.class }, (proxy, method, args) -> {
                    // Treats the call as an exchange: args[0] is the caller's DeviceServices and
                    // args[1] is the explorer id.
                    if (method.getName().equals("exchangeDeviceServices")) {
                        DeviceServices caller = (DeviceServices) args[0];
                        peerHeard.add(method.getName() + ":" + args[1] + ":" + caller.getDevice().getUuid());
                        Description service = new Description(PEER_SERVICE, "Peer", AccessLevel.ALL.getValue(), 0, 0,
                                (short) 1);
                        // The reply lists the device manager description first and the peer's own
                        // service second.
                        return new DeviceServices(new Device().setUuid("bt-peer").setFriendlyName("Peer"),
                                Arrays.asList(WhisperLinkUtil.getDeviceManagerServiceDescription(), service));
                    }
                    // Any other call is treated as having the service list at args[1] and the
                    // explorer at args[2]; for example, sids "a" and "b" are recorded as "a,b".
                    StringBuilder sids = new StringBuilder();
                    for (Description d : (List<Description>) args[1]) {
                        sids.append(sids.length() == 0 ? "" : ",").append(d.getSid());
                    }
                    peerHeard.add(method.getName() + ":" + args[2] + ":" + sids);
                    // The calls reached here return void, so null is the reply.
                    return null;
                });
        Thread thread = new Thread(() -> {
            try {
                // The output sink holds what the explorer wrote, so the fake peer reads it as its
                // input.
                InputStream in = link.getOutputStreamSink();
                StringBuilder header = new StringBuilder();
                // Reads one byte at a time so that no Thrift bytes after the blank line are
                // consumed.
                while (header.indexOf("\n\n") < 0) {
                    header.append((char) in.read());
                }
                // Bytes written to the input feeder are what the explorer reads back as the header
                // response.
                link.getInputStreamFeeder().write("WPRSP/1 200\n".getBytes(StandardCharsets.UTF_8));
                TBinaryProtocol protocol = new TBinaryProtocol(new TIOStreamTransport(in, link.getInputStreamFeeder()));
                // Serves exactly one call and then ends, which is why each later connection needs
                // a new answerAsPeer.
                new DeviceManager.Processor<DeviceManager.Iface>(peer).process(protocol, protocol);
            } catch (Exception e) {
                // A failure is recorded in peerHeard so that it appears in the list assertions
                // instead of being lost on this thread.
                peerHeard.add("failed: " + e);
            }
        });
        thread.start();
    }
}
