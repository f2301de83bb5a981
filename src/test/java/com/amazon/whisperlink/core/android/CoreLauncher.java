package com.amazon.whisperlink.core.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.amazon.whisperlink.core.android.dial.DialUpnpManager;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory;
import com.amazon.whisperlink.transport.TTransportManager;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * The start command (README): boots WhisperLinkCoreService as Android would, prints where its
 * channels listen and keeps it serving for wp.run.seconds (0 or unset: until stopped). With
 * wp.run.app, the test app (DIAL application Echo) is installed; the activities that the core starts
 * are printed, and the app of each runs in the foreground until another comes to the front. Not
 * part of the test run; started with -Dtest=CoreLauncher.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HostContextImpl.class, HostWifiP2p.Manager.class, HostWifiP2p.WfdInfo.class })
public class CoreLauncher {

    @Test
    public void run() throws Exception {
        if (Boolean.getBoolean("wp.run.verbose")) {
            ShadowLog.stream = System.out;
        }
        // Each launched core is its own device.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
        // The owner has switched Wi-Fi Direct on; no Wi-Fi Direct peer is in range.
        HostWifiP2p.setEnabled(true);
        // Bluetooth is on, with an address of its own.
        Random random = new Random();
        CoreTestSupport.turnBluetoothOn(String.format("02:00:00:%02X:%02X:%02X",
                random.nextInt(256), random.nextInt(256), random.nextInt(256)));
        // The owner's part: the device is on Wi-Fi, and signed in when wp.account names an account.
        DeviceOwner.connectWifi("WhisperLink");
        if (System.getProperty("wp.account") != null) {
            DeviceOwner.signIn(System.getProperty("wp.account"));
        }
        ServiceController<WhisperLinkCoreService> service =
                Robolectric.buildService(WhisperLinkCoreService.class).create();

        if (Boolean.getBoolean("wp.run.app")) {
            CoreTestSupport.installTestAppAndAnnounce();
            ShadowLooper.idleMainLooper();
        }
        DialUpnpManager dialServer = CoreTestSupport.startDialServer();

        System.out.println("WhisperLink core started, device " + WhisperLinkUtil.getLocalDeviceUUID());
        for (TExternalCommunicationChannelFactory channel
                : TTransportManager.getTransportManager().getExternalChannels().values()) {
            Route route = channel.getRoute();
            if (route.isSetHardwareAddr()) {
                System.out.println("channel " + channel.getCommunicationChannelId() + " listens at address "
                        + route.getHardwareAddr());
                continue;
            }
            System.out.println("channel " + channel.getCommunicationChannelId() + " listens on " + route.getIpv4()
                    + " port " + route.getUnsecurePort() + " (secure port " + route.getSecurePort() + ")");
        }
        if (dialServer != null) {
            System.out.println("DIAL REST service on port "
                    + PlatformCoreManager.getPlatform().getProperties().get(DialUpnpManager.DIAL_PORT_PROPERTY)
                    + ", path /apps/, published over SSDP");
        }
        // As an app would: searches on the explorers named in wp.run.search.
        Registrar.Iface registrar = WhisperLinkUtil.getRegistrarConnection().getClient();
        if (System.getProperty("wp.run.search") != null) {
            registrar.search(null, Arrays.asList(System.getProperty("wp.run.search").split(",")));
        }
        Map<String, String> known = new HashMap<String, String>();
        long seconds = Long.getLong("wp.run.seconds", 0);
        long end = System.currentTimeMillis() + seconds * 1000;
        while (seconds == 0 || System.currentTimeMillis() < end) {
            long slept = seconds == 0 ? 1000 : Math.min(1000, Math.max(1, end - System.currentTimeMillis()));
            Thread.sleep(slept);
            // The device's clock goes on too, so that the core's delayed work runs.
            ShadowLooper.idleMainLooper(slept, TimeUnit.MILLISECONDS);
            for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
                System.out.println("started activity " + started + " " + started.getExtras());
                CoreTestSupport.runInForeground(
                        started.getComponent() == null ? null : started.getComponent().getPackageName());
            }
            printKnownDevices(registrar, known);
        }
        if (dialServer != null) {
            dialServer.onDestroy();
        }
        service.destroy();
        System.out.println("WhisperLink core stopped");
    }

    /**
     * Prints the devices that the registrar lists, with their routes and services, as they come,
     * change and go.
     */
    private static void printKnownDevices(Registrar.Iface registrar, Map<String, String> known) throws Exception {
        Map<String, String> now = new HashMap<String, String>();
        for (Device device : registrar.getKnownDevices(null)) {
            List<String> services = new ArrayList<String>();
            for (Description service : registrar.getServicesByDevice(device)) {
                services.add(service.getSid());
            }
            now.put(device.getUuid(), device.getFriendlyName() + " (type " + device.getDeviceType() + ") routes "
                    + device.getRoutes() + " services " + services);
        }
        for (Map.Entry<String, String> device : now.entrySet()) {
            if (!device.getValue().equals(known.get(device.getKey()))) {
                System.out.println("known device " + device.getKey() + ": " + device.getValue());
            }
        }
        for (String uuid : known.keySet()) {
            if (!now.containsKey(uuid)) {
                System.out.println("device gone " + uuid);
            }
        }
        known.clear();
        known.putAll(now);
    }
}
