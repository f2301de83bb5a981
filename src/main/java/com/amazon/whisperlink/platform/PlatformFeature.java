package com.amazon.whisperlink.platform;

/**
 * A capability that a platform may offer; looked up with {@link PlatformManager#getFeature}.
 */
public interface PlatformFeature {
}
