/*
 * Builds Thrift transports over Bluetooth RFCOMM. The constructor gets the adapter from the
 * platform's context and throws IllegalStateException if it is missing or off. It then creates the
 * BluetoothConnectionManager that start and stop drive. getServerTransport and
 * getSecureServerTransport each open a listening socket under their own record's UUID and wrap it
 * in a server transport whose accept blocks until the next connection arrives. getTransport
 * creates an unconnected client socket that connects when its transport is opened. stop closes
 * both listeners, which makes any accept still waiting throw a TTransportException.
 */
package com.amazon.whisperlink.port.android.transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.amazon.whisperlink.android.util.RouteUtil;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.transport.TExternalCommunicationChannelFactory;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.apache.thrift.TConfiguration;
import org.apache.thrift.transport.TIOStreamTransport;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * The "bt" channel: RFCOMM over the device's Bluetooth adapter. The core listens under two
 * service records, one for the plain and one for the secure router, as the inet channel does on
 * two ports; a device's route is its Bluetooth address. The channel exists only when the adapter
 * is on as the core starts.
 */
public class TBluetoothSocketFactory implements TExternalCommunicationChannelFactory {
    private static final String TAG = "TBluetoothSocketFactory";
    public static final String CHANNEL_ID = "bt";
    private static final String SERVICE_NAME = "WhisperLink";
    /**
     * A client reaches a listener only by naming the same UUID that listener registered under.
     */
    private static final UUID PLAIN_UUID = UUID.fromString("460f7209-7e53-4de9-8d58-6a4f08a2fefa");
    private static final UUID SECURE_UUID = UUID.fromString("e9959233-33ff-4948-a5aa-277a33147479");
    /**
     * Size in bytes of each connection's input and output buffers.
     */
    private static final int BUFFER_SIZE = 1024;

    private final BluetoothAdapter adapter;
    private final BluetoothConnectionManager connectionManager;
    /**
     * Kept so that stop can close them; each is set by its server transport getter and read in
     * stop, possibly on another thread.
     */
    private volatile BluetoothServerSocket plainListener;
    private volatile BluetoothServerSocket secureListener;

    public TBluetoothSocketFactory() {
        // The platform object is cast to a Context; a platform whose object is not a Context fails
        // here with ClassCastException.
        Context context = (Context) PlatformManager.getPlatform().getPlatformObject();
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing Bluetooth service or a missing adapter leaves adapter null, which the check
        // below rejects.
        adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            throw new IllegalStateException("Bluetooth is missing or off");
        }
        connectionManager = new BluetoothConnectionManager(context, adapter);
    }

    public BluetoothConnectionManager getCommunicationManager() {
        return connectionManager;
    }

    @Override
    public String getCommunicationChannelId() {
        return CHANNEL_ID;
    }

    @Override
    public TServerTransport getServerTransport() throws TTransportException {
        try {
            // Listens without requiring an authenticated link key, so a device that was never
            // paired can connect.
            plainListener = adapter.listenUsingInsecureRfcommWithServiceRecord(SERVICE_NAME, PLAIN_UUID);
            return new BluetoothServerTransport(plainListener);
        } catch (IOException e) {
            throw new TTransportException(TTransportException.NOT_OPEN, "Cannot listen on RFCOMM", e);
        }
    }

    /**
     * The secure record takes authenticated, encrypted links only.
     */
    @Override
    public TServerTransport getSecureServerTransport() throws TTransportException {
        try {
            secureListener = adapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SECURE_UUID);
            return new BluetoothServerTransport(secureListener);
        } catch (IOException e) {
            throw new TTransportException(TTransportException.NOT_OPEN, "Cannot listen securely on RFCOMM", e);
        }
    }

    /**
     * Outgoing links are always authenticated; the other device's plain record takes them too.
     * Bluetooth sockets have no connect timeout.
     */
    @Override
    public TTransport getTransport(Route route, boolean secure, int timeout) throws TTransportException {
        // A null route, or one without a hardware address, cannot be dialled over RFCOMM.
        if (route == null || StringUtil.isEmpty(route.getHardwareAddr())) {
            throw new TTransportException(TTransportException.NOT_OPEN, "No Bluetooth address in route " + route);
        }
        try {
            // Only creates the socket; the blocking connect waits until BluetoothTransport.open
            // runs.
            return new BluetoothTransport(adapter.getRemoteDevice(route.getHardwareAddr())
                    .createRfcommSocketToServiceRecord(secure ? SECURE_UUID : PLAIN_UUID));
        } catch (IOException | IllegalArgumentException e) {
            throw new TTransportException(TTransportException.NOT_OPEN, "Cannot reach " + route.getHardwareAddr(), e);
        }
    }

    @Override
    public Route getRoute() {
        String address = adapter.getAddress();
        // An adapter that reports no address gives no route.
        return address == null ? null : RouteUtil.createRouteWithMacAddr(address);
    }

    @Override
    public boolean isAvailableOnSleep() {
        return true;
    }

    @Override
    public void start() {
        // Only the broadcast watching starts here; listening begins when the server transports are
        // requested.
        connectionManager.start();
    }

    /**
     * Stops watching the adapter and gives up the service records.
     */
    @Override
    public void stop() {
        connectionManager.stop();
        // Closing a listener that a server transport is accepting on makes that accept throw,
        // ending its wait.
        close(plainListener);
        close(secureListener);
    }

    /**
     * A null listener, one never opened, is skipped; close errors are logged and not thrown.
     */
    private static void close(BluetoothServerSocket listener) {
        try {
            if (listener != null) {
                listener.close();
            }
        } catch (IOException e) {
            Log.debug(TAG, "Closing a listener: " + e.getMessage());
        }
    }

    /**
     * Takes the connections that come in under one service record.
     */
    private static class BluetoothServerTransport extends TServerTransport {
        private final BluetoothServerSocket listener;

        BluetoothServerTransport(BluetoothServerSocket listener) {
            this.listener = listener;
        }

        @Override
        public void listen() {
        }

        @Override
        public TTransport accept() throws TTransportException {
            try {
                // Blocks until a peer connects or the listener is closed.
                BluetoothTransport connection = new BluetoothTransport(listener.accept());
                // An accepted socket is already connected, so open only wraps its streams.
                connection.open();
                return connection;
            } catch (IOException e) {
                throw new TTransportException(TTransportException.NOT_OPEN, "RFCOMM listener closed", e);
            }
        }

        @Override
        public void close() {
            // Closing either server transport closes the same socket that the factory's stop would
            // close.
            TBluetoothSocketFactory.close(listener);
        }
    }

    /**
     * An RFCOMM connection; one to another device connects on open.
     */
    private static class BluetoothTransport extends TIOStreamTransport {
        private final BluetoothSocket socket;

        BluetoothTransport(BluetoothSocket socket) throws TTransportException {
            super(new TConfiguration());
            this.socket = socket;
        }

        @Override
        public void open() throws TTransportException {
            try {
                // Client sockets from getTransport connect here; accepted sockets skip the
                // connect.
                if (!socket.isConnected()) {
                    socket.connect();
                }
                // Sets TIOStreamTransport's own stream fields, so every read and write passes
                // through 1024-byte buffers.
                inputStream_ = new BufferedInputStream(socket.getInputStream(), BUFFER_SIZE);
                outputStream_ = new BufferedOutputStream(socket.getOutputStream(), BUFFER_SIZE);
            } catch (IOException e) {
                // Closes the socket on failure so that a failed connect does not leave it held
                // open.
                close();
                throw new TTransportException(TTransportException.NOT_OPEN, "Cannot connect over RFCOMM", e);
            }
        }

        @Override
        public void close() {
            // super.close closes whatever streams were wrapped; the socket is then closed as well,
            // which also covers a transport that was never opened.
            super.close();
            try {
                socket.close();
            } catch (IOException e) {
                Log.debug(TAG, "Closing a connection: " + e.getMessage());
            }
        }
    }
}
