/*
 * Drives the Bluetooth external channel through Robolectric's shadow Bluetooth sockets: a
 * simulated peer connects to one of the factory's listener sockets, a TWhisperLinkTransport is
 * wrapped around the shadow socket's streams, and Thrift clients talk to the core over it.
 * Bluetooth is switched on with a fixed address before the core starts, and the channel's route
 * must report that address. On the plain listener, exchangeDeviceServices must answer with the
 * local device and the device manager service. Once the core knows the peer, a call to the auth
 * daemon on the secure listener must fail with an INTERNAL_ERROR application exception.
 */
package com.amazon.whisperlink.port.android.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.amazon.whisperlink.android.util.RouteUtil;
import com.amazon.whisperlink.core.android.CoreTestSupport;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.AuthDaemonExternalService;
import com.amazon.whisperlink.service.AuthDaemonExternal;
import com.amazon.whisperlink.service.AuthParameters;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceManager;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TIOStreamTransport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TBluetoothSocketFactoryTest {

    @Test
    public void aDeviceThatConnectsOverRfcommGetsTheCoresAnswer() throws Exception {
        // Must run before startCore so that the channel is created with Bluetooth on and this
        // address.
        CoreTestSupport.turnBluetoothOn("00:00:00:00:00:01");
        CoreTestSupport.startCore();
        // The "bt" external channel is expected to be a TBluetoothSocketFactory; if it is not, the
        // cast throws.
        TBluetoothSocketFactory bt = (TBluetoothSocketFactory) PlatformCoreManager.getPlatform().getExternalChannel("bt");
        assertEquals("00:00:00:00:00:01", bt.getRoute().getHardwareAddr());

        TWhisperLinkTransport call = call(bt, "plainListener", WhisperLinkUtil.getDeviceManagerServiceDescription());
        Device peer = new Device().setUuid("bt-peer");
        // The route's MAC matches the remote device that call() connects from, so the peer
        // announced here is the one on the socket.
        peer.putToRoutes("bt", RouteUtil.createRouteWithMacAddr("00:11:22:33:44:55"));
        DeviceServices answer = new DeviceManager.Client(new TBinaryProtocol(call)).exchangeDeviceServices(
                new DeviceServices(peer, Collections.<Description>emptyList()), "bt");
        assertEquals(WhisperLinkUtil.getLocalDeviceUUID(), answer.getDevice().getUuid());
        assertTrue(WhisperLinkUtil.containsService(answer.getServices(),
                WhisperLinkUtil.getDeviceManagerServiceDescription().getSid()));
        call.close();

        // On the secure record, a service that needs encryption is reached by the device that the
        // core now knows, and gives its own answer: the link has no TLS keys to authorize with.
        CoreTestSupport.await(() -> CoreTestSupport.known(WhisperLinkUtil.getRegistrarConnection().getClient(), "bt-peer") != null);
        call = call(bt, "secureListener", AuthDaemonExternalService.SERVICE_DESCRIPTION);
        try {
            new AuthDaemonExternal.Client(new TBinaryProtocol(call)).authDevice(
                    new AuthParameters(Collections.<String, String>emptyMap(), 0L), peer);
            fail();
        } catch (TApplicationException e) {
            assertEquals(TApplicationException.INTERNAL_ERROR, e.getType());
        }
        call.close();
    }

    /**
     * A peer's connection, opened, to the service on the record that the listener serves.
     */
    private static TWhisperLinkTransport call(TBluetoothSocketFactory bt, String listener, Description service)
            throws Exception {
        // Reads the factory's private field by the name given, so renaming plainListener or
        // secureListener breaks this helper; deviceConnected simulates an incoming connection and
        // returns the socket that the listening side gets.
        BluetoothSocket socket = ((ShadowBluetoothServerSocket) Shadow.extract(ReflectionHelpers.getField(bt, listener)))
                .deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        ShadowBluetoothSocket peer = Shadow.extract(socket);
        // TIOStreamTransport takes the input stream first: the peer reads from the sink that the
        // core's socket writes to and writes into the feeder that the core's socket reads from.
        // The sid and version come from the description, "bt-peer" matches the peer's uuid and
        // "bt" names the channel.
        TWhisperLinkTransport call = new TWhisperLinkTransport(
                new TIOStreamTransport(peer.getOutputStreamSink(), peer.getInputStreamFeeder()),
                service.getSid(), null, service.getVersion(), "bt-peer",
                "com.example.peer", null, "bt", true, null, null, null, null, true, false);
        // Opened here because callers issue Thrift calls on the transport straight away.
        call.open();
        return call;
    }
}
