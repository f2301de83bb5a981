/*
 * Provides the TCP transports for the inet channel: plain and TLS server sockets for this device,
 * client sockets to other devices, and the route that advertises where it listens. The ports
 * actually bound are kept, so listening again reuses them and getRoute reports them. Host, ports
 * and TLS material are read from the platform each time they are needed.
 */
package com.amazon.whisperlink.transport;

import com.amazon.whisperlink.platform.PasswordProvider;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.apache.thrift.TConfiguration;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * The "inet" channel: TCP on the device's network address, one port plain and one secure (TLS
 * with both ends' certificates, from the platform's key material). Platform properties:
 * {@code wp.property.inet.host} (the address to listen on and to give other devices),
 * {@code wp.property.inet.port} and {@code wp.property.inet.secure.port} (0 picks a free port).
 */
public class TInetChannelFactory implements TExternalCommunicationChannelFactory {
    private static final String TAG = "TInetChannelFactory";
    public static final String CHANNEL_ID = "inet";
    public static final String HOST_PROPERTY = "wp.property.inet.host";
    public static final String PORT_PROPERTY = "wp.property.inet.port";
    public static final String SECURE_PORT_PROPERTY = "wp.property.inet.secure.port";
    private static final String TLS_PROTOCOL = "TLSv1.2";

    /**
     * Zero until the plain server socket is bound; after that, the port it got, which later binds
     * reuse.
     */
    private volatile int boundPort;
    private volatile int boundSecurePort;

    @Override
    public String getCommunicationChannelId() {
        return CHANNEL_ID;
    }

    @Override
    public TServerTransport getServerTransport() throws TTransportException {
        // Binds right away to the configured host and port; with port 0 the OS picks one, and the
        // next line records it.
        TServerSocket server = new TServerSocket(new TServerSocket.ServerSocketTransportArgs()
                .bindAddr(new InetSocketAddress(host(), port(PORT_PROPERTY, boundPort))));
        boundPort = server.getServerSocket().getLocalPort();
        Log.info(TAG, "Listening on " + host().getHostAddress() + ":" + boundPort);
        return server;
    }

    @Override
    public TServerTransport getSecureServerTransport() throws TTransportException {
        try {
            SSLServerSocket socket = (SSLServerSocket) sslContext().getServerSocketFactory().createServerSocket();
            // Set before bind, where it takes effect, so a port with connections still in
            // TIME_WAIT can be bound again.
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(host(), port(SECURE_PORT_PROPERTY, boundSecurePort)));
            // Callers must present a certificate that the platform's trust managers accept.
            socket.setNeedClientAuth(true);
            // Only TLS 1.2 is enabled, on server and client sockets alike.
            socket.setEnabledProtocols(new String[] { TLS_PROTOCOL });
            socket.setEnabledCipherSuites(cipherSuites(socket.getSupportedCipherSuites(), socket.getEnabledCipherSuites()));
            boundSecurePort = socket.getLocalPort();
            Log.info(TAG, "Listening securely on " + host().getHostAddress() + ":" + boundSecurePort);
            return new TServerSocket(socket);
        } catch (IOException | GeneralSecurityException e) {
            // Both I/O and key-material errors come out as NOT_OPEN, the type that WPServer's
            // Listener treats as a closed transport.
            throw new TTransportException(TTransportException.NOT_OPEN, "Cannot listen securely", e);
        }
    }

    @Override
    public TTransport getTransport(Route route, boolean secure, int timeout) throws TTransportException {
        // A route without an IPv4 address can't be reached on this channel.
        if (route == null || route.getIpv4() == null) {
            throw new TTransportException(TTransportException.NOT_OPEN, "No inet address in route " + route);
        }
        if (!secure) {
            // Plain connections are returned unopened, with 0 as the socket timeout and timeout as
            // the connect timeout; the caller opens them.
            return new TSocket(new TConfiguration(), route.getIpv4(), route.getUnsecurePort(), 0, timeout);
        }
        try {
            // The secure socket is connected here with the same TLS settings as the server side,
            // so the returned TSocket is already open.
            SSLSocket socket = (SSLSocket) sslContext().getSocketFactory().createSocket();
            socket.setEnabledProtocols(new String[] { TLS_PROTOCOL });
            socket.setEnabledCipherSuites(cipherSuites(socket.getSupportedCipherSuites(), socket.getEnabledCipherSuites()));
            socket.connect(new InetSocketAddress(route.getIpv4(), route.getSecurePort()), timeout);
            return new TSocket(socket);
        } catch (IOException | GeneralSecurityException e) {
            throw new TTransportException(TTransportException.NOT_OPEN, "Cannot connect securely to "
                    + route.getIpv4() + ":" + route.getSecurePort(), e);
        }
    }

    @Override
    public Route getRoute() {
        // Null until either port is bound; a side never bound shows port 0, e.g. plain bound to
        // 4567 and secure not yet bound gives secure port 0.
        if (boundPort == 0 && boundSecurePort == 0) {
            return null;
        }
        Route route = new Route();
        route.setIpv4(host().getHostAddress());
        route.setUnsecurePort(boundPort);
        route.setSecurePort(boundSecurePort);
        return route;
    }

    @Override
    public boolean isAvailableOnSleep() {
        return true;
    }

    /**
     * Nothing to start or stop, since the methods above make sockets on demand.
     */
    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    private static InetAddress host() {
        Object host = properties().get(HOST_PROPERTY);
        try {
            // Without the host property the channel uses loopback, which other devices can't
            // reach.
            return host == null ? InetAddress.getLoopbackAddress() : InetAddress.getByName(host.toString());
        } catch (IOException e) {
            // A host that doesn't resolve is logged and falls back to loopback rather than failing
            // the bind.
            Log.error(TAG, "Bad " + HOST_PROPERTY + ": " + host, e);
            return InetAddress.getLoopbackAddress();
        }
    }

    /**
     * The configured port; once a port was picked, the same one again.
     */
    private static int port(String property, int bound) {
        // Example: with the property at 0, the first bind gets, say, 50123; later calls return
        // 50123 rather than 0, so listening again keeps the advertised port.
        if (bound != 0) {
            return bound;
        }
        Object port = properties().get(property);
        // A property value that isn't an integer throws NumberFormatException to the caller.
        return port == null ? 0 : Integer.parseInt(port.toString());
    }

    private static Map<String, Object> properties() {
        return PlatformManager.getPlatform().getProperties();
    }

    private static SSLContext sslContext() throws GeneralSecurityException {
        PasswordProvider keys = PlatformManager.getPlatform().getPasswordProvider();
        // A new context on every call, built from the platform's current key and trust managers
        // with the default random source.
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), keys.getTrustManagers(), null);
        return context;
    }

    private static String[] cipherSuites(String[] supported, String[] defaults) {
        String[] wanted = PlatformManager.getPlatform().getPasswordProvider().getSSLParams().getCipherSuites();
        // Null from the platform means keep the socket's defaults.
        if (wanted == null) {
            return defaults;
        }
        List<String> enabled = new ArrayList<String>(Arrays.asList(wanted));
        // Keeps the wanted order: wanted [A, B, C] with supported [B, C, D] gives [B, C].
        enabled.retainAll(Arrays.asList(supported));
        if (enabled.isEmpty()) {
            Log.warning(TAG, "None of the cipher suites " + Arrays.toString(wanted) + " is supported; using the defaults");
            return defaults;
        }
        return enabled.toArray(new String[enabled.size()]);
    }
}
