/*
 * Holds one property value together with its subscribers, indexed first by device UUID and then by
 * callback service id, so each device/callback pair has at most one subscriber. A notification
 * passes through three steps: getNotifiableSubscribers picks unexpired subscribers whose policy
 * accepts the new value, confirmNotification rechecks one of them just before sending, and
 * updatePropertyMetadata records the time or value that was sent. Expiry is decided by a
 * SubsExpirationTracker supplied by the caller and keyed by subscription id. The property and
 * subscriber maps are only touched inside methods synchronized on this instance.
 */
package com.amazon.whisperlink.core.eventnotifier;

import com.amazon.whisperlink.annotation.Concurrency;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.event.Property;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PropertySubscriptions {
    private static final String TAG = "PropertySubscriptions";
    @Concurrency.GuardedBy("this")
    private final Property property;
    @Concurrency.GuardedBy("this")
    private final Map<String, Map<String, PropertySubscriber>> subscribers;
    /**
     * Unlike the other fields, this flag is not guarded by the lock, and its accessors are not
     * synchronized.
     */
    private boolean extended;
    /**
     * Construct a property and its subscriptions
     * 
     * @param property
     *            The Property to notify
     * @param extended
     *            whether the property is extended
     */
    public PropertySubscriptions(Property property, boolean extended) {
        if (property == null) {
            throw new IllegalArgumentException(
                    "Property cannot be null when creating a subscriptions holder");
        }
        this.property = property;
        subscribers = new HashMap<String, Map<String, PropertySubscriber>>();
        this.extended = extended;
    }

    public synchronized Property getProperty() {
        // Callers receive a separately constructed Property rather than the internal instance that
        // setValue mutates.
        return new Property(property);
    }

    public synchronized void setValue(String newValue) {
        // The value is changed in place, and updatePropertyMetadata later records
        // property.getValue(), so setValue has to run before metadata is updated for the sent
        // value to be stored.
        property.value = newValue;
    }

    /**
     * Add a subscriber to the property
     *
     * @param subscriber the subscriber to add, cannot be {@code null}
     *
     * @throws IllegalArgumentException if either deviceUUID or callbackServiceID are null.
     */
    public synchronized void addSubscriber(PropertySubscriber subscriber) {
        if (subscriber == null) {
            throw new IllegalArgumentException("Subcriber cannot be null.");
        }

        String deviceUUID = subscriber.getDeviceUUID();
        if (deviceUUID == null) {
            throw new IllegalArgumentException("Subscriber must provide a device; deviceUUID must not be null.");
        }

        String callbackID = subscriber.getCallbackServiceID();
        if (callbackID == null) {
            throw new IllegalArgumentException("Subscriber must provide a callback service; callback service id must not be null.");
        }

        // Device maps are created lazily on the first subscriber from that device and are never
        // removed, even once they become empty.
        Map<String, PropertySubscriber> subscribersOnDevice = subscribers.get(deviceUUID);

        if (subscribersOnDevice == null) {
            subscribersOnDevice = new HashMap<String, PropertySubscriber>();
            subscribers.put(deviceUUID, subscribersOnDevice);
        }

        // A second subscriber with the same device UUID and callback id replaces the first one,
        // even if its subscription id differs.
        subscribersOnDevice.put(callbackID, subscriber);
    }

    public synchronized List<DeviceCallback> getNotifiableSubscribers(Property property,
            SubsExpirationTracker tracker, long updatedTimeInMillis, long waitTimeInMillis) {
        List<DeviceCallback> notifiableSubscribers = new ArrayList<DeviceCallback>();
        // A null held key accepts any incoming property; a key mismatch only logs an error and
        // returns an empty list.
        if (this.property.key != null && !this.property.key.equals(property.key)) {
            Log.error(TAG, "Cannot get subscribers as the properties do not match");
        } else {
            for (Map<String, PropertySubscriber> subscribersOnDevice : subscribers.values()) {
                for (PropertySubscriber propSubscriber : subscribersOnDevice.values()) {
                    // The tracker also reports ids it does not track as expired, so a subscriber
                    // that was never tracked is never notified.
                    boolean isExpired = tracker.isExpired(propSubscriber.getSubscriptionId(),
                            updatedTimeInMillis, waitTimeInMillis);
                    // The policy is evaluated against the incoming property's value, not the
                    // stored one, and it is computed even for expired subscribers so that it can
                    // be logged.
                    boolean isNotificationNeeded = propSubscriber.isNotificationNeeded(
                            property.value, updatedTimeInMillis);
                    Log.debug(TAG,
                            "Property :" + property + ". Looking at subscriber="
                                    + WhisperLinkUtil.printDeviceCallback(propSubscriber
                                            .getDeviceCallback()) + ", is expired="
                                    + isExpired + ", is notification needed="
                                    + isNotificationNeeded);
                    // For the ALL_AVAILABLE_PROPERTIES holder, every unexpired subscriber
                    // qualifies regardless of its notification policy.
                    if (!isExpired && (PubSubTracker.ALL_AVAILABLE_PROPERTIES.equals(this.property.key) || isNotificationNeeded)) {
                        notifiableSubscribers.add(propSubscriber.getDeviceCallback());
                    }
                }
            }
        }

        return notifiableSubscribers;
    }

    public synchronized boolean confirmNotification(DeviceCallback subscriberCallback,
            String currentPropValue) {
        boolean confirmed = false;

        // A callback without a device or a callback service, or one that matches no stored
        // subscriber, yields false, which cancels the send.
        if (subscriberCallback.getDevice() != null
                && subscriberCallback.getCallbackService() != null) {
            Map<String, PropertySubscriber> subscribersOnDevice = subscribers.get(subscriberCallback
                    .getDevice().getUuid());
            if (subscribersOnDevice != null) {
                PropertySubscriber subscriber = subscribersOnDevice.get(subscriberCallback
                        .getCallbackService().getSid());
                if (subscriber != null) {
                    confirmed = subscriber.confirmNotification(currentPropValue);
                }
            }
        }

        return confirmed;
    }

    public synchronized List<DeviceCallback> getLiveSubscribers(SubsExpirationTracker tracker,
            long updatedTimeInMillis, long waitTimeInMillis) {
        return getSubscribers(tracker, updatedTimeInMillis, waitTimeInMillis, false);
    }

    public synchronized List<DeviceCallback> getExpiredSubscribers(SubsExpirationTracker tracker,
            long updatedTimeInMillis, long waitTimeInMillis) {
        return getSubscribers(tracker, updatedTimeInMillis, waitTimeInMillis, true);
    }

    /**
     * Shared by the live and expired queries: a subscriber is kept when its expiry state equals
     * the flag. For example, with requireExpiredSubscribers false, a subscriber whose isExpired is
     * false is included and an expired one is skipped.
     */
    private synchronized List<DeviceCallback> getSubscribers(SubsExpirationTracker tracker,
            long updatedTimeInMillis, long waitTimeInMillis, boolean requireExpiredSubscribers) {
        List<DeviceCallback> subscribers = new ArrayList<DeviceCallback>();
        for (Map<String, PropertySubscriber> subscribersOnDevice : this.subscribers.values()) {
            for (PropertySubscriber propSubscriber : subscribersOnDevice.values()) {
                boolean subscriptionExpired = tracker.isExpired(propSubscriber.getSubscriptionId(),
                        updatedTimeInMillis, waitTimeInMillis);
                if (requireExpiredSubscribers == subscriptionExpired) {
                    subscribers.add(propSubscriber.getDeviceCallback());
                }
            }
        }

        return subscribers;
    }

    /**
     * Scans every device, because only the subscription id is known; every matching entry is
     * removed, not just the first one.
     */
    public synchronized void removeSubscriberWithId(String subscriptionId) {
        for (Map<String, PropertySubscriber> subscribersOnDevice : subscribers.values()) {
            Iterator<Map.Entry<String, PropertySubscriber>> callbackEntryIter = subscribersOnDevice
                    .entrySet().iterator();
            while (callbackEntryIter.hasNext()) {
                Map.Entry<String, PropertySubscriber> callbackEntry = callbackEntryIter.next();
                // The subscriber constructor rejects empty subscription ids, so
                // getSubscriptionId() is non-null and the equals call cannot fail on it.
                if (callbackEntry.getValue().getSubscriptionId().equals(subscriptionId)) {
                    Log.debug(TAG,
                            "Removing subscriber :"
                                    + WhisperLinkUtil.printDeviceCallback(callbackEntry.getValue()
                                            .getDeviceCallback()));
                    // Removing through the iterator avoids a ConcurrentModificationException
                    // during the scan; an emptied device map is left in place.
                    callbackEntryIter.remove();
                }
            }
        }
    }

    /**
     * Callbacks without a device or service, or with no matching subscriber, are skipped silently;
     * each match records the given time and the currently stored property value according to its
     * policy.
     */
    public synchronized void updatePropertyMetadata(List<DeviceCallback> callbacks,
            long notificationTimeInMillis) {
        for (DeviceCallback callback : callbacks) {
            Description description = callback.getCallbackService();
            Device device = callback.getDevice();

            if (description != null && device != null) {
                Map<String, PropertySubscriber> subscribersOnDevice = subscribers.get(device
                        .getUuid());
                if (subscribersOnDevice != null) {
                    PropertySubscriber propSubscriber = subscribersOnDevice
                            .get(description.getSid());
                    if (propSubscriber != null) {
                        propSubscriber.updateMetadata(notificationTimeInMillis,
                                property.getValue());
                    }
                }
            }
        }

    }

    /**
     * Read without synchronization, so a concurrent setExtended may not be seen immediately.
     */
    public boolean isPropertyExtended() {
        return extended;
    }

    public void setExtended(boolean extended) {
        this.extended = extended;
    }
}
