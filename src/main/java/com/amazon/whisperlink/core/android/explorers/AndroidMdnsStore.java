package com.amazon.whisperlink.core.android.explorers;

import com.amazon.whisperlink.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * This class encapsulates data associated with android mdns service.
 */
public class AndroidMdnsStore {
    // Map of avahi service instance name to {@link AndroidMdnsRecord} to
    // correctly identify already discovered avahi services.
    private Map<String, AndroidMdnsRecord> mServiceDeviceMap = new HashMap<String, AndroidMdnsRecord>();
    private Map<String, UpdateTask> mServiceUpdateMap = new HashMap<String, UpdateTask>();

    public synchronized boolean containsService(String avahiServiceName) {
        return mServiceDeviceMap.containsKey(avahiServiceName);
    }

    public synchronized AndroidMdnsRecord getRecord(String avahiServiceName) {
        return mServiceDeviceMap.get(avahiServiceName);
    }

    /**
     * Return record found by a given service id and a device uuid.
     *
     * @param sid service id
     * @param uuid device uuid
     * @return matching record, or null otherwise
     */
    public synchronized AndroidMdnsRecord getRecordByUuid(String sid, String uuid) {
        if (StringUtil.isEmpty(uuid) || StringUtil.isEmpty(sid)) {
            return null;
        }
        for (AndroidMdnsRecord record : mServiceDeviceMap.values()) {
            if (uuid.equals(record.getUuid()) && sid.equals(record.getSid())) {
                return record;
            }
        }
        return null;
    }

    /**
     * Return device record that matches given device record.
     */
    public synchronized AndroidMdnsRecord getMatchingRecord(AndroidMdnsRecord record) {
        return (record == null) ? null : getRecordByUuid(record.getSid(), record.getUuid());
    }

    /**
     * Updates old record with new record.
     */
    public synchronized void updateMatchingRecord(AndroidMdnsRecord oldRecord, AndroidMdnsRecord newRecord) {
        mServiceDeviceMap.remove(oldRecord.getAvahiServiceName());
        mServiceDeviceMap.put(newRecord.getAvahiServiceName(), newRecord);
    }

    public synchronized void addRecord(AndroidMdnsRecord record) {
        mServiceDeviceMap.put(record.getAvahiServiceName(), record);
    }

    public synchronized AndroidMdnsRecord removeRecord(String recordName) {
        return mServiceDeviceMap.remove(recordName);
    }

    public synchronized void addUpdateTask(String avahiServiceName, UpdateTask updateTask) {
        if (updateTask != null && !StringUtil.isEmpty(avahiServiceName)) {
            mServiceUpdateMap.put(avahiServiceName, updateTask);
        }
    }

    public synchronized void removeUpdateTask(String avahiServiceName) {
        if (!StringUtil.isEmpty(avahiServiceName)) {
            mServiceUpdateMap.remove(avahiServiceName);
        }
    }

    public synchronized UpdateTask getUpdateTask(String avahiServiceName) {
        return mServiceUpdateMap.get(avahiServiceName);
    }

    public synchronized void clear() {
        mServiceDeviceMap.clear();
        mServiceUpdateMap.clear();
    }
}
