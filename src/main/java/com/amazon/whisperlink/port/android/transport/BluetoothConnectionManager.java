/*
 * Turns Bluetooth broadcasts into listener calls. start registers one receiver for adapter state,
 * discovery start and finish, scan mode, device found and ACL connect and disconnect; stop
 * unregisters it, and repeated calls to either do nothing. Each broadcast is delivered to every
 * registered listener in turn. Listeners are kept in a copy-on-write list, so adding or removing
 * one during delivery does not disturb the loop already running. The remaining methods query the
 * adapter directly rather than relying on events seen so far.
 */
package com.amazon.whisperlink.port.android.transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.amazon.whisperlink.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the Bluetooth adapter's state, discovery and discoverability broadcasts and tells its
 * listeners.
 */
public class BluetoothConnectionManager {
    private static final String TAG = "BluetoothConnectionManager";
    /**
     * setDiscoverable asks for 300 seconds, that is five minutes, of discoverability.
     */
    private static final int DISCOVERABLE_SECONDS = 300;

    /**
     * Told of the adapter's events, on the main thread.
     */
    public interface BTListener {
        void setEnabled(boolean enabled);

        void connected(boolean connected, BluetoothDevice device);

        void deviceFound(BluetoothDevice device);

        void discoveryStarted();

        void discoveryStopped();

        void discoverableFinished();
    }

    private final Context context;
    private final BluetoothAdapter adapter;
    private final List<BTListener> listeners = new CopyOnWriteArrayList<BTListener>();
    /**
     * Null while not watching; start and stop test it, so repeated calls do nothing.
     */
    private BroadcastReceiver receiver;

    public BluetoothConnectionManager(Context context, BluetoothAdapter adapter) {
        this.context = context;
        this.adapter = adapter;
    }

    /**
     * Starts watching the adapter's broadcasts.
     */
    synchronized void start() {
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                handle(intent);
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Registered without a handler, so Android runs onReceive, and with it every listener
        // call, on the main thread.
        context.registerReceiver(receiver, filter);
    }

    synchronized void stop() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private void handle(Intent intent) {
        String action = intent.getAction();
        // Read for every action; it is null for adapter broadcasts that carry no device.
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        Log.debug(TAG, "Bluetooth event " + action);
        for (BTListener listener : listeners) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Only the settled STATE_ON and STATE_OFF reach listeners; the turning-on and
                // turning-off states, and a missing extra read as ERROR, are dropped.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                    listener.setEnabled(state == BluetoothAdapter.STATE_ON);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                listener.discoveryStarted();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                listener.discoveryStopped();
            } else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
                int previous = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_SCAN_MODE, BluetoothAdapter.ERROR);
                int mode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.ERROR);
                // Fires only when the mode leaves connectable-discoverable, for example moving
                // from it to connectable alone; entering that mode, or moving between other modes,
                // is not reported.
                if (previous == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE
                        && mode != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                    listener.discoverableFinished();
                }
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                listener.deviceFound(device);
            } else {
                // The filter leaves only the two ACL actions to reach here: connected is true for
                // ACL_CONNECTED and false for ACL_DISCONNECTED.
                listener.connected(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action), device);
            }
        }
    }

    public void registerListener(BTListener listener) {
        // A listener already present by equals is not added again, so it is not told each event
        // twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void deregisterListener(BTListener listener) {
        listeners.remove(listener);
    }

    public boolean isDiscoverable() {
        // True only in connectable-discoverable mode; connectable alone counts as not
        // discoverable.
        return adapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE;
    }

    /**
     * Asks the user, as Android has apps do, to make the device discoverable for a while.
     */
    public void setDiscoverable() {
        Intent request = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        request.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, DISCOVERABLE_SECONDS);
        // The context may not be an activity, and starting an activity from a non-activity context
        // without this flag throws.
        request.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(request);
    }

    public boolean isSearching() {
        return adapter.isDiscovering();
    }

    public boolean isEnabled() {
        return adapter.isEnabled();
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return adapter;
    }
}
