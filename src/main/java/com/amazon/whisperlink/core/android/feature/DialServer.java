/*
 * Platform feature that reports DIAL service support and the action and category used for DIAL
 * history intents.
 */
package com.amazon.whisperlink.core.android.feature;

import com.amazon.whisperlink.platform.PlatformFeature;

public interface DialServer extends PlatformFeature {
    public boolean supportsDialServices();
    public String getDialServerDetailsAction();
    public String getDialServerDetailsCategory();
}
