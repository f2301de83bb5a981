package com.amazon.whisperlink.core.eventnotifier;

import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.event.NotificationPolicy;
import com.amazon.whisperlink.service.event.NotificationPolicyType;
import com.amazon.whisperlink.util.StringUtil;

public class PropertySubscriber {

    private DeviceCallback deviceCallback;
    private NotificationPolicy notificationPolicy;
    private long lastUpdatedTimeInMillis;
    private String lastUpdatedPropertyValue;
    private String subscriptionId;

    /**
     * Constructor for creating subscriber for a property.
     * 
     * @param deviceCallback the subscriber's device and callback description
     * @param notificationPolicy the notification policy of the subscriber
     * @param subscriptionId the id used to subscribe for the property
     */
    public PropertySubscriber(DeviceCallback deviceCallback,
            NotificationPolicy notificationPolicy, String subscriptionId) {
        if (deviceCallback == null || StringUtil.isEmpty(subscriptionId)) {
            throw new IllegalArgumentException("Device callback [" + deviceCallback
                    + "] and Subscription ID [" + subscriptionId
                    + "] should not be null when creating a PropertySubscriber");
        }

        this.deviceCallback = deviceCallback;
        this.notificationPolicy = notificationPolicy;
        this.subscriptionId = subscriptionId;
    }

    /**
     * Returns whether a notification to subscriber is necessary based on the
     * notification policy it provided.
     * 
     * @param updatedPropertyValue the current value of the property
     * @param updatedTimeInMillis the time of the property update
     * @return true if notification needed, false otherwise
     */
    public boolean isNotificationNeeded(String updatedPropertyValue,
            long updatedTimeInMillis) {
        return notificationPolicy == null
                || notificationPolicy.policyType == null
                || NotificationPolicyType.IMMEDIATE
                        .equals(notificationPolicy.policyType)
                || NotificationPolicyType.RATE_BASED
                        .equals(notificationPolicy.policyType)
                && (lastUpdatedTimeInMillis == 0 || updatedTimeInMillis
                        - lastUpdatedTimeInMillis >= Long
                        .valueOf(notificationPolicy.policyValue))
                || NotificationPolicyType.VALUE_BASED
                        .equals(notificationPolicy.policyType)
                && (lastUpdatedPropertyValue == null || Math
                        .abs(Double.valueOf(updatedPropertyValue)
                                - Double.valueOf(lastUpdatedPropertyValue)) >= Double
                        .valueOf(notificationPolicy.policyValue));
    }

    /**
     * This is used to re-confirm notification just before sending. This is used
     * for value based policies to check whether the latest value of the
     * property still needs to be sent for notification.
     * 
     * @param updatedPropertyValue the current value of the property
     * @return true if the notification should still be sent, false otherwise
     */
    public boolean confirmNotification(String updatedPropertyValue) {
        return notificationPolicy == null
                || notificationPolicy.policyType == null
                || NotificationPolicyType.IMMEDIATE
                        .equals(notificationPolicy.policyType)
                || NotificationPolicyType.RATE_BASED
                        .equals(notificationPolicy.policyType)
                || NotificationPolicyType.VALUE_BASED
                        .equals(notificationPolicy.policyType)
                && (lastUpdatedPropertyValue == null || Math
                        .abs(Double.valueOf(updatedPropertyValue)
                                - Double.valueOf(lastUpdatedPropertyValue)) >= Double
                        .valueOf(notificationPolicy.policyValue));
    }

    /**
     * Used to update the data used during notification policy evaluation, like
     * property value or time.
     * 
     * @param notificationTimeInMillis the time the notification was sent
     * @param lastUpdatedPropertyValue the property value that was sent
     */
    public void updateMetadata(long notificationTimeInMillis,
            String lastUpdatedPropertyValue) {
        if (notificationPolicy == null || notificationPolicy.policyType == null
                || NotificationPolicyType.IMMEDIATE.equals(notificationPolicy.policyType)) {
            // no metadata is used for immediate notification type
            return;
        }

        if (NotificationPolicyType.RATE_BASED.equals(notificationPolicy.policyType)) {
            // remember last time when the notification was dispatched
            lastUpdatedTimeInMillis = notificationTimeInMillis;
        } else if (NotificationPolicyType.VALUE_BASED.equals(notificationPolicy.policyType)) {
            this.lastUpdatedPropertyValue = lastUpdatedPropertyValue;
        }
    }

    public DeviceCallback getDeviceCallback() {
        return deviceCallback;
    }

    public NotificationPolicy getNotificationPolicy() {
        return notificationPolicy;
    }

    public long getLastUpdatedTimeInMillis() {
        return lastUpdatedTimeInMillis;
    }

    public void setLastUpdatedTimeInMillis(long lastUpdatedTimeInMillis) {
        this.lastUpdatedTimeInMillis = lastUpdatedTimeInMillis;
    }

    public String getLastUpdatedPropertyValue() {
        return lastUpdatedPropertyValue;

    }

    public void setLastUpdatedPropertyValue(String lastUpdatedPropertyValue) {
        this.lastUpdatedPropertyValue = lastUpdatedPropertyValue;

    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public String getDeviceUUID() {
        return deviceCallback.getDevice() != null ? deviceCallback.getDevice().getUuid() : null;
    }

    public String getCallbackServiceID() {
        return deviceCallback.getCallbackService() != null ? deviceCallback.getCallbackService()
                .getSid() : null;
    }
}
