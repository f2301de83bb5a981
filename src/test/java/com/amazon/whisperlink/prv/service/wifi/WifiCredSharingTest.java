/*
 * Runs Wi-Fi credential sharing end to end against a started core, with two saved networks, a
 * connected Wi-Fi and a signed-in account. Ui is served as a callback of the sharing server, so
 * each session that starts receives the PIN and, for the Manual method, a chosen network. The test
 * reaches the sharing service over the core's inet route and takes each method through
 * startWifiCredshare, startChallenge, a wait and getCredentials. For the PIN methods, decrypt
 * repeats what the device being set up does with the payload. It also checks that each session
 * keeps the networks it read when it started, and that an unknown session id is rejected.
 */
package com.amazon.whisperlink.prv.service.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import amazon.communication.LocalCloud;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.amazon.whisperlink.core.android.CoreTestSupport;
import com.amazon.whisperlink.core.android.DeviceOwner;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.wifi.WifiCredential;
import com.amazon.whisperlink.services.DefaultCallback;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TMemoryInputTransport;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class WifiCredSharingTest {
    /**
     * The PIN shared by Ui, which hands it to the server, and by decrypt, which derives the key
     * from it.
     */
    private static final String PIN = "4711";
    /**
     * Sent in ChallengeParams and reused by decrypt to build the GCM IV, so a payload decrypts
     * only if the service builds its IV from the same value.
     */
    private static final long NONCE = 42;

    /**
     * The device's own UI: when a session starts it supplies the PIN, and for the Manual method a
     * network of the user's choice.
     */
    public static class Ui extends DefaultCallback implements WifiCredSharingCallback.Iface {
        /**
         * Set right after the callback server starts and before addCallback, so it is in place
         * before any session can call sessionStarted.
         */
        WifiCredSharingServer.Iface server;

        @Override
        public void sessionStarted(int sessionID, Device clientDevice, AuthMethod method) throws TException {
            server.setPin(PIN);
            if (method == AuthMethod.Manual) {
                server.setUserConfiguredWifi(new WifiCredential("\"Guest\"", "WPA_PSK", "\"guest-key\""));
            }
        }

        @Override
        public void onEvent(WifiCredSharingEvent event, String message) {
        }

        @Override
        public TProcessor createProcessor() {
            return new WifiCredSharingCallback.Processor<WifiCredSharingCallback.Iface>(this);
        }

        @Override
        public Object getProcessorImpl() {
            return this;
        }
    }

    @Rule
    public TemporaryFolder cloudDir = new TemporaryFolder();

    @Test
    public void theSavedNetworksReachTheDeviceThatProvesItself() throws Exception {
        WifiManager wifi = (WifiManager) CoreTestSupport.context().getSystemService(Context.WIFI_SERVICE);
        wifi.addNetwork(network("\"Home\"", "\"home-key\""));
        wifi.addNetwork(network("\"Office\"", "\"office-key\""));
        DeviceOwner.connectWifi("Home");
        // Signed in, for the cloud's authentication of the AmznServer method.
        System.setProperty(LocalCloud.DIR_PROPERTY, cloudDir.getRoot().getPath());
        DeviceOwner.signIn("owner@example.com");
        CoreTestSupport.startCore();

        Ui ui = new Ui();
        // The callback's server has to be running before its registered callback is handed to
        // addCallback.
        WhisperLinkUtil.createDefaultServer(ui).start();
        ui.server = new Connection<WifiCredSharingServer.Iface, WifiCredSharingServer.Client>(WhisperLinkUtil.getLocalDevice(false),
                new WifiCredSharingServerService().getDescription(), new WifiCredSharingServer.Client.Factory()).connect();
        ui.server.addCallback(ui.getRegisteredCallback());
        ui.server.updateCurrentWifi();
        // Reached over the core's inet route, as a remote device would reach it, using the
        // description registered under "amzn.wifi.cred".
        WifiCredSharingMagic.Iface sharing = new Connection<WifiCredSharingMagic.Iface, WifiCredSharingMagic.Client>(
                CoreTestSupport.coreViaInet(),
                PlatformCoreManager.getPlatform().getRegistrar().getServiceDescription("amzn.wifi.cred"),
                new WifiCredSharingMagic.Client.Factory()).connect();

        // Pin: the holder of the PIN reads the two networks; with another PIN nothing is readable.
        String payload = getCredentials(sharing, AuthMethod.Pin).payload;
        assertEquals(Arrays.asList(new WifiCredential("\"Home\"", "WPA_PSK", "\"home-key\""),
                new WifiCredential("\"Office\"", "WPA_PSK", "\"office-key\"")), decrypt(payload, PIN));
        try {
            // A different PIN gives a different AES key, so the GCM tag check in doFinal throws
            // AEADBadTagException instead of returning wrong plaintext.
            decrypt(payload, "0000");
            fail("read with a wrong PIN");
        } catch (AEADBadTagException expected) {
        }

        // Manual: the network that the user chose, under the PIN.
        assertEquals("\"Guest\"", decrypt(getCredentials(sharing, AuthMethod.Manual).payload, PIN).get(0).ssid);

        // AmznServer: the cloud's challenge answered, the networks come in the clear with a signature.
        int session = sharing.startWifiCredshare("mdns", AuthMethod.AmznServer);
        sharing.startChallenge(session, new ChallengeParams("setup-device", NONCE, "setup-type", "00:11:22:33:44:55"));
        CoreTestSupport.await(() -> sharing.getChallenge(session).errorCode == ChallengeError.NONE.getValue());
        Credentials credentials = sharing.getCredentials(session, sharing.getChallenge(session).challengeBlob.challenge);
        assertEquals(ChallengeError.NONE.getValue(), credentials.errorCode);
        assertEquals(2, credentials.credentials.size());
        // Asked for before its challenge came, they are refused.
        assertEquals(ChallengeError.MISMATCH.getValue(),
                sharing.getCredentials(sharing.startWifiCredshare("mdns", AuthMethod.AmznServer), "").errorCode);

        // A session shares the networks read as it started, not those that a later session read.
        int first = startSession(sharing, AuthMethod.Pin);
        wifi.addNetwork(network("\"Cafe\"", "\"cafe-key\""));
        assertEquals(3, decrypt(getCredentials(sharing, AuthMethod.Pin).payload, PIN).size());
        assertEquals(2, decrypt(sharing.getCredentials(first, "").payload, PIN).size());

        try {
            // 999 is taken as a session id that no session received; the call must throw
            // WifiCredSharingMagicException.
            sharing.getChallenge(999);
            fail("unknown session accepted");
        } catch (WifiCredSharingMagicException expected) {
        }
    }

    private static Credentials getCredentials(WifiCredSharingMagic.Iface sharing, AuthMethod method) throws Exception {
        // Passes an empty challenge, which the Pin and Manual sessions here are expected to
        // accept.
        return sharing.getCredentials(startSession(sharing, method), "");
    }

    private static int startSession(WifiCredSharingMagic.Iface sharing, AuthMethod method) throws Exception {
        int session = sharing.startWifiCredshare("mdns", method);
        sharing.startChallenge(session, new ChallengeParams("setup-device", NONCE, "setup-type", "00:11:22:33:44:55"));
        // Waits until the session reports the user's input done, after Ui has set the PIN and any
        // manual network, so that getCredentials does not run before them.
        CoreTestSupport.await(() -> sharing.isUserInputDone(session));
        return session;
    }

    private static WifiConfiguration network(String ssid, String key) {
        WifiConfiguration network = new WifiConfiguration();
        network.SSID = ssid;
        network.preSharedKey = key;
        // WPA_PSK key management, matching the "WPA_PSK" security type in the expected
        // WifiCredential values.
        network.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        return network;
    }

    /**
     * What the device being set up does: derives the key from the PIN and reads the networks.
     */
    private static List<WifiCredential> decrypt(String payload, String pin) throws Exception {
        // The AES key is the SHA-256 of the UTF-8 bytes of the JPake key's string form: 32 bytes,
        // so AES-256.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(
                new JPakeServerHandler().getKey(pin).toString().getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, ByteBuffer.allocate(12).putLong(NONCE).array()));
        // Base64 text is decoded, decrypted and read as a compact-protocol list of WifiCredential
        // structs.
        TProtocol protocol = new TCompactProtocol(new TMemoryInputTransport(cipher.doFinal(Base64.getDecoder().decode(payload))));
        List<WifiCredential> networks = new ArrayList<WifiCredential>();
        // The list header is read once and structs are read until its count is reached; with the
        // two saved networks the loop runs twice.
        for (TList list = protocol.readListBegin(); networks.size() < list.size; ) {
            WifiCredential network = new WifiCredential();
            network.read(protocol);
            networks.add(network);
        }
        return networks;
    }
}
