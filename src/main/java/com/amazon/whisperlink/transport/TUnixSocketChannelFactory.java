/*
 * Provides Unix domain socket transports for the unx internal channel, with one socket file per
 * service id under a shared directory. Servers bind the service's file and wrap the listening
 * transport in a TWhisperLinkServerTransport; clients connect to the same file.
 * UnixServerTransport turns the closing of its channel into NOT_OPEN so that a blocked accept
 * ends. UnixTransport moves raw bytes over a connected SocketChannel.
 */
package com.amazon.whisperlink.transport;

import com.amazon.whisperlink.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.apache.thrift.TConfiguration;
import org.apache.thrift.transport.TEndpointTransport;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * The default internal channel, "unx": a byte stream over a Unix domain socket per service,
 * in a directory private to this user. The accepting side reads each connection's WhisperLink
 * header, so a service sees the caller that a connection was forwarded for.
 */
public class TUnixSocketChannelFactory implements TInternalCommunicationChannelFactory {
    private static final String TAG = "TUnixSocketChannelFactory";
    public static final String CHANNEL_ID = "unx";
    /**
     * System property that names the socket directory; by default a directory per process.
     */
    public static final String SOCKET_DIR_PROPERTY = "wp.property.unx.dir";

    /**
     * Every service's socket file lives directly in this directory.
     */
    private final File socketDir;

    public TUnixSocketChannelFactory() {
        // Without the system property each process uses tmpdir/wlunx-<pid>, so servers and clients
        // only meet inside one process unless the property gives them a shared directory.
        socketDir = new File(System.getProperty(SOCKET_DIR_PROPERTY, new File(
                System.getProperty("java.io.tmpdir"), "wlunx-" + ProcessHandle.current().pid()).getPath()));
    }

    @Override
    public String getCommunicationChannelId() {
        return CHANNEL_ID;
    }

    @Override
    public TServerTransport getServerTransport(String serviceId) throws TTransportException {
        return new TWhisperLinkServerTransport(new UnixServerTransport(socketFile(serviceId)), null, false);
    }

    @Override
    public TTransport getTransport(String serviceId, int timeout) throws TTransportException {
        // Unopened: the channel stays null until open connects to the file.
        return new UnixTransport(socketFile(serviceId), null);
    }

    @Override
    public TTransport getSecureTransport(String serviceId, int timeout) throws TTransportException {
        // The socket is reachable only on this machine, by this user.
        return getTransport(serviceId, timeout);
    }

    private File socketFile(String serviceId) {
        // The service id is used as the file name as is.
        return new File(socketDir, serviceId);
    }

    private static class UnixServerTransport extends TServerTransport {
        private final File path;
        /**
         * Null before listen and again after close; guarded by this object's lock.
         */
        private ServerSocketChannel server;

        UnixServerTransport(File path) {
            this.path = path;
        }

        @Override
        public synchronized void listen() throws TTransportException {
            try {
                // Creates the directory owner-only when it doesn't exist; an existing directory
                // keeps its own permissions.
                Files.createDirectories(path.getParentFile().toPath(),
                        PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
                // Removes a socket file left by an earlier bind, since binding fails when the path
                // already exists.
                path.delete();
                server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
                server.bind(UnixDomainSocketAddress.of(path.toPath()));
            } catch (IOException e) {
                throw new TTransportException(TTransportException.NOT_OPEN, "Cannot listen on " + path, e);
            }
        }

        @Override
        public TTransport accept() throws TTransportException {
            ServerSocketChannel current;
            // Only the read of the field is locked; the blocking accept runs outside the lock so
            // that close can run meanwhile.
            synchronized (this) {
                current = server;
            }
            // Throws NOT_OPEN before listen or after close, the type a Listener treats as a closed
            // transport.
            if (current == null || !current.isOpen()) {
                throw new TTransportException(TTransportException.NOT_OPEN, "Not listening on " + path);
            }
            try {
                return new UnixTransport(path, current.accept());
            } catch (IOException e) {
                // Closing the channel during accept leaves it closed, so that failure maps to
                // NOT_OPEN; other errors while it is still open map to UNKNOWN, after which a
                // Listener keeps accepting.
                throw new TTransportException(current.isOpen() ? TTransportException.UNKNOWN
                        : TTransportException.NOT_OPEN, e);
            }
        }

        @Override
        public synchronized void close() {
            if (server != null) {
                try {
                    server.close();
                } catch (IOException e) {
                    Log.debug(TAG, "Closing " + path + ": " + e.getMessage());
                }
                // Nulled and deleted only once: a second close finds null and does nothing.
                server = null;
                path.delete();
            }
        }

        @Override
        public void interrupt() {
            // Interrupting closes the channel, which is what makes a blocked accept return.
            close();
        }
    }

    /**
     * Reads and writes may run at once on two threads.
     */
    private static class UnixTransport extends TEndpointTransport {
        private final File path;
        /**
         * Volatile and copied to a local in each method, so a read on one thread and a write or
         * close on another each work on one consistent channel.
         */
        private volatile SocketChannel channel;

        UnixTransport(File path, SocketChannel channel) throws TTransportException {
            super(new TConfiguration());
            this.path = path;
            this.channel = channel;
        }

        @Override
        public boolean isOpen() {
            SocketChannel c = channel;
            return c != null && c.isOpen();
        }

        @Override
        public void open() throws TTransportException {
            // Open on an open transport does nothing; after close it connects again, since a
            // closed channel counts as not open.
            if (isOpen()) {
                return;
            }
            try {
                channel = SocketChannel.open(UnixDomainSocketAddress.of(path.toPath()));
            } catch (IOException e) {
                throw new TTransportException(TTransportException.NOT_OPEN, "Cannot connect to " + path, e);
            }
        }

        @Override
        public void close() {
            SocketChannel c = channel;
            // The field keeps the closed channel, so isOpen turns false and later reads and writes
            // throw NOT_OPEN.
            if (c != null) {
                try {
                    c.close();
                } catch (IOException e) {
                    Log.debug(TAG, "Closing connection to " + path + ": " + e.getMessage());
                }
            }
        }

        @Override
        public int read(byte[] buf, int off, int len) throws TTransportException {
            SocketChannel c = channel;
            if (c == null || !c.isOpen()) {
                throw new TTransportException(TTransportException.NOT_OPEN, "Not connected to " + path);
            }
            try {
                int read = c.read(ByteBuffer.wrap(buf, off, len));
                // -1 means the peer closed; it is reported as END_OF_FILE, which ConnectionHandler
                // treats as a normal end.
                if (read < 0) {
                    throw new TTransportException(TTransportException.END_OF_FILE, "Connection to " + path + " closed");
                }
                return read;
            } catch (IOException e) {
                throw new TTransportException(c.isOpen() ? TTransportException.UNKNOWN
                        : TTransportException.NOT_OPEN, e);
            }
        }

        @Override
        public void write(byte[] buf, int off, int len) throws TTransportException {
            SocketChannel c = channel;
            if (c == null || !c.isOpen()) {
                throw new TTransportException(TTransportException.NOT_OPEN, "Not connected to " + path);
            }
            try {
                ByteBuffer bytes = ByteBuffer.wrap(buf, off, len);
                // A single write may send only part of the buffer, so this loops until all len
                // bytes are out.
                while (bytes.hasRemaining()) {
                    c.write(bytes);
                }
            } catch (IOException e) {
                // Every write failure reports NOT_OPEN, whether or not the channel is still open.
                throw new TTransportException(TTransportException.NOT_OPEN, e);
            }
        }
    }
}
