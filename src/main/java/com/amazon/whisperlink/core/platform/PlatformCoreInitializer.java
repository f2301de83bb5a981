package com.amazon.whisperlink.core.platform;

import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.platform.PlatformInitializer;
import com.amazon.whisperlink.platform.WPPlatform;

import java.util.Map;

/**
 * A platform initializer that also supplies the system services and explorers to register, each
 * keyed by a string.
 */
public interface PlatformCoreInitializer<T extends WPPlatform<?>> extends PlatformInitializer<T> {
    /**
     * A map of system services that a particular implementation of the {@link WPPlatform} wants to register.
     *
     * @return A map of services
     */
    Map<String, DefaultSystemService> createServices();

    /**
     * A map of explorers that a particular implementation of the {@link WPPlatform} wants to register.
     *
     * @return A map of explorers
     */
    Map<String, Explorer> createExplorers();
}
