package com.amazon.whisperlink.internal.feature;

import com.amazon.whisperlink.platform.PlatformFeature;

/**
 * Extension of platform feature for Access Level.
 */
public interface AmazonAccessLevel extends PlatformFeature {
    /**
     * The package name is the only input the check is given.
     */
    boolean isAmazonApplication(String packageName);
}
