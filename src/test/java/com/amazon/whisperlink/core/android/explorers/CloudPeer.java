/*
 * Plays one other device of the shared cloud for the tests. It registers its services with the
 * discovery client, reads device records back, sends JSON payloads to the core over the
 * announcement channel, and records each announcement it receives. Its discovery client and
 * messaging manager are built from the same identity and account.
 */
package com.amazon.whisperlink.core.android.explorers;

import amazon.communication.BlockingConnectionListener;
import amazon.communication.CommunicationManager;
import amazon.communication.Message;
import amazon.communication.MessageFactory;
import amazon.communication.MessageHandler;
import amazon.communication.connection.Connection;
import amazon.communication.connection.Policy;
import amazon.communication.identity.DeviceIdentity;
import amazon.communication.identity.EndpointIdentity;
import amazon.communication.identity.EndpointIdentityFactory;

import com.amazon.dp.discovery.DeviceInfo;
import com.amazon.dp.discovery.GetDevicesInput;
import com.amazon.dp.discovery.client.DiscoveryClient;
import com.amazon.whisperlink.core.android.explorers.util.DPDiscoveryServiceUtil;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Security;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Another device of the cloud that the cores share, played by a test through the cloud
 * replacements: it registers with the discovery service, and sends and hears announcements.
 */
class CloudPeer implements MessageHandler {
    /**
     * Its uuid doubles as its friendly name; register sends this device together with the given
     * services.
     */
    final Device device = new Device();
    /**
     * Filled from the messaging side in onMessage and read by tests, hence synchronized; readers
     * that iterate must hold its lock.
     */
    final List<JSONObject> heard = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final DiscoveryClient cloud;
    private final CommunicationManager messaging;

    CloudPeer(String uuid, String account) {
        // Device type "peer" with the uuid in the DSN position, matching how announce addresses
        // the core by device type and DSN.
        DeviceIdentity identity = EndpointIdentityFactory.createDeviceIdentity("peer", uuid);
        cloud = new DiscoveryClient(identity, account);
        messaging = new CommunicationManager(identity, account);
        device.setUuid(uuid);
        device.setFriendlyName(uuid);
    }

    /**
     * The sid also fills the second field; security is fixed at NO_ENCRYPTION and the last two
     * fields at 0 and 1, so these descriptions differ only by sid and access level.
     */
    static Description service(String sid, int accessLevel) {
        return new Description(sid, sid, accessLevel, Security.NO_ENCRYPTION.getValue(), 0, (short) 1);
    }

    /**
     * Registers the device with the given services, always marked ONLINE.
     */
    void register(Description... services) throws Exception {
        cloud.registerDeviceServices(DPDiscoveryServiceUtil.buildRegisterInput(device, Arrays.asList(services), "ONLINE"));
    }

    /**
     * Needed before any announcement can reach onMessage.
     */
    void listen() throws Exception {
        messaging.registerMessageHandler(CloudExplorer.ANNOUNCEMENT_CHANNEL, this);
    }

    /**
     * The core's record in the discovery service, or null.
     */
    DeviceInfo coreRecord() throws Exception {
        return record(WhisperLinkUtil.getLocalDeviceUUID());
    }

    DeviceInfo ownRecord() throws Exception {
        return record(device.getUuid());
    }

    /**
     * Lists every device record in the namespace and returns the first whose client-provided id
     * equals the uuid, or null when none does.
     */
    private DeviceInfo record(String uuid) throws Exception {
        GetDevicesInput input = new GetDevicesInput();
        input.setNamespace(DPDiscoveryServiceUtil.NAMESPACE);
        for (DeviceInfo info : cloud.getDevices(input).getClients()) {
            if (info.getClientProvidedId().equals(uuid)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Sends the payload to the core on the announcement channel.
     */
    void announce(String payload) throws Exception {
        // The core must already have a record: its device type and DSN name the endpoint to
        // connect to.
        DeviceInfo core = coreRecord();
        BlockingConnectionListener listener = new BlockingConnectionListener(null, 5000);
        Connection connection = messaging.acquireConnection(
                EndpointIdentityFactory.createDeviceIdentity(core.getDeviceType(), core.getDsn()),
                new Policy.Builder().build(), listener);
        try {
            // Sends only once the connection is open; the release in finally runs even if waiting
            // or sending throws.
            listener.waitForConnectionOpen(connection, null);
            connection.sendMessage(MessageFactory.createMessage(ByteBuffer.wrap(payload.getBytes(StandardCharsets.UTF_8))),
                    CloudExplorer.ANNOUNCEMENT_CHANNEL, null);
        } finally {
            connection.release();
        }
    }

    @Override
    public void onMessage(EndpointIdentity source, Message message) {
        try {
            // Each payload is read as UTF-8 JSON; a payload that fails to parse is rethrown
            // unchecked, since the handler cannot throw checked exceptions.
            heard.add(new JSONObject(new String(message.getPayload().readAllBytes(), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onMessageFragment(EndpointIdentity source, int id, Message fragment, boolean firstFragment) {
    }
}
