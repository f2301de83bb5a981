/*
 * Callbacks for reporting found and updated devices, found services and lost services, plus a hash
 * check; four of the six return a String, and servicesFound also takes the previous hash.
 */
package com.amazon.whisperlink.core.android.explorers;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;

/**
 * Used for notifications  being found and the mapping of hashes/uuids
 */
public interface ServiceFoundListener {
    public boolean isHashKnown(String hash);

    public String deviceFound(Device d);

    public String deviceUpdated(Device d);

    public String servicesFound(Device d, String lastHash);

    public String serviceFound(Description desc, Device dev);

    public void serviceLost(String sid, String uuid);
}
