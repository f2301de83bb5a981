/*
 * Provides the Android side of a platform and leaves initialize to subclasses. init stores the
 * context and password provider, starts a handler thread and reads the local device from the
 * device information content provider, throwing if no device is available yet. start registers a
 * content observer on the provider's device URI that runs on that thread, so every change re-reads
 * the device; stop unregisters it. Each read builds a new Device and publishes it through a
 * volatile field, so getLocalDevice sees either the previous device or the new one, never a
 * half-filled one. Subclasses use deregisterReceiverSafely for their own receivers.
 */
package com.amazon.whisperlink.port.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.amazon.whisperlink.android.util.DeviceUtil;
import com.amazon.whisperlink.platform.PasswordProvider;
import com.amazon.whisperlink.platform.WPPlatform;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Dictionary;
import com.amazon.whisperlink.service.ExtendedInfo;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Android part of a platform: the app's context, a handler thread for the platform's
 * receivers, and the local device as the device information provider describes it.
 */
public abstract class GenericAndroidPlatform implements WPPlatform {
    private static final String TAG = "GenericAndroidPlatform";
    /**
     * The columns asked of the provider; a column the provider lacks reads as null through
     * column().
     */
    private static final String[] DEVICE_COLUMNS = { "uuid", "friendlyName", "type", "account", "cdsId",
            "manufacturer", "model", "classMajor", "classMinor", "capabilities" };

    protected Context ctx;
    protected Handler handler;
    private PasswordProvider passwordProvider;
    /**
     * Written by refreshes on the handler thread or on the caller of init and start, and read from
     * any thread.
     */
    private volatile Device localDevice;
    /**
     * Non-null only while registered; start and stop test it, so repeated calls do nothing.
     */
    private ContentObserver deviceInfoObserver;

    protected GenericAndroidPlatform(Log.LogHandler logHandler) {
        // Hands the log handler to Log before init or any refresh can log.
        Log.setLogHandler(logHandler);
    }

    protected void init(Context ctx, PasswordProvider passProvider) throws IllegalStateException {
        this.ctx = ctx;
        this.passwordProvider = passProvider;
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        // This looper runs the device information observer's callbacks off the thread that
        // registered it.
        handler = new Handler(thread.getLooper());
        // Runs synchronously on the caller's thread. When the provider is absent or has no uuid,
        // the refresh returns without setting localDevice, and the check below turns that into an
        // IllegalStateException.
        refreshLocalDeviceInfo();
        if (localDevice == null) {
            throw new IllegalStateException("No local device information");
        }
    }

    @Override
    public void start() {
        if (deviceInfoObserver == null) {
            deviceInfoObserver = new ContentObserver(handler) {
                @Override
                public void onChange(boolean selfChange) {
                    refreshLocalDeviceInfo();
                }
            };
            ctx.getContentResolver().registerContentObserver(WhisperLinkDeviceInfo.Device.DEVICE_URI, true,
                    deviceInfoObserver);
            // A change told before the observer was registered (the provider fills in the account
            // in the background) would otherwise be missed.
            refreshLocalDeviceInfo();
        }
    }

    @Override
    public void stop() {
        if (deviceInfoObserver != null) {
            ctx.getContentResolver().unregisterContentObserver(deviceInfoObserver);
            deviceInfoObserver = null;
        }
    }

    @Override
    public Device getLocalDevice() {
        return localDevice;
    }

    @Override
    public String getAppId() {
        return ctx.getPackageName();
    }

    @Override
    public PasswordProvider getPasswordProvider() {
        return passwordProvider;
    }

    /**
     * Reads the local device from the device information provider.
     */
    public void refreshLocalDeviceInfo() {
        Cursor cursor = ctx.getContentResolver().query(WhisperLinkDeviceInfo.Device.DEVICE_URI, DEVICE_COLUMNS,
                null, null, null);
        if (cursor == null) {
            Log.error(TAG, "No device information provider");
            return;
        }
        try {
            // An empty cursor or a row with an empty uuid leaves the previous localDevice in
            // place.
            if (!cursor.moveToFirst() || StringUtil.isEmpty(column(cursor, "uuid"))) {
                Log.error(TAG, "Device information has no uuid yet");
                return;
            }
            Device device = new Device();
            device.setUuid(column(cursor, "uuid"));
            device.setFriendlyName(column(cursor, "friendlyName"));
            String type = column(cursor, "type");
            // A missing or empty type becomes 0. Text such as " 3 " is trimmed to 3, while
            // non-numeric text throws NumberFormatException out of the refresh.
            device.setDeviceType(StringUtil.isEmpty(type) ? 0 : Integer.parseInt(type.trim()));
            String accountHint = DeviceUtil.getAccountHint(column(cursor, "account"));
            device.setAccountHint(accountHint);
            // The same hint, derived from the account column, fills both the account hint and the
            // family hint.
            device.setFamilyHint(accountHint);
            String cdsId = column(cursor, "cdsId");
            // cdsId is set only when present, so a missing value leaves the field unset rather
            // than empty.
            if (!StringUtil.isEmpty(cdsId)) {
                device.setCdsId(cdsId);
            }
            ExtendedInfo exInfo = new ExtendedInfo();
            exInfo.setManufacturer(column(cursor, "manufacturer"));
            exInfo.setModel(column(cursor, "model"));
            exInfo.setDeviceClassMajor(column(cursor, "classMajor"));
            exInfo.setDeviceClassMinor(column(cursor, "classMinor"));
            // The OS fields come from the running build, not from the provider: major is the
            // release string, and minor is the SDK level as text, so SDK 30 gives "30".
            exInfo.setOSMajor(Build.VERSION.RELEASE);
            exInfo.setOSMinor(String.valueOf(Build.VERSION.SDK_INT));
            String capabilities = column(cursor, "capabilities");
            if (!StringUtil.isEmpty(capabilities)) {
                exInfo.setCapabilities(toDictionary(capabilities));
            }
            device.setExInfo(exInfo);
            // Assigned only after every field is set, so readers of the volatile field never see a
            // partly built device.
            localDevice = device;
            Log.debug(TAG, "Local device: " + device.getUuid() + " (" + device.getFriendlyName() + ")");
        } finally {
            cursor.close();
        }
    }

    private static String column(Cursor cursor, String name) {
        int index = cursor.getColumnIndex(name);
        // getColumnIndex gives -1 for a column the cursor lacks, which is read here as null.
        return index < 0 ? null : cursor.getString(index);
    }

    /**
     * Copies each top-level JSON key with its value as a string, so {"a":1} gives a mapped to "1".
     * On a JSONException the entries read so far are kept: none if parsing failed at once.
     */
    private static Dictionary toDictionary(String json) {
        Map<String, String> entries = new HashMap<String, String>();
        try {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                entries.put(key, object.getString(key));
            }
        } catch (JSONException e) {
            Log.warning(TAG, "Malformed capabilities: " + json, e);
        }
        return new Dictionary((short) 1, entries);
    }

    /**
     * Tolerates a receiver that was never registered or was already unregistered, for which
     * Android throws IllegalArgumentException; a null context or receiver does nothing.
     */
    protected static void deregisterReceiverSafely(Context ctx, BroadcastReceiver receiver) {
        if (ctx != null && receiver != null) {
            try {
                ctx.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                Log.debug(TAG, "Receiver was not registered: " + receiver);
            }
        }
    }
}
