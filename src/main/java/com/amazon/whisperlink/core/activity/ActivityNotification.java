package com.amazon.whisperlink.core.activity;

import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.util.WhisperLinkUtil;

/**
 * A change in the {@link ActivityStore}, handed to its observers.
 * <p/>
 * The payload depends on the type: the activity (a {@code WPActivity}) for ACTIVITY_ADDED and
 * DEVICES_INVOLVED_MODIFIED, its key (a {@code BasicActivityKey}) for ACTIVITY_REMOVED, and an
 * {@link ActivityStore.ActivityHolder} holding the activity with its new access level and the
 * device that set it for ACCESS_LEVEL_CHANGED. The source device is the device of the activity.
 */
public class ActivityNotification {

    public enum NotificationType {
        ACTIVITY_ADDED,
        ACTIVITY_REMOVED,
        ACCESS_LEVEL_CHANGED,
        DEVICES_INVOLVED_MODIFIED
    }

    private final NotificationType type;
    private final Object payload;
    private final Device sourceDevice;

    public ActivityNotification(NotificationType type, Object payload, Device sourceDevice) {
        if (type == null || payload == null) {
            throw new IllegalArgumentException("Notification type and payload cannot be null");
        }
        this.type = type;
        this.payload = payload;
        this.sourceDevice = sourceDevice;
    }

    public NotificationType getType() {
        return type;
    }

    public Object getPayload() {
        return payload;
    }

    public Device getSourceDevice() {
        return sourceDevice;
    }

    @Override
    public String toString() {
        return "ActivityNotification [" + type + " from " + WhisperLinkUtil.printDeviceUuid(sourceDevice) + ": "
                + payload + "]";
    }
}
