package com.amazon.whisperlink.core.android.explorers;

import static com.amazon.whisperlink.core.android.CoreTestSupport.known;
import static org.junit.Assert.assertTrue;

import amazon.communication.LocalCloud;

import com.amazon.whisperlink.core.android.CoreLauncher;
import com.amazon.whisperlink.core.android.CoreTestSupport;
import com.amazon.whisperlink.core.android.DeviceOwner;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.RegistrarService;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Two cores on this machine find each other through Avahi: this test's core and another one
 * started in a process of its own with the README's start command (CoreLauncher).
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidMdnsExplorerTest {
    static final String ACCOUNT = "owner@example.com";

    @Test
    public void twoCoresFindEachOtherAndExchangeTheirServices() throws Exception {
        // The peer advertises first, so that this core's explorer finds it (and later its loss)
        // rather than only hearing of it through the peer's exchange.
        Process peer = startPeer();
        try {
            final String peerUuid = peerUuid(peer);
            // Each core on a cloud of its own, so that they find each other over mDNS alone.
            System.setProperty(LocalCloud.DIR_PROPERTY, Files.createTempDirectory("cloud").toString());
            // The peer is signed in and advertises under its account's subtype; this core, signed in
            // to none, browses for every device.
            DeviceOwner.connectWifi("WhisperLink");
            CoreTestSupport.installTestApp();
            CoreTestSupport.startCore();
            final RegistrarService registrar = PlatformCoreManager.getPlatform().getRegistrar();
            // Known here with a route and the services that the exchange brought.
            await(() -> known(registrar, peerUuid) != null
                    && registrar.getDevice(peerUuid).getRoutesSize() > 0
                    && WhisperLinkUtil.containsService(registrar.getServicesByDevice(registrar.getDevice(peerUuid)),
                            WhisperLinkUtil.getRegistrarServiceDescription().getSid()));
            Device peerDevice = registrar.getDevice(peerUuid);

            final Registrar.Iface peerRegistrar = new Connection<Registrar.Iface, Registrar.Client>(peerDevice,
                    WhisperLinkUtil.getRegistrarServiceDescription(), new Registrar.Client.Factory()).connect();
            final Device self = WhisperLinkUtil.getLocalDevice(false);
            await(() -> known(peerRegistrar, self.getUuid()) != null);

            // A service that an app registers here appears on the peer.
            Description echo = new Description();
            echo.setSid(CoreTestSupport.TEST_APP_SERVICE);
            registrar.registerService(echo, Collections.singletonList("unx"));
            await(() -> WhisperLinkUtil.containsService(peerRegistrar.getServicesByDevice(self),
                    CoreTestSupport.TEST_APP_SERVICE));
            // The peer still has the route to this core after the exchanges.
            assertTrue(peerRegistrar.getDevice(self.getUuid()).getRoutesSize() > 0);

            // The peer stops: it goes from the known devices.
            peer.destroy();
            assertTrue(peer.waitFor(60, TimeUnit.SECONDS));
            await(() -> known(registrar, peerUuid) == null);
        } finally {
            peer.destroyForcibly();
        }
    }

    /**
     * With its setting off, the explorer has no Avahi implementation: clearing the discovered
     * devices passes it by.
     */
    @Test
    public void aDisabledExplorerClearsItsCache() {
        new AndroidMdnsExplorer().clearDiscoveredCache();
    }

    private static Process startPeer() throws Exception {
        return new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"),
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-Drobolectric.usePreinstrumentedJars=false",
                "-Dwp.account=" + ACCOUNT, "-D" + LocalCloud.DIR_PROPERTY + "=" + Files.createTempDirectory("cloud"),
                "org.junit.runner.JUnitCore", CoreLauncher.class.getName())
                .redirectErrorStream(true).start();
    }

    /**
     * The uuid that the peer prints when it has started; the rest of its output is drained.
     */
    private static String peerUuid(Process peer) throws Exception {
        final BufferedReader out = new BufferedReader(new InputStreamReader(peer.getInputStream()));
        final CompletableFuture<String> uuid = new CompletableFuture<String>();
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    if (line.startsWith("WhisperLink core started, device ")) {
                        uuid.complete(line.substring(line.lastIndexOf(' ') + 1));
                    }
                }
            } catch (Exception e) {
                uuid.completeExceptionally(e);
            }
            uuid.completeExceptionally(new IllegalStateException("the peer ended"));
        });
        reader.setDaemon(true);
        reader.start();
        return uuid.get(180, TimeUnit.SECONDS);
    }

    /**
     * Waits up to a minute for the condition, letting the main looper run meanwhile.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        CoreTestSupport.await(condition, 60000);
    }
}
