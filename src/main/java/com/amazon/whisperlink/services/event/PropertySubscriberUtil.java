package com.amazon.whisperlink.services.event;

import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Security;

/**
 * What WPEN subscribers need to know of the property subscription manager, the system service
 * with which they subscribe to the properties of a publisher.
 */
public class PropertySubscriberUtil {
    private static final short SUBSCRIPTION_MANAGER_VERSION = 1;

    private static final Description PROPERTY_SUBSCRIPTION_MANAGER_DESCRIPTION;

    static {
        PROPERTY_SUBSCRIPTION_MANAGER_DESCRIPTION = new Description("amzn.wpen.sub",
                "PropertySubscriptionManager", AccessLevel.ALL.getValue(), Security.NO_ENCRYPTION.getValue(), 0,
                SUBSCRIPTION_MANAGER_VERSION);
        PROPERTY_SUBSCRIPTION_MANAGER_DESCRIPTION.setMinSupportedVersion(SUBSCRIPTION_MANAGER_VERSION);
    }

    public static Description getPropertySubscriptionManagerDescription() {
        return PROPERTY_SUBSCRIPTION_MANAGER_DESCRIPTION.deepCopy();
    }
}
