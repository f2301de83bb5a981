/*
 * Persists authentication records keyed by device uuid. Changes report success as a boolean, and
 * the store has its own start and stop lifecycle.
 */
package com.amazon.whisperlink.platform;

import com.amazon.whisperlink.platform.authentication.DeviceAuthenticationRecord;

import java.util.Map;

/**
 * Persistent store of the authentication records kept per device.
 */
public interface AuthDataStorageProvider {

    boolean addRecord(String uuid, DeviceAuthenticationRecord record);

    boolean replaceRecord(String uuid, DeviceAuthenticationRecord record);

    boolean removeRecord(String uuid);

    Map<String, DeviceAuthenticationRecord> getAllEntries();

    boolean isStarted();

    void start();

    void stop();
}
