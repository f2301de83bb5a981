// Stand-in for the cloud messaging SDK, which no registry serves: one device's messaging client.
// A device that registers a message handler listens on a loopback port and writes it under the
// shared folder's "endpoints", named by its identity; a connection to a device is a socket to
// that port, and each message sent over it reaches the handler registered for its channel,
// together with the sender's identity and account.
package amazon.communication;

import amazon.communication.connection.Connection;
import amazon.communication.connection.Policy;
import amazon.communication.identity.DeviceIdentity;
import amazon.communication.identity.EndpointIdentityFactory;

import android.util.Log;

import com.amazon.client.metrics.MetricEvent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class CommunicationManager {

    private static final String TAG = "CommunicationManager";

    private final DeviceIdentity self;
    private final String account;
    /** The URN that messages from this device carry: its identity with its account. */
    private final String urn;
    private final Map<Integer, MessageHandler> handlers = new HashMap<Integer, MessageHandler>();
    private ServerSocket server;

    /**
     * The client of the device with the given identity, signed in to the account (null: none).
     */
    public CommunicationManager(DeviceIdentity self, String account) {
        this.self = self.toNonAccountEndpoint();
        this.account = account;
        this.urn = EndpointIdentityFactory.createDeviceIdentity(self.getDeviceType(), self.getDeviceSerialNumber(),
                account).toString();
    }

    boolean isSignedIn() {
        return account != null;
    }

    public synchronized void registerMessageHandler(int channel, MessageHandler handler)
            throws RegistrationFailedException {
        if (server == null) {
            try {
                server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
                LocalCloud.write(endpointFile(self), String.valueOf(server.getLocalPort()));
            } catch (IOException e) {
                closeServer();
                throw new RegistrationFailedException("Cannot listen for messages", e);
            }
            final ServerSocket listening = server;
            startThread("accept", new Runnable() {
                @Override
                public void run() {
                    accept(listening);
                }
            });
        }
        handlers.put(channel, handler);
    }

    public synchronized void deregisterMessageHandler(int channel) throws RegistrationFailedException {
        handlers.remove(channel);
        if (handlers.isEmpty() && server != null) {
            try {
                endpointFile(self).delete();
            } catch (IOException e) {
                throw new RegistrationFailedException("Cannot stop listening for messages", e);
            } finally {
                closeServer();
            }
        }
    }

    /**
     * Opens a connection to a device that listens for messages. Needs a signed-in account.
     */
    public Connection acquireConnection(DeviceIdentity endpoint, Policy policy, ConnectionListener listener)
            throws ConnectionAcquisitionFailedException, MissingCredentialsException {
        if (account == null) {
            throw new MissingCredentialsException("No account signed in");
        }
        try {
            int port = Integer.parseInt(LocalCloud.read(endpointFile(endpoint)).trim());
            Connection connection = new SocketConnection(new Socket(InetAddress.getLoopbackAddress(), port));
            listener.onOpened(connection);
            return connection;
        } catch (IOException | NumberFormatException e) {
            throw new ConnectionAcquisitionFailedException("Cannot reach " + endpoint, e);
        }
    }

    private static File endpointFile(DeviceIdentity device) throws IOException {
        return new File(LocalCloud.folder("endpoints"), LocalCloud.fileName(device.toNonAccountEndpoint().toString()));
    }

    private void closeServer() {
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "Closing the message listener failed", e);
        }
        server = null;
    }

    private void accept(ServerSocket listening) {
        try {
            while (true) {
                final Socket socket = listening.accept();
                startThread("receive", new Runnable() {
                    @Override
                    public void run() {
                        receive(socket);
                    }
                });
            }
        } catch (IOException e) {
            Log.d(TAG, "Stopped listening for messages to " + self);
        }
    }

    /**
     * Reads messages until the sender releases the connection: each is the sender's URN, the
     * channel, the payload's length and the payload.
     */
    private void receive(Socket socket) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
            while (true) {
                String source;
                try {
                    source = in.readUTF();
                } catch (EOFException e) {
                    return;
                }
                int channel = in.readInt();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                MessageHandler handler;
                synchronized (this) {
                    handler = handlers.get(channel);
                }
                if (handler == null) {
                    Log.w(TAG, "No handler on channel " + channel + ", message from " + source + " dropped");
                    continue;
                }
                try {
                    handler.onMessage(EndpointIdentityFactory.createFromUrn(source),
                            MessageFactory.createMessage(ByteBuffer.wrap(payload)));
                } catch (RuntimeException e) {
                    Log.w(TAG, "Handler on channel " + channel + " failed", e);
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "Receiving a message failed", e);
        }
    }

    private static void startThread(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, TAG + "-" + name);
        thread.setDaemon(true);
        thread.start();
    }

    private class SocketConnection implements Connection {
        private final Socket socket;
        private final DataOutputStream out;

        SocketConnection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        @Override
        public synchronized void sendMessage(Message message, int channel, MetricEvent metricEvent) throws IOException {
            byte[] payload = message.getPayload().readAllBytes();
            out.writeUTF(urn);
            out.writeInt(channel);
            out.writeInt(payload.length);
            out.write(payload);
            out.flush();
        }

        @Override
        public void release() {
            try {
                socket.close();
            } catch (IOException e) {
                Log.w(TAG, "Releasing a connection failed", e);
            }
        }
    }
}
