package com.amazon.whisperlink.core.android.explorers;

import org.fourthline.cling.android.AndroidUpnpService;

/**
 * The binder of the DIAL host service: its UPnP stack, and how that stack reacts to SSDP traffic.
 */
public interface AmazonUpnpService extends AndroidUpnpService {

    /**
     * Active: every SSDP message is handled. Passive: only byebyes, advertisements of the
     * exclusive types and searches for an allowed target are.
     */
    enum ReactionMode {
        Active, Passive
    }

    ReactionMode getReactionMode();

    void setReactionMode(ReactionMode mode);

    /**
     * Allows searches for the target in passive mode; the target is compared with the value that
     * a search's ST (or NT) header reads into, such as a ServiceType.
     */
    void addAllowedTarget(Object target);

    void removeAllowedTarget(Object target);

    void clearAllowedTargets();
}
