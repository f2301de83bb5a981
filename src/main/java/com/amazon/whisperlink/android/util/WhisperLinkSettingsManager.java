/*
 * Reads and writes four user settings as columns through the settings content provider: read
 * queries a single column and takes the first row, and write updates that column. Two flags are
 * parsed from text. The two device lists are stored as text: each device is serialized with
 * thrift's compact protocol, Base64-encoded without line breaks, and joined with commas. Changing
 * a list means reading it, changing it in memory and writing the whole list back, with no lock
 * held in between.
 */
package com.amazon.whisperlink.android.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.thrift.TDeserializer;
import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TCompactProtocol;

/**
 * Reads and changes the user's WhisperLink settings through the settings provider. Device lists
 * are stored as comma-separated Base64 thrift records.
 */
public class WhisperLinkSettingsManager {
    private static final String TAG = "WhisperLinkSettingsManager";
    public static final String AUTHORITY = "com.amazon.whisperlink.settings.provider";
    public static final Uri SETTINGS_URI = Uri.parse("content://" + AUTHORITY + "/settings");

    private static final String ACTIVITY_DISCOVERABLE = "activity_discoverable";
    private static final String AUTO_CONNECT_GUEST = "auto_connect_guest";
    private static final String NEW_GUEST_REQUESTS = "new_guest_requests";
    private static final String CONNECTED_GUESTS = "connected_guests";

    private final Context ctx;

    public WhisperLinkSettingsManager(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Whether other devices may see this device's activities; true unless turned off.
     */
    public boolean isActivityPublic() {
        String value = read(ACTIVITY_DISCOVERABLE);
        // A missing value or a failed read counts as public. Only text other than "true" (in any
        // letter case) turns it off.
        return value == null || Boolean.parseBoolean(value);
    }

    public boolean isAutoConnectGuest() {
        // Unlike isActivityPublic, a missing value here means false.
        return Boolean.parseBoolean(read(AUTO_CONNECT_GUEST));
    }

    public Collection<Device> getConnectedGuests() {
        return parseDevices(read(CONNECTED_GUESTS));
    }

    /**
     * Asks the user to let the device in as a guest.
     */
    public void addNewGuestRequest(Device device) {
        // Duplicates are found with Device.equals, so a device already listed causes no write.
        List<Device> requests = parseDevices(read(NEW_GUEST_REQUESTS));
        if (!requests.contains(device)) {
            requests.add(device);
            write(NEW_GUEST_REQUESTS, formatDevices(requests));
        }
    }

    /**
     * Lets the device in as a guest.
     */
    public void acceptNewGuestRequest(Device device) {
        List<Device> requests = parseDevices(read(NEW_GUEST_REQUESTS));
        // The device moves from the request list to the guest list; it is added as a guest even if
        // it was never requested, and each list is written only when it changed.
        if (requests.remove(device)) {
            write(NEW_GUEST_REQUESTS, formatDevices(requests));
        }
        List<Device> guests = parseDevices(read(CONNECTED_GUESTS));
        if (!guests.contains(device)) {
            guests.add(device);
            write(CONNECTED_GUESTS, formatDevices(guests));
        }
    }

    private String read(String column) {
        Cursor cursor = null;
        try {
            // Asks for only the one column. A null cursor, an empty result or a runtime failure of
            // the provider all give null, and the cursor is closed in every case.
            cursor = ctx.getContentResolver().query(SETTINGS_URI, new String[] { column }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            Log.error(TAG, "Cannot read setting " + column, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private void write(String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        // Failures of the update are not caught here and reach the caller.
        ctx.getContentResolver().update(SETTINGS_URI, values, null, null);
    }

    private static List<Device> parseDevices(String text) {
        List<Device> devices = new ArrayList<Device>();
        if (StringUtil.isEmpty(text)) {
            return devices;
        }
        // Standard Base64 has no comma, so splitting on commas separates the entries exactly; a
        // bad entry is logged and skipped so the others still load.
        for (String entry : text.split(",")) {
            try {
                Device device = new Device();
                new TDeserializer(new TCompactProtocol.Factory()).deserialize(device,
                        Base64.decode(entry, Base64.NO_WRAP));
                devices.add(device);
            } catch (TException | IllegalArgumentException e) {
                Log.warning(TAG, "Skipping a malformed device entry", e);
            }
        }
        return devices;
    }

    private static String formatDevices(List<Device> devices) {
        StringBuilder text = new StringBuilder();
        for (Device device : devices) {
            try {
                byte[] bytes = new TSerializer(new TCompactProtocol.Factory()).serialize(device);
                // No comma comes before the first entry, so two devices give the text A,B. A
                // device that cannot be serialized is left out, so it drops from the stored list
                // on this write.
                text.append(text.length() == 0 ? "" : ",").append(Base64.encodeToString(bytes, Base64.NO_WRAP));
            } catch (TException e) {
                Log.warning(TAG, "Skipping a device that cannot be stored", e);
            }
        }
        return text.toString();
    }
}
