// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: who a device
// is, and how long an advertisement of it holds.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.UDN;

public class DeviceIdentity {

    public static final int DEFAULT_MAX_AGE_SECONDS = 1800;

    private final UDN udn;
    private final int maxAgeSeconds;

    public DeviceIdentity(UDN udn) {
        this(udn, DEFAULT_MAX_AGE_SECONDS);
    }

    public DeviceIdentity(UDN udn, int maxAgeSeconds) {
        this.udn = udn;
        this.maxAgeSeconds = maxAgeSeconds;
    }

    public UDN getUdn() {
        return udn;
    }

    public int getMaxAgeSeconds() {
        return maxAgeSeconds;
    }
}
