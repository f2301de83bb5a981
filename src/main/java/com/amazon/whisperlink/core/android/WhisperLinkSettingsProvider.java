/*
 * Exposes a fixed set of named settings through a content provider backed by a private
 * SharedPreferences file, which onCreate opens and which must exist before query or update runs.
 * update writes each recognised key found in the supplied values, passes the
 * "activity_discoverable" change on to PlatformCoreManager, and then notifies observers of the
 * URI. query ignores everything but the projection and returns a one-row cursor whose columns are
 * the requested names, or the default list. The cursor reads the preferences on every getString
 * call, so it shows the values stored at read time rather than a copy taken at query time.
 */
package com.amazon.whisperlink.core.android;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.util.Log;

import java.util.ArrayList;
import java.util.List;

public class WhisperLinkSettingsProvider extends ContentProvider {

    private static final String TAG = "WhisperLinkSettingsProvider";
    
    /**
     * Column order used when query gets a null projection, so column i of the cursor is the i-th
     * name here. The same key strings are written by update and read by getString.
     */
    private static String[] DEFAULT_PROJECTIONS = {
        "activity_discoverable",
        "auto_connect_guest",
        "new_guest_requests",
        "revoke_guest_requests",
        "ignored_guest_requests",
        "connected_guests",
        "wifi_credential_requests",
        "grant_wifi_credential_requests",
        "initiate_wifi_credential_requests" };
    
    /**
     * Assigned in onCreate and shared by update and by SettingsCursor, which reaches it through
     * its enclosing provider instance.
     */
    private SharedPreferences sharedPrefs;
    
    public boolean onCreate() {
        // MODE_PRIVATE limits the file to this app, so other apps can reach these settings only
        // through this provider.
        sharedPrefs = getContext().getSharedPreferences("wpsettings", Context.MODE_PRIVATE);
        
        return true;
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    public String getType(Uri uri) {
        return null;
    }

    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        // URI, selection, arguments and sort order are not consulted, so every query returns the
        // same single row, shaped only by the projection.
        return new SettingsCursor(projection);
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Each recognised key is handled independently: keys that are absent leave their stored
        // value as it is, and unrecognised keys are ignored.
        if (values.containsKey("activity_discoverable")) {
            boolean value = values.getAsBoolean("activity_discoverable");
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a query right after this sees the new value.
            sharedPrefs.edit().putBoolean("activity_discoverable", value).apply();

            PlatformCoreManager coreMgr = PlatformCoreManager.getPlatform();
            if (coreMgr != null) {
                // The platform receives the inverse of the stored flag: storing true for
                // discoverable calls this with false, and storing false calls it with true.
                coreMgr.updateGlobalActivityAccessLevel(!value);
            } else {
            	// The preference has already been saved above, so only the platform notification
            	// is lost; it is not retried later.
            	Log.error(TAG, "PlatformCoreManager not initialized yet. Skipping value update :" + value);
            }

        }
        if (values.containsKey("auto_connect_guest"))
        {
            boolean value = values.getAsBoolean("auto_connect_guest");
            sharedPrefs.edit().putBoolean("auto_connect_guest", value).apply();
        }
        if (values.containsKey("new_guest_requests"))
        {
            String value = values.getAsString("new_guest_requests");
            sharedPrefs.edit().putString("new_guest_requests", value).apply();
        }
        if (values.containsKey("connected_guests"))
        {
            String value = values.getAsString("connected_guests");
            sharedPrefs.edit().putString("connected_guests", value).apply();
        }
        if (values.containsKey("revoke_guest_requests"))
        {
            String value = values.getAsString("revoke_guest_requests");
            sharedPrefs.edit().putString("revoke_guest_requests", value).apply();
        }            
        if (values.containsKey("ignored_guest_requests"))
        {
            String value = values.getAsString("ignored_guest_requests");
            sharedPrefs.edit().putString("ignored_guest_requests", value).apply();
        }
        if (values.containsKey("wifi_credential_requests"))
        {
            String value = values.getAsString("wifi_credential_requests");
            sharedPrefs.edit().putString("wifi_credential_requests", value).apply();
        }
        if (values.containsKey("grant_wifi_credential_requests"))
        {
            String value = values.getAsString("grant_wifi_credential_requests");
            sharedPrefs.edit().putString("grant_wifi_credential_requests", value).apply();
        }
        if (values.containsKey("initiate_wifi_credential_requests"))
        {
            String value = values.getAsString("initiate_wifi_credential_requests");
            sharedPrefs.edit().putString("initiate_wifi_credential_requests", value).apply();
        }
        // Fires after all writes, so observers that re-query see every new value; it is sent even
        // when no recognised key was present.
        getContext().getContentResolver().notifyChange(uri, null);
        // Reports one row changed whatever the number of keys that matched, including none.
        return 1;
    }
    
    /**
     * A read-only, single-row cursor whose columns are the names in projections; every value is
     * produced as a string from the shared preferences.
     */
    private class SettingsCursor extends AbstractCursor {

        List<String> projections;
        
        public SettingsCursor(String[] projection) {
            if (projection == null) {
                projection = DEFAULT_PROJECTIONS;
            }
            // Copied into a list so getColumnIndex can use indexOf; if a name appears twice,
            // lookups by name return the first index.
            projections = new ArrayList<String>();
            for (String val : projection) {
                projections.add(val);
            }
        }
        
        public int getCount() {
            return 1;
        }

        public String[] getColumnNames() {
            String[] out = new String[projections.size()];
            projections.toArray(out);
            return out;
        }

        public String getString(int column) {
            String ret = null;
            // An index outside the projection makes List.get throw IndexOutOfBoundsException.
            String columnName = projections.get(column);

            if (columnName.equals("activity_discoverable")) {
                // Defaults to true when never stored, while auto_connect_guest defaults to false
                // and the string settings default to null.
                boolean val = sharedPrefs.getBoolean("activity_discoverable", true);
                ret = Boolean.toString(val);
            }
            else if (columnName.equals("auto_connect_guest"))
            {
                boolean val = sharedPrefs.getBoolean("auto_connect_guest", false);
                ret = Boolean.toString(val);                
            }
            else if (columnName.equals("new_guest_requests"))
            {
                ret = sharedPrefs.getString("new_guest_requests", null);
            }
            else if (columnName.equals("connected_guests"))
            {
                ret = sharedPrefs.getString("connected_guests", null);
            }
            else if (columnName.equals("revoke_guest_requests"))
            {
                ret = sharedPrefs.getString("revoke_guest_requests", null);
            }
            else if (columnName.equals("ignored_guest_requests"))
            {
                ret = sharedPrefs.getString("ignored_guest_requests", null);
            }            
            else if (columnName.equals("wifi_credential_requests"))
            {
                ret = sharedPrefs.getString("wifi_credential_requests", null);
            }
            else if (columnName.equals("grant_wifi_credential_requests"))
            {
                ret = sharedPrefs.getString("grant_wifi_credential_requests", null);
            }
            else if (columnName.equals("initiate_wifi_credential_requests"))
            {
                ret = sharedPrefs.getString("initiate_wifi_credential_requests", null);
            }
            
            // A name outside the known set, such as a caller-supplied column, yields null, which
            // isNull then reports as null.
            return ret;
        }

        public double getDouble(int column) {
            // The numeric getters return -1 for every column, so a boolean setting read through
            // getInt gives -1 rather than 0 or 1; callers must use getString.
            return -1d;
        }

        public float getFloat(int column) {
            return -1f;
        }

        public int getInt(int column) {
            return -1;
        }

        public long getLong(int column) {
            return -1;
        }

        public short getShort(int column) {
            return -1;
        }

        public boolean isNull(int column) {
            // Re-reads the preference on each call, so the answer follows the current stored
            // value.
            return getString(column) == null;
        }
        
        public int getType(int column) {
            // Any column in range reports the string type, even when its stored value is absent
            // and isNull returns true.
            if (column < 0 || column >= projections.size()) {
                return Cursor.FIELD_TYPE_NULL;
            }
            return Cursor.FIELD_TYPE_STRING;
        }
        @Override
        public void close() {
        }

        @Override
        public int getColumnIndex(String column) {
            // Gives -1 for an unknown name; getColumnIndexOrThrow below turns that case into an
            // exception.
            return projections.indexOf(column);
        }

        @Override
        public int getColumnIndexOrThrow(String column)
                throws IllegalArgumentException {
            int ret = getColumnIndex(column);
            
            if (ret == -1) {
                throw new IllegalArgumentException("Column: '" + column + "' not found");
            }
            
            return ret;
        }

        @Override
        public String getColumnName(int column) {
            return projections.get(column);
        }

        @Override
        public void deactivate() {

        }

        @Override
        public byte[] getBlob(int column) {
            return null;
        }

        @Override
        public boolean isClosed() {
            // Reports the cursor as open even after close, since close releases nothing.
            return false;
        }

        @Override
        public boolean requery() {
            // Nothing is cached, so a requery has no work to do and simply reports success.
            return true;
        }

        /**
         * Observers are not kept, so this cursor never calls them back.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public void setNotificationUri(ContentResolver cr, Uri uri) {

        }

        @Override
        public boolean getWantsAllOnMoveCalls() {
            return false;
        }

        @Override
        public Bundle getExtras() {
            return null;
        }

        @Override
        public Bundle respond(Bundle extras) {
            return null;
        }
        
    }

}
