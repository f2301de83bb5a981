package com.amazon.whisperlink.android.util;

import android.content.Context;

import com.amazon.whisperlink.util.Log;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the device descriptions resource: a JSON object with one entry per product and a
 * "default" entry, each holding "base" and "capabilities" objects of strings.
 */
public class DeviceInfoParser {
    private static final String TAG = "DeviceInfoParser";
    private static final String DEFAULT_ENTRY = "default";

    /**
     * The entry for the product, or the default entry; null when neither can be read.
     */
    public static Map<String, Object> loadDeviceInfo(Context ctx, int resourceId, String product) {
        try {
            JSONObject all = new JSONObject(ConfigParser.readResource(ctx, resourceId));
            JSONObject entry = all.optJSONObject(product);
            if (entry == null) {
                entry = all.optJSONObject(DEFAULT_ENTRY);
            }
            return entry == null ? null : ConfigParser.toMap(entry);
        } catch (IOException e) {
            Log.error(TAG, "Cannot read device info resource " + resourceId, e);
        } catch (JSONException e) {
            Log.error(TAG, "Malformed device info resource " + resourceId, e);
        }
        return null;
    }
}
