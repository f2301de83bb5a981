/*
 * Keeps service lists in one SQLite table keyed by hash text. Each list is stored as a Thrift
 * compact-protocol blob of a DeviceServices that holds only the services. start opens the writable
 * database and stop closes it. Between those two calls, add, get, hasHash and countAndPurge work
 * on the open database; outside them they return -1, null or false, or do nothing. Every public
 * operation is synchronized on the instance, so the shared database field is read and replaced
 * under one lock. Storing a hash that is already present replaces its row.
 */
package com.amazon.whisperlink.port.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.amazon.whisperlink.platform.HashServicesProvider;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.util.Log;

import java.util.List;

import org.apache.thrift.TDeserializer;
import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TCompactProtocol;

/**
 * SQLite store of service lists by their snapshot hash, so that a device whose hash is known
 * need not be asked for its services again.
 */
public class GenericAndroidHashServicesProvider extends SQLiteOpenHelper implements HashServicesProvider {
    private static final String TAG = "GenericAndroidHashServicesProvider";
    private static final String DB_NAME = "hashServices.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "hashServices";
    private static final String COLUMN_HASH = "hash";
    private static final String COLUMN_SERVICES = "services";
    /**
     * Returned by addHashServices when nothing was stored; SQLite's insert also returns -1 on
     * failure, so callers see one value for both.
     */
    private static final long INVALID_ID = -1;

    /**
     * Null until start and again after stop; each operation checks it before touching SQLite.
     */
    private SQLiteDatabase database;

    public GenericAndroidHashServicesProvider(Context ctx) {
        super(ctx, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_HASH + " TEXT PRIMARY KEY, " + COLUMN_SERVICES + " BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops every stored list and recreates the table empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    @Override
    public synchronized void start() {
        // A repeated start keeps the handle already open.
        if (database == null) {
            database = getWritableDatabase();
        }
    }

    @Override
    public synchronized void stop() {
        // Closes the helper's database; clearing the field makes later operations return their
        // empty results until start runs again.
        close();
        database = null;
    }

    @Override
    public synchronized long addHashServices(String hash, List<Description> services) {
        if (database == null) {
            return INVALID_ID;
        }
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_HASH, hash);
            values.put(COLUMN_SERVICES, new TSerializer(new TCompactProtocol.Factory()).serialize(
                    new DeviceServices(null, services)));
            // CONFLICT_REPLACE keeps one row per hash: a primary-key clash deletes the old row and
            // inserts the new one, so the row id returned belongs to the new row.
            return database.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (TException e) {
            Log.error(TAG, "Cannot store services of hash " + hash, e);
            return INVALID_ID;
        }
    }

    @Override
    public synchronized List<Description> getServicesByHash(String hash) {
        if (database == null) {
            return null;
        }
        Cursor cursor = database.query(TABLE, new String[] { COLUMN_SERVICES }, COLUMN_HASH + "=?",
                new String[] { hash }, null, null, null);
        try {
            // Only the first row is read; the primary key allows at most one row per hash.
            if (cursor.moveToFirst()) {
                DeviceServices stored = new DeviceServices();
                new TDeserializer(new TCompactProtocol.Factory()).deserialize(stored, cursor.getBlob(0));
                return stored.getServices();
            }
        } catch (TException e) {
            // A blob that fails to parse is logged and treated as absent, so the method falls
            // through to null.
            Log.error(TAG, "Cannot read services of hash " + hash, e);
        } finally {
            cursor.close();
        }
        return null;
    }

    @Override
    public synchronized boolean hasHash(String hash) {
        return database != null
                && DatabaseUtils.queryNumEntries(database, TABLE, COLUMN_HASH + "=?", new String[] { hash }) > 0;
    }

    @Override
    public synchronized void countAndPurge(int maxEntries) {
        // The purge is all or nothing. With maxEntries 100, a table of 101 rows is emptied
        // completely, while a table of exactly 100 rows is left as it is.
        if (database != null && DatabaseUtils.queryNumEntries(database, TABLE) > maxEntries) {
            Log.info(TAG, "Hash store is over " + maxEntries + " entries, emptying it");
            database.delete(TABLE, null, null);
        }
    }
}
