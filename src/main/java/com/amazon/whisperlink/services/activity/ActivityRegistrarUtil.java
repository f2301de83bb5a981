package com.amazon.whisperlink.services.activity;

import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Security;

/**
 * What the users of the activity registrar need to know of it: the system service with which
 * services register their activities and through which devices search and follow activities.
 */
public class ActivityRegistrarUtil {
    private static final short ACTIVITY_REGISTRAR_VERSION = 1;

    private final Description activityRegistrarDescription;

    private ActivityRegistrarUtil() {
        activityRegistrarDescription = new Description("amzn.act.reg", "ActivityRegistrar",
                AccessLevel.ALL.getValue(), Security.NO_ENCRYPTION.getValue(), 0, ACTIVITY_REGISTRAR_VERSION);
        activityRegistrarDescription.setMinSupportedVersion(ACTIVITY_REGISTRAR_VERSION);
    }

    public static ActivityRegistrarUtil getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public Description getActivityRegistrarServiceDescription() {
        return activityRegistrarDescription.deepCopy();
    }

    private static class SingletonHolder {
        private static final ActivityRegistrarUtil INSTANCE = new ActivityRegistrarUtil();
    }
}
