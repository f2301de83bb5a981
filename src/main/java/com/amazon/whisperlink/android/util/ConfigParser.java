/*
 * Loads a raw resource as UTF-8 text, parses it as one JSON object, and converts it recursively
 * into plain Java values. Objects become insertion-ordered maps, arrays become lists, and JSON
 * null becomes null; other values stay as the JSON library returns them. readResource and toMap
 * are package-visible, and DeviceInfoParser reuses them.
 */
package com.amazon.whisperlink.android.util;

import android.content.Context;

import com.amazon.whisperlink.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a JSON resource into maps, lists, strings, numbers and booleans.
 */
public class ConfigParser {
    private static final String TAG = "ConfigParser";

    /**
     * The JSON object in the raw resource as a map; empty when it cannot be read.
     */
    public static Map<String, Object> loadConfig(Object platformObject, int resourceId) {
        // platformObject must be an Android Context; anything else fails with a
        // ClassCastException, which is not caught here.
        Context ctx = (Context) platformObject;
        try {
            return toMap(new JSONObject(readResource(ctx, resourceId)));
        } catch (IOException e) {
            Log.error(TAG, "Cannot read config resource " + resourceId, e);
        } catch (JSONException e) {
            Log.error(TAG, "Malformed config resource " + resourceId, e);
        }
        // Read and parse failures are logged and give an empty map, never null, so callers can
        // look keys up without a null check.
        return new LinkedHashMap<String, Object>();
    }

    static String readResource(Context ctx, int resourceId) throws IOException {
        InputStream in = ctx.getResources().openRawResource(resourceId);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies the stream in 4 KB chunks until read returns -1; the finally block closes the
            // stream even when reading fails.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    static Map<String, Object> toMap(JSONObject json) throws JSONException {
        // LinkedHashMap keeps the keys in the order json.keys() yields them.
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, toValue(json.get(key)));
        }
        return map;
    }

    /**
     * Recurses through nested objects and arrays. For example, {"a":[1,{"b":null}]} becomes a map
     * whose a holds a list of 1 and a map whose b maps to null.
     */
    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        // The JSON library represents null with the JSONObject.NULL sentinel, which is turned into
        // a real null here.
        return value == JSONObject.NULL ? null : value;
    }
}
