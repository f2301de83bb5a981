/*
 * Maps a service name of the form sid:uuid:hash:sequence to its four parts and back. getInstance
 * splits and checks such a name, and compileAvahiServiceName joins the four values into one. The
 * record also carries a completed flag and the full service name. Every getter and setter is
 * synchronized on the instance, so threads sharing a record see each other's updates.
 */
package com.amazon.whisperlink.core.android.explorers;

import com.amazon.whisperlink.core.android.explorers.util.AndroidMdnsUtil;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;

/**
 * Class representing mapping information required to find a DMR
 * device corresponding to given android avahi service instance.
 */
public class AndroidMdnsRecord {
    private static final String TAG = "AndroidMdnsRecord";

    // Delimiter to be used in the string version of this mapping.
    public static final String DELIMITER = ":";

    /**
     * These are positions in the array produced by splitting on DELIMITER; FIELDS_COUNT means a
     * name must split into exactly four parts.
     */
    private static final int SID_INDEX = 0;
    private static final int UUID_INDEX = 1;
    private static final int HASH_INDEX = 2;
    private static final int SEQUENCE_INDEX = 3;
    private static final int FIELDS_COUNT = 4;

    /**
     * Only setCompleted changes this flag; it starts false, and toString reports it.
     */
    private boolean completed;
    private String sid;
    private String uuid;
    private String hash;
    private int sequence;
    /**
     * Holds the full parsed name, which AndroidMdnsStore uses as the map key for this record.
     */
    private String avahiServiceName;

    public synchronized String getUuid() {
        return uuid;
    }

    public synchronized void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public synchronized boolean isCompleted() {
        return completed;
    }

    public synchronized void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public synchronized String getSid() {
        return sid;
    }

    public synchronized void setSid(String sid) {
        this.sid = sid;
    }

    public synchronized String getHash() {
        return hash;
    }

    public synchronized void setHash(String hash) {
        this.hash = hash;
    }

    public synchronized int getSequence() {
        return sequence;
    }

    public synchronized void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public synchronized String getAvahiServiceName() {
        return avahiServiceName;
    }

    public synchronized void setAvahiServiceName(String avahiServiceName) {
        this.avahiServiceName = avahiServiceName;
    }

    /**
     * True only for 0. A record built from a sid alone starts at -1, so it does not count as
     * having the default sequence.
     */
    public synchronized boolean hasDefaultSequence() {
        return sequence == 0;
    }

    private AndroidMdnsRecord(String sid, String uuid, String hash, int sequence, String name) {
        this.sid = sid;
        this.uuid = uuid;
        this.hash = hash;
        this.sequence = sequence;
        this.avahiServiceName = name;

    }

    /**
     * Builds a record with only the service id set: uuid, hash and name stay null and sequence is
     * -1.
     */
    public AndroidMdnsRecord(String sid) {
        this(sid, null, null, -1, null);
    }

    /**
     * Instantiates {@link AndroidMdnsRecord} using the given avahi
     * compliant service name.
     *
     * @param avahiCompliantServiceName
     *            an avahi compliant service name
     * @return AndroidMdnsRecord if the parameter is valid; null otherwise
     */
    public static AndroidMdnsRecord getInstance(String avahiCompliantServiceName) {
        // A null or empty name throws instead of returning null.
        if (StringUtil.isEmpty(avahiCompliantServiceName)) {
            throw new IllegalArgumentException("Invalid avahi service name=" + avahiCompliantServiceName);
        }

        AndroidMdnsRecord info = null;
        // Fields are sid, uuid, hash and sequence number separated by DELIMITER.
        String[] fields = avahiCompliantServiceName.split(DELIMITER);
        // split drops trailing empty strings, so "s:u:h:" gives three fields and returns null. A
        // uuid that itself contains a colon gives five fields and also returns null.
        if (fields != null && fields.length == FIELDS_COUNT) {
            String sequenceStr = fields[SEQUENCE_INDEX];
            // If parsing fails the sequence stays -1, and hasValidSequence then decides whether
            // that value is accepted.
            int sequence = -1;
            try {
                sequence = Integer.parseInt(sequenceStr);
            } catch (NumberFormatException e) {
                Log.error(TAG, "Fail to parse version str=" + sequenceStr);
            }
            String sid = fields[SID_INDEX];
            String uuid = fields[UUID_INDEX];
            String hash = fields[HASH_INDEX];

            if (!StringUtil.isEmpty(sid) && !StringUtil.isEmpty(uuid) && !StringUtil.isEmpty(hash)
                && AndroidMdnsUtil.hasValidSequence(sequence)) {
                // The input name is kept unchanged as avahiServiceName, so it matches the key a
                // caller looked up.
                info = new AndroidMdnsRecord(sid, uuid, hash, sequence, avahiCompliantServiceName);
            }
        }
        return info;
    }

    @Override
    public synchronized String toString() {
        return "avahi service name=" + avahiServiceName + " sid=" + sid + " uuid=" + uuid + " hash=" + hash + " sequence=" + sequence
                + " completed=" + completed;
    }

    /**
     * @return an avahi compliant service name or null if provided parameters are not valid
     */
    public static String compileAvahiServiceName(String sid, String uuid, String hash, int sequence) {
        // Return null if any parameters is not valid.
        if (StringUtil.isEmpty(sid) || StringUtil.isEmpty(hash) || StringUtil.isEmpty(uuid) || !AndroidMdnsUtil.hasValidSequence(sequence)) {
            // Logs all four inputs so the invalid one can be seen, then returns null.
            Log.debug(TAG, "Fail to compile avahi service name using:" + sid + "," + uuid + "," + hash + "," + sequence);
            return null;
        } else {
            // Example: sid "s", uuid "u", hash "h" and sequence 7 give "s:u:h:7", which
            // getInstance splits back into the same four fields.
            StringBuffer buffer = new StringBuffer();
            buffer.append(sid);
            buffer.append(DELIMITER);
            buffer.append(uuid);
            buffer.append(DELIMITER);
            buffer.append(hash);
            buffer.append(DELIMITER);
            buffer.append(sequence);
            return buffer.toString();
        }
    }
}
