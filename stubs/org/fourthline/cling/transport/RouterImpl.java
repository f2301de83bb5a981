// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: sends and
// receives SSDP on the one network interface that holds the configured address, never on another,
// and runs the HTTP server on that address.
package org.fourthline.cling.transport;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.model.message.IncomingDatagramMessage;
import org.fourthline.cling.model.message.OutgoingDatagramMessage;
import org.fourthline.cling.model.message.UpnpMessage;
import org.fourthline.cling.model.message.UpnpOperation;
import org.fourthline.cling.model.message.UpnpRequest;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.protocol.ProtocolCreationException;
import org.fourthline.cling.protocol.ProtocolFactory;
import org.fourthline.cling.protocol.ReceivingAsync;
import org.fourthline.cling.transport.spi.NetworkAddressFactory;
import org.fourthline.cling.transport.spi.StreamServer;
import org.fourthline.cling.transport.spi.UpnpStream;

public class RouterImpl implements Router {

    private static final Logger log = Logger.getLogger(RouterImpl.class.getName());

    public static final InetAddress SSDP_GROUP;
    public static final int SSDP_PORT = 1900;
    public static final String SSDP_HOST = "239.255.255.250:" + SSDP_PORT;
    private static final int TTL = 4;

    static {
        try {
            SSDP_GROUP = InetAddress.getByName("239.255.255.250");
        } catch (UnknownHostException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    protected final UpnpServiceConfiguration configuration;
    protected final ProtocolFactory protocolFactory;

    private boolean enabled;
    private NetworkAddressFactory addresses;
    private StreamServer streamServer;
    /** Joined to the SSDP group: receives notifications and searches. */
    private MulticastSocket multicastSocket;
    /** Bound to the address: sends, and receives the answers to its searches. */
    private MulticastSocket datagramSocket;

    public RouterImpl(UpnpServiceConfiguration configuration, ProtocolFactory protocolFactory) {
        this.configuration = configuration;
        this.protocolFactory = protocolFactory;
        enable();
    }

    @Override
    public ProtocolFactory getProtocolFactory() {
        return protocolFactory;
    }

    /**
     * Starts the HTTP server and, when an interface holds the address, SSDP on it.
     */
    @Override
    public synchronized boolean enable() {
        if (enabled) {
            return false;
        }
        try {
            addresses = configuration.createNetworkAddressFactory();
            InetAddress address = addresses.getBindAddress();
            streamServer = configuration.createStreamServer(addresses);
            streamServer.init(address, this);
            start(streamServer, "UpnpStreamServer");
            NetworkInterface networkInterface = addresses.getNetworkInterface();
            if (networkInterface == null) {
                log.warning("No network interface holds " + address + ": no SSDP");
            } else {
                multicastSocket = new MulticastSocket(null);
                multicastSocket.setReuseAddress(true);
                multicastSocket.bind(new InetSocketAddress(SSDP_GROUP, SSDP_PORT));
                multicastSocket.joinGroup(new InetSocketAddress(SSDP_GROUP, SSDP_PORT), networkInterface);
                datagramSocket = new MulticastSocket(new InetSocketAddress(address, 0));
                datagramSocket.setNetworkInterface(networkInterface);
                datagramSocket.setTimeToLive(TTL);
                start(receiver(multicastSocket), "SsdpMulticastReceiver");
                start(receiver(datagramSocket), "SsdpReceiver");
            }
            enabled = true;
            log.fine("Router enabled on " + address);
            return true;
        } catch (IOException e) {
            log.log(Level.WARNING, "Cannot enable the router", e);
            close();
            return false;
        }
    }

    @Override
    public synchronized boolean disable() {
        if (!enabled) {
            return false;
        }
        close();
        enabled = false;
        return true;
    }

    @Override
    public void shutdown() {
        disable();
    }

    private void close() {
        if (streamServer != null) {
            streamServer.stop();
            streamServer = null;
        }
        if (multicastSocket != null) {
            multicastSocket.close();
            multicastSocket = null;
        }
        if (datagramSocket != null) {
            datagramSocket.close();
            datagramSocket = null;
        }
    }

    @Override
    public synchronized InetSocketAddress getStreamServerAddress() {
        return enabled ? new InetSocketAddress(addresses.getBindAddress(), streamServer.getPort()) : null;
    }

    @Override
    public void received(IncomingDatagramMessage message) {
        try {
            ReceivingAsync protocol = protocolFactory.createReceivingAsync(message);
            if (protocol != null) {
                configuration.getAsyncProtocolExecutor().execute(protocol);
            }
        } catch (ProtocolCreationException e) {
            log.fine("Dropping datagram: " + e.getMessage());
        } catch (RejectedExecutionException e) {
            log.fine("Dropping datagram received as the service shuts down");
        }
    }

    /**
     * Streams run on the async protocol executor here, while Cling runs them on the
     * configuration's sync protocol executor service.
     */
    @Override
    public void received(UpnpStream stream) {
        configuration.getAsyncProtocolExecutor().execute(stream);
    }

    @Override
    public void send(OutgoingDatagramMessage message) {
        MulticastSocket socket;
        synchronized (this) {
            socket = datagramSocket;
        }
        if (socket == null) {
            return;
        }
        byte[] data = write(message);
        try {
            socket.send(new DatagramPacket(data, data.length, message.getDestinationAddress(),
                    message.getDestinationPort()));
        } catch (IOException e) {
            log.log(Level.FINE, "Cannot send datagram", e);
        }
    }

    private static void start(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }

    private Runnable receiver(final MulticastSocket socket) {
        return new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[8192];
                while (!socket.isClosed()) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        socket.receive(packet);
                    } catch (IOException e) {
                        break;
                    }
                    IncomingDatagramMessage message = read(packet);
                    if (message != null) {
                        received(message);
                    }
                }
            }
        };
    }

    /**
     * Datagrams are written and parsed directly in this stub, where Cling hands this to the
     * configuration's DatagramProcessor.
     */
    private static byte[] write(UpnpMessage<?> message) {
        StringBuilder sb = new StringBuilder();
        UpnpOperation operation = message.getOperation();
        if (operation instanceof UpnpRequest) {
            sb.append(((UpnpRequest) operation).getMethod().getHttpName()).append(" * HTTP/1.1");
        } else {
            UpnpResponse response = (UpnpResponse) operation;
            sb.append("HTTP/1.1 ").append(response.getStatusCode()).append(' ').append(response.getStatusMessage());
        }
        sb.append("\r\n");
        for (Map.Entry<String, List<String>> header : message.getHeaders().entrySet()) {
            for (String value : header.getValue()) {
                sb.append(header.getKey()).append(": ").append(value).append("\r\n");
            }
        }
        return sb.append("\r\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The SSDP message in the packet, or null when it is none.
     */
    private static IncomingDatagramMessage read(DatagramPacket packet) {
        String[] lines = new String(packet.getData(), packet.getOffset(), packet.getLength(),
                StandardCharsets.UTF_8).split("\r?\n");
        String[] start = lines[0].trim().split(" ", 3);
        if (start.length < 2) {
            return null;
        }
        UpnpOperation operation;
        if (start[0].startsWith("HTTP/")) {
            try {
                operation = new UpnpResponse(Integer.parseInt(start[1]), start.length > 2 ? start[2] : "");
            } catch (NumberFormatException e) {
                return null;
            }
        } else {
            operation = new UpnpRequest(UpnpRequest.Method.getByHttpName(start[0]));
        }
        IncomingDatagramMessage<UpnpOperation> message = new IncomingDatagramMessage<UpnpOperation>(
                operation, packet.getAddress(), packet.getPort());
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                message.getHeaders().add(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
            }
        }
        return message;
    }
}
