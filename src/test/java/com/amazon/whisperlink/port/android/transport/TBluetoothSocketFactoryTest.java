package com.amazon.whisperlink.port.android.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.amazon.whisperlink.core.android.CoreTestSupport;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.service.DeviceManager;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.transport.TWhisperLinkTransport;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TIOStreamTransport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TBluetoothSocketFactoryTest {

    @Test
    public void aDeviceThatConnectsOverRfcommGetsTheCoresAnswer() throws Exception {
        CoreTestSupport.turnBluetoothOn("00:00:00:00:00:01");
        CoreTestSupport.startCore();
        TBluetoothSocketFactory bt = (TBluetoothSocketFactory) PlatformCoreManager.getPlatform().getExternalChannel("bt");
        assertEquals("00:00:00:00:00:01", bt.getRoute().getHardwareAddr());

        BluetoothServerSocket listener = ReflectionHelpers.getField(bt, "plainListener");
        BluetoothSocket socket = ((ShadowBluetoothServerSocket) Shadow.extract(listener))
                .deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        ShadowBluetoothSocket peer = Shadow.extract(socket);
        TWhisperLinkTransport call = new TWhisperLinkTransport(
                new TIOStreamTransport(peer.getOutputStreamSink(), peer.getInputStreamFeeder()),
                WhisperLinkUtil.getDeviceManagerServiceDescription().getSid(), null, (short) 2, "bt-peer",
                "com.example.peer", null, "bt", true, null, null, null, null, true, false);
        call.open();
        DeviceServices answer = new DeviceManager.Client(new TBinaryProtocol(call)).getDeviceServices();
        assertEquals(WhisperLinkUtil.getLocalDeviceUUID(), answer.getDevice().getUuid());
        assertTrue(WhisperLinkUtil.containsService(answer.getServices(),
                WhisperLinkUtil.getDeviceManagerServiceDescription().getSid()));
        call.close();
    }
}
