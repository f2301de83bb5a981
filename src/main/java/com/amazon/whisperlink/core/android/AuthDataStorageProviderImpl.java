/*
 * Stores DeviceAuthenticationRecord objects in a one-table SQLite database, keyed by an account
 * hint string, with each record kept as a Thrift compact-protocol blob. The database handle and
 * the started flag are static, so every instance shares one connection and one state; start must
 * run before any read or write, and stop closes the connection and clears both. addRecord fails on
 * an existing key, while replaceRecord overwrites it. If a write hits the 10 MB size cap, the
 * whole table is dropped and recreated. Reads return an empty map when the store is not started,
 * and they skip rows that cannot be decoded.
 */
package com.amazon.whisperlink.core.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;

import com.amazon.whisperlink.platform.AuthDataStorageProvider;
import com.amazon.whisperlink.platform.authentication.DeviceAuthenticationRecord;
import com.amazon.whisperlink.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TDeserializer;
import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TCompactProtocol;

/**
 * Implementation of the {@link AuthDataStorageProvider} that uses an SQLite database to persist data.
 * Provides many of the functions of a map, but with an SQL backing to persist.
 */
public class AuthDataStorageProviderImpl extends SQLiteOpenHelper implements AuthDataStorageProvider {
    private static final String TAG = "AuthDataStorageProviderImpl";
    
    /**
     * The DB name
     */
    private static final String AUTH_DATA_DB_NAME = "knownDeviceData.db";
    /**
     * The DB version
     */
    private static final int AUTH_DATA_DB_VERSION = 1;
    /**
     * The Table name
     */
    private static final String AUTH_DATA_TABLE_NAME = "deviceAuthRecords";
    /**
     * The primary key of the Table
     */
    private static final String COLUMN_NAME_UUID = "uuid";
    /**
     * The serialized auth data column
     */
    private static final String COLUMN_NAME_AUTH_DATA = "authdata";
    
    /**
     * Because uuid is the primary key, there is at most one row per account hint, and the insert
     * and replace conflict behavior depends on that.
     */
    private static final String CREATE_TABLE_COMMAND = "CREATE TABLE " + AUTH_DATA_TABLE_NAME
            + "( " + COLUMN_NAME_UUID + " TEXT PRIMARY KEY," + COLUMN_NAME_AUTH_DATA + " BLOB )";
    private static final String DROP_TABLE_COMMAND = "DROP TABLE IF EXISTS " + AUTH_DATA_TABLE_NAME;
    private static final String COUNT_ALL_COMMAND = "SELECT COUNT(*) FROM " + AUTH_DATA_TABLE_NAME;    
    private static final String GET_ALL_COMMAND   = "SELECT * FROM " + AUTH_DATA_TABLE_NAME;
    
    private static final int MAXIMUM_SIZE_IN_BYTES = 10*1024*1024; // 10MB
    
    /**
     * Built once when the class loads; a TException at that point fails class initialization with
     * ExceptionInInitializerError.
     */
    private static final TSerializer SERIALIZER;
    private static final TDeserializer DESERIALIZER;
    static {
        try {
            SERIALIZER = new TSerializer(new TCompactProtocol.Factory());
            DESERIALIZER = new TDeserializer(new TCompactProtocol.Factory());
        } catch (TException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
    
    /**
     * Static, so start on any instance replaces the connection that every instance uses.
     */
    private static SQLiteDatabase database;
    private static boolean started;
    
    public AuthDataStorageProviderImpl(Context context) {
        super(context, AUTH_DATA_DB_NAME, null, AUTH_DATA_DB_VERSION);
        // Every new instance resets the shared flag to false, even if another instance had already
        // started the database.
        started = false;
    }

    @Override
    public boolean addRecord(String accountHint,
                             DeviceAuthenticationRecord record) {
        boolean didSucceed = false;

        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_UUID, accountHint);

        try {
            // If serialization fails, the method returns false before the database is touched.
            values.put(COLUMN_NAME_AUTH_DATA, SERIALIZER.serialize(record));
        } catch (TException e) {
            Log.error(TAG, "Unable to serialize DeviceAuthenticationRecord");
            return false;
        }

        // Before start or after stop, database is null; the NullPointerException falls into the
        // generic catch and the method returns false.
        try {
            // Insert fails if a record with the same primary key already exists
            didSucceed = database.insertWithOnConflict(AUTH_DATA_TABLE_NAME, null,
                    values, SQLiteDatabase.CONFLICT_FAIL) != -1;
        } catch (SQLiteFullException e) {
            //Database size exceeded, will attempt to remove all data from database
            Log.error(TAG, "Device Authentication table grew too large! Purging table");
            // onUpgrade with equal versions drops and recreates the table, so every stored record
            // is lost. The new record is not written, and didSucceed stays false.
            onUpgrade(database, AUTH_DATA_DB_VERSION, AUTH_DATA_DB_VERSION);
        } catch (Exception e) {
            Log.error(TAG, "Exception adding record in table.", e);
            didSucceed = false;
        }
        return didSucceed;
    }

    @Override
    public boolean replaceRecord(String accountHint,
                             DeviceAuthenticationRecord record) {
        boolean didSucceed = false;

        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_UUID, accountHint);
        try {
            values.put(COLUMN_NAME_AUTH_DATA, SERIALIZER.serialize(record));
        } catch (TException e) {
            Log.error(TAG, "Unable to serialize DeviceAuthenticationRecord");
            return false;
        }
        try {
            // Will replace duplicates because of the primary key and the conflict algorithm
            didSucceed = database.replace(AUTH_DATA_TABLE_NAME, null, values) != -1;
        } catch (SQLiteFullException e) {
            //Database size exceeded, will attempt to remove all data from database
            Log.error(TAG, "Device Authentication table grew too large! Purging table");
            // As in addRecord, the purge deletes all records and the call returns false without
            // storing this record.
            onUpgrade(database, AUTH_DATA_DB_VERSION, AUTH_DATA_DB_VERSION);
        } catch (Exception e) {
            Log.error(TAG, "Exception replacing record in table.", e);
            didSucceed = false;
        }
        return didSucceed;
    }

    @Override
    public boolean removeRecord(String accountHint) {
        // delete returns a row count and never -1, so this is true even when no row matched, and
        // removing a key that is not there reports success.
        boolean didSucceed = true;
        try {
            didSucceed = database.delete(AUTH_DATA_TABLE_NAME, COLUMN_NAME_UUID + "=?", new String[] {accountHint}) != -1;
        } catch (Exception e) {
            Log.error(TAG, "Exception deleting record in table.", e);
            didSucceed = false;
        }
        return didSucceed;
    }

    @Override
    public synchronized boolean isStarted() {
        return started;
    }
    
    @Override
    public synchronized void start() {
        try {
            // Any open connection is closed first, the shared one too (another instance may have
            // opened it), so start() always leaves one fresh writable connection. If opening
            // fails, started keeps its previous value.
            if (database != null) {
                database.close();
                this.close();
            }
            // On first creation, getWritableDatabase calls onCreate, which builds the table.
            database = this.getWritableDatabase();
            // This cap is what lets add and replace fail with SQLiteFullException and trigger the
            // purge.
            database.setMaximumSize(MAXIMUM_SIZE_IN_BYTES);
            started = true;
        } catch (Exception e) {
            Log.error(TAG, "Error occured attempting to open databse", e);
        }
    }
    
    @Override
    public synchronized void stop() {
        try {
            // Closing the helper closes the connection that getWritableDatabase opened.
            this.close();
        } catch (Exception e) {
            Log.error(TAG, "Unable to close database!", e);
        }
        // With the handle cleared, later writes land in their catch blocks and return false, and
        // getAllEntries returns an empty map.
        database = null;
        started = false;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_COMMAND);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Writes also call this as a purge: it drops the table and onCreate recreates it empty,
        // with the same schema.
        db.execSQL(DROP_TABLE_COMMAND);
        onCreate(db);
    }

    @Override
    public Map<String, DeviceAuthenticationRecord> getAllEntries() {
        Map<String, DeviceAuthenticationRecord> entries;
        if (started) {
            Cursor countCursor = null;
            // Used as the map capacity if the count query fails or returns no row.
            int capacity = 16;
            // Make sure the map is the proper size to store records
            try {
                countCursor = database.rawQuery(COUNT_ALL_COMMAND, null);
                if (countCursor.moveToFirst()) {
                    // The map is sized to the row count, so for example 5 stored rows give a
                    // capacity of 5.
                    capacity = countCursor.getInt(0);
                }
            } catch (Exception e) {
                Log.error(TAG, "Error attempting to count rows in database.", e);
            } finally {
                if (countCursor != null) {
                    countCursor.close();
                }
            }
            // Create map sized to the row count
            entries = new HashMap<String, DeviceAuthenticationRecord>(capacity);
            Cursor cursor = null;
            try {
                cursor = database.rawQuery(GET_ALL_COMMAND, null);
                if (cursor.moveToFirst()) {
                    do {
                        DeviceAuthenticationRecord record = new DeviceAuthenticationRecord();
                        try {
                            // SELECT * returns columns in the CREATE TABLE order, so column 1 is
                            // the blob and column 0 is the uuid key.
                            DESERIALIZER.deserialize(record, cursor.getBlob(1));
                        } catch (TException e) {
                            Log.error(TAG, "Failed to deserialize record for " + cursor.getString(0));
                            // In a do-while, continue jumps to the moveToNext condition, so the
                            // bad row is skipped and the remaining rows are still read.
                            continue;
                        }
                        entries.put(cursor.getString(0), record);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                // An exception partway through returns the entries collected up to that point, not
                // an empty map.
                Log.error(TAG, "Error attempting to get all entries in table.", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            //Database was not started, return empty map
            Log.error(TAG, "Database not started! Unable to getAllEntries");
            entries = new HashMap<String, DeviceAuthenticationRecord>(0);
        }
        
        return entries;
    }
}
