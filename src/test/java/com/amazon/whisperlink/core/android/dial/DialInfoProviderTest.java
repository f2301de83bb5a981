package com.amazon.whisperlink.core.android.dial;

import static com.amazon.whisperlink.core.android.CoreTestSupport.await;
import static com.amazon.whisperlink.core.android.CoreTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.database.Cursor;
import android.net.Uri;

import com.amazon.whisperlink.core.android.CoreTestSupport;
import com.amazon.whisperlink.core.android.explorers.DialDeviceExplorerTest;
import com.amazon.whisperlink.dial.DialInfoProvider;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.DeviceIdentity;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.LocalService;
import org.fourthline.cling.model.meta.ManufacturerDetails;
import org.fourthline.cling.model.meta.ModelDetails;
import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.model.types.ServiceId;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.model.types.UDN;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DialInfoProviderTest {
    /**
     * A loopback address other than the core's, so the peer stack is seen as a separate device on
     * this machine.
     */
    private static final String TV_ADDRESS = "127.0.0.9";

    private static Cursor query(String table, String selection) {
        Cursor cursor = context().getContentResolver().query(
                Uri.parse("content://com.amazon.whisperlink.dial.provider/" + table), null, selection, null, null);
        // The move result is not checked; callers read column values and a missing row shows up
        // there.
        cursor.moveToFirst();
        return cursor;
    }

    @Test
    public void answersAnAppItsDialDataUrlAndTheDetailsOfADialDeviceOnTheNetwork() throws Exception {
        CoreTestSupport.installTestApp();
        DialServerTest.startCoreAndDialServer();
        // The URL names port 8008 as the provider answers it, not the free port the DIAL server
        // was started on.
        assertEquals("http://localhost:8008/apps/Echo/dial_data",
                query("additionalDataUrl", CoreTestSupport.TEST_APP).getString(0));
        assertNull(query("additionalDataUrl", "com.example.other").getString(0));
        // Without a table segment the provider returns no cursor at all.
        assertNull(context().getContentResolver().query(
                Uri.parse("content://com.amazon.whisperlink.dial.provider"), null, CoreTestSupport.TEST_APP, null, null));

        // A DIAL device on another address of this machine announces itself.
        UpnpService tv = DialDeviceExplorerTest.peerStack(InetAddress.getByName(TV_ADDRESS));
        // A random UDN makes each run announce a device the core has not seen before.
        String udn = UUID.randomUUID().toString();
        ServiceType dial = new ServiceType("dial-multiscreen-org", "dial", 1);
        // The device and its single service carry the dial-multiscreen-org DIAL type, and the base
        // URL sits on TV_ADDRESS, which later shows up as localAddress.
        tv.getRegistry().addDevice(new LocalDevice(new DeviceIdentity(new UDN(udn)),
                new DeviceType("dial-multiscreen-org", "dial", 1),
                new DeviceDetails(null, "Living room", new ManufacturerDetails("Maker"),
                        new ModelDetails("Screen", "A screen", "7"), "SN-1", null, null,
                        new URL("http://" + TV_ADDRESS + ":8008/apps/"), null, null, null, null),
                new LocalService[] { new LocalService<Object>(dial, new ServiceId("dial-multiscreen-org", "dial"), null, null) }));
        try {
            // Discovery is asynchronous, so the row is polled until its second column is filled,
            // then queried once more to read it.
            await(() -> query("upnpDeviceInfo", udn).getString(1) != null);
            Cursor row = query("upnpDeviceInfo", udn);
            assertEquals(udn, row.getString(row.getColumnIndexOrThrow("udn")));
            assertEquals("dial", row.getString(row.getColumnIndexOrThrow("type")));
            assertEquals("SN-1", row.getString(row.getColumnIndexOrThrow("serialNumber")));
            assertEquals("Maker", row.getString(row.getColumnIndexOrThrow("manufacturer")));
            assertEquals("Screen", row.getString(row.getColumnIndexOrThrow("modelName")));
            assertEquals("7", row.getString(row.getColumnIndexOrThrow("modelNumber")));
            assertEquals("A screen", row.getString(row.getColumnIndexOrThrow("modelDescription")));
            assertEquals(TV_ADDRESS, row.getString(row.getColumnIndexOrThrow("localAddress")));
        } finally {
            // The peer stack is shut down even when an assertion fails, so its sockets do not
            // outlive the test.
            tv.shutdown();
        }
    }

    @Test
    public void aUpnpQueryAnswersNullWhenTheDialServiceCannotBeBound() throws Exception {
        // Binding to DialUpnpManager fails, so the provider cannot reach the service its upnp
        // answers come from.
        shadowOf(context()).declareComponentUnbindable(new ComponentName(context(), DialUpnpManager.class));
        final DialInfoProvider provider = Robolectric.setupContentProvider(DialInfoProvider.class);
        // The query runs on a daemon thread through a FutureTask, so a query that blocks on the
        // failed bind fails the test by timeout instead of hanging it.
        FutureTask<Cursor> query = new FutureTask<Cursor>(() -> provider.query(
                Uri.parse("content://com.amazon.whisperlink.dial.provider/upnpDeviceInfo"), null, "uuid", null, null));
        Thread thread = new Thread(query);
        thread.setDaemon(true);
        thread.start();
        assertNull(query.get(10, TimeUnit.SECONDS));
    }
}
