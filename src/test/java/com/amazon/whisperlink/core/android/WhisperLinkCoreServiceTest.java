/*
 * Runs the core and talks to it over its inet route as a client app would. A local callback server
 * serves RecordingCallback. A Registrar connection registers the test app's service and the
 * listener. A DeviceManager connection confirms that the local device lists that service. A remote
 * device's service report, pushed through the device manager, must reach the callback, and
 * connecting to a service id that nobody registered must fail with type 404.
 */
package com.amazon.whisperlink.core.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceManager;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.RegistrarCb;
import com.amazon.whisperlink.services.DefaultCallback;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import org.apache.thrift.TProcessor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WhisperLinkCoreServiceTest {

    /**
     * An app's registrar callback, served in this process.
     */
    public static class RecordingCallback extends DefaultCallback implements RegistrarCb.Iface {
        /**
         * Each entry has the form uuid/sid/explorerId, e.g.
         * "remote-device/com.example.remote/tclocal" as awaited below; the lists are synchronized
         * because server threads fill them while the test thread reads.
         */
        final List<String> added = Collections.synchronizedList(new ArrayList<String>());
        public final List<String> searchesComplete = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void serviceAdded(Device device, Description description, String explorerId) {
            added.add(device.getUuid() + "/" + description.getSid() + "/" + explorerId);
        }

        @Override
        public void serviceRemoved(Device device, Description description, String explorerId) {
        }

        @Override
        public void searchComplete(String explorerId) {
            searchesComplete.add(explorerId);
        }

        @Override
        public void discoveryComplete(String explorerId) {
        }

        @Override
        public TProcessor createProcessor() {
            // Wrapping this object in a RegistrarCb processor is what lets the default server
            // dispatch incoming callback calls to serviceAdded and searchComplete.
            return new RegistrarCb.Processor<RegistrarCb.Iface>(this);
        }

        @Override
        public Object getProcessorImpl() {
            return this;
        }
    }

    @Test
    public void servesItsSystemServicesToAClientOverInet() throws Exception {
        CoreTestSupport.installTestApp();
        CoreTestSupport.startCore();
        final RecordingCallback callback = new RecordingCallback();
        // The callback must be served in this process before the registrar is told about it, so
        // the core has an endpoint to deliver serviceAdded to.
        WhisperLinkUtil.createDefaultServer(callback).start();

        Connection<Registrar.Iface, Registrar.Client> registrarConn = new Connection<Registrar.Iface, Registrar.Client>(
                CoreTestSupport.coreViaInet(), WhisperLinkUtil.getRegistrarServiceDescription(),
                new Registrar.Client.Factory());
        Registrar.Iface registrar = registrarConn.connect();
        registrar.addRegistrarListener(callback.getRegisteredCallback());

        Description echo = new Description();
        echo.setSid(CoreTestSupport.TEST_APP_SERVICE);
        assertEquals(CoreTestSupport.TEST_APP_SERVICE,
                registrar.registerService(echo, Collections.singletonList("unx")).getSid());
        assertTrue(WhisperLinkUtil.containsService(registrar.getLocalRegisteredServices(),
                CoreTestSupport.TEST_APP_SERVICE));

        Connection<DeviceManager.Iface, DeviceManager.Client> dmConn = new Connection<DeviceManager.Iface, DeviceManager.Client>(
                CoreTestSupport.coreViaInet(), WhisperLinkUtil.getDeviceManagerServiceDescription(),
                new DeviceManager.Client.Factory());
        DeviceManager.Iface deviceManager = dmConn.connect();
        DeviceServices services = deviceManager.getDeviceServices();
        assertEquals(WhisperLinkUtil.getLocalDeviceUUID(), services.getDevice().getUuid());
        // The service registered on the Registrar connection shows up through the separate
        // DeviceManager connection, so both reach one core-side state.
        assertTrue(WhisperLinkUtil.containsService(services.getServices(), CoreTestSupport.TEST_APP_SERVICE));

        // Another device reports its service: the registrar's listeners hear of it.
        Device remote = new Device();
        remote.setUuid("remote-device");
        remote.setFriendlyName("Remote");
        Description remoteService = new Description();
        remoteService.setSid("com.example.remote");
        deviceManager.remoteServicesFound(remote, Collections.singletonList(remoteService), "tclocal");
        // Listener calls arrive asynchronously on a server thread, so the list is polled rather
        // than checked once.
        CoreTestSupport.await(() -> callback.added.contains("remote-device/com.example.remote/tclocal"));

        // The router refuses a service that nobody runs.
        Description unknown = new Description();
        unknown.setSid("com.example.nobody");
        try {
            new Connection<Registrar.Iface, Registrar.Client>(CoreTestSupport.coreViaInet(), unknown,
                    new Registrar.Client.Factory()).connect();
            fail("connected to an unknown service");
        } catch (WPTException e) {
            // The refusal surfaces as a WPTException whose type is 404, not as a connection that
            // later fails.
            assertEquals(404, e.getType());
        }

        registrarConn.close();
        dmConn.close();
    }
}
