package com.amazon.whisperlink.services.event;

import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Security;

/**
 * What WPEN publishers need to know of the property broker, the system service with which they
 * register their properties and report changes of them.
 */
public class WPENPublisherUtil {
    private static final short PROPERTY_BROKER_VERSION = 1;

    private static final Description PROPERTY_BROKER_DESCRIPTION;

    static {
        PROPERTY_BROKER_DESCRIPTION = new Description("amzn.wpen.pub", "PropertyBroker",
                AccessLevel.ALL.getValue(), Security.NO_ENCRYPTION.getValue(), 0, PROPERTY_BROKER_VERSION);
        PROPERTY_BROKER_DESCRIPTION.setMinSupportedVersion(PROPERTY_BROKER_VERSION);
    }

    public static Description getPropertyBrokerServiceDescription() {
        return PROPERTY_BROKER_DESCRIPTION.deepCopy();
    }
}
