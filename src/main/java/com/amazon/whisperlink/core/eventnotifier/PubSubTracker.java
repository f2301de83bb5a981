/*
 * Keeps, in memory, the properties that publishers register on each device and the subscriptions
 * to them, and works out who is notified of which change. Registration and value changes come in
 * through register and publisherPropertiesChanged; the second also hands the applied changes to
 * the listener. getNotifiableSubscribers, getNotifiableProperties and updatePropertyMetadata read
 * and update the per-subscriber delivery state kept inside each PropertySubscriptions. Three
 * stores are shared: a nested map from device uuid to publisher description to property key to
 * PropertySubscriptions, the publishing devices by uuid, and a map from subscription id to
 * Subscription that is only touched under the instance lock. Expiry times live in a
 * SubsExpirationTracker keyed by subscription id, and expired subscriptions are swept whenever a
 * new subscription is added.
 */
package com.amazon.whisperlink.core.eventnotifier;

import com.amazon.whisperlink.annotation.Concurrency;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.event.NotificationPolicy;
import com.amazon.whisperlink.service.event.NotificationPolicyType;
import com.amazon.whisperlink.service.event.Property;
import com.amazon.whisperlink.service.event.PropertySubscriptionInfo;
import com.amazon.whisperlink.service.event.ResultCode;
import com.amazon.whisperlink.service.event.SubscriptionReply;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * The WPEN store: the properties that publishers registered, per device and publisher, and the
 * subscriptions to them.
 * <p/>
 * A publisher is known by the device it runs on and its service id (for an activity, the WPEN id
 * of the activity). A subscription has an id, covers one or more registered properties of one
 * publisher (or all of them, through {@link #ALL_AVAILABLE_PROPERTIES}), and lasts
 * {@link #SUBSCRIPTION_DURATION_IN_MILLIS} unless renewed; an expired subscription gets no
 * notifications and cannot be renewed. Subscribing again with the same callback moves the
 * properties named to the new subscription.
 */
@Concurrency.ThreadSafe
public class PubSubTracker {
    private static final String TAG = "WPEN.PubSubTracker";

    /**
     * Subscribing to this key subscribes to every property of the publisher, each change of
     * which is notified whatever the notification policy.
     */
    public static final String ALL_AVAILABLE_PROPERTIES = "com.amzn.whisperlink.ALL_AVAILABLE_PROPERTIES";

    /**
     * Ten minutes, or 600000 ms. The tracker counts this span from subscription or renewal, and
     * createReply also sends it to subscribers as their expiration time.
     */
    static final long SUBSCRIPTION_DURATION_IN_MILLIS = TimeUnit.MINUTES.toMillis(10);

    /**
     * Passed as the wait time to every expiry check and live-subscriber query on the tracker. At
     * zero, no margin is added past a subscription's span.
     */
    private static final long WAIT_TIME_FOR_SUBSCRIPTION_EXPIRATION = 0;

    /**
     * Told of every change of registered properties.
     */
    public interface PubSubChangeListener {
        /**
         * Called by publisherPropertiesChanged outside the instance lock, with copies of only the
         * properties that were applied. A RuntimeException thrown here is logged and does not
         * change the returned result.
         */
        void propertiesChangedNotification(Description publisher, List<Property> changedPropertyList,
                Device sourceDevice);
    }

    // device uuid -> publisher -> property key -> subscriptions of the property
    private final Map<String, Map<Description, Map<String, PropertySubscriptions>>> devicePublisherStore =
            new ConcurrentHashMap<String, Map<Description, Map<String, PropertySubscriptions>>>();
    /**
     * Deep copy of the latest Device that registered properties under each uuid. It is dropped
     * together with that uuid's entry in devicePublisherStore once the device has no publisher
     * left.
     */
    private final Map<String, Device> devicesStore = new ConcurrentHashMap<String, Device>();
    /**
     * Subscription id to what it covers. Every method that reads or changes this map holds the
     * instance lock, and removeSubscription and removeExpiredSubscriptions are only called from
     * such methods.
     */
    @Concurrency.GuardedBy("this")
    private final Map<String, Subscription> subscriptions = new HashMap<String, Subscription>();
    /**
     * Keyed by subscription id. Calling startTracking again for an id, as renewSubscription does,
     * restarts that id's period from the given time.
     */
    private final SubsExpirationTracker expirationTracker = new SubsExpirationTracker();
    /**
     * Volatile so that a listener set on one thread is seen by the thread that publishes changes.
     * publisherPropertiesChanged reads it once into a local before the null check.
     */
    private volatile PubSubChangeListener listener;

    /**
     * What a subscription id stands for.
     */
    private static class Subscription {
        private final String publisherDeviceUuid;
        private final String publisherSid;
        private final DeviceCallback subscriber;
        /**
         * Mutable set of the keys this subscription still covers. A later subscription by the same
         * callback to the same publisher removes its keys from this set, and the subscription is
         * dropped once the set is empty.
         */
        private final Set<String> propertyKeys;

        Subscription(String publisherDeviceUuid, String publisherSid, DeviceCallback subscriber,
                Set<String> propertyKeys) {
            this.publisherDeviceUuid = publisherDeviceUuid;
            this.publisherSid = publisherSid;
            this.subscriber = subscriber;
            this.propertyKeys = propertyKeys;
        }

        /**
         * Matches a publisher by device uuid and service id. Both fields are non-empty because
         * addSubscriber validates them before creating a Subscription.
         */
        boolean isFor(String deviceUuid, String sid) {
            return publisherDeviceUuid.equals(deviceUuid) && publisherSid.equals(sid);
        }
    }

    /**
     * Holder idiom: the instance is built on the first call, and class initialisation makes that
     * happen once, even across threads.
     */
    public static PubSubTracker getSingletonInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Package-private, so code in this package can build separate instances next to the singleton.
     */
    PubSubTracker() {
    }

    public void setListener(PubSubChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Plain properties. A change to them goes into a PropertiesList's plain list in
     * getNotifiableSubscribers.
     */
    public ResultCode registerProperties(Device sourceDevice, Description publisher, List<Property> properties) {
        return register(sourceDevice, publisher, properties, false);
    }

    /**
     * Extended properties. A change to them goes into a PropertiesList's extended list.
     */
    public ResultCode registerExtendedProperties(Device sourceDevice, Description publisher,
            List<Property> extendedProperties) {
        return register(sourceDevice, publisher, extendedProperties, true);
    }

    /**
     * Adds the properties to the publisher's, or sets their values if already there.
     */
    private ResultCode register(Device sourceDevice, Description publisher, List<Property> properties,
            boolean extended) {
        // Checks run before the lock is taken. A null property list is rejected, while an empty
        // list passes and only records the device and publisher.
        if (!isValidPublisher(sourceDevice, publisher) || properties == null) {
            return ResultCode.INVALID_PARAMETERS;
        }
        for (Property property : properties) {
            // One bad entry rejects the whole list before anything is stored. For example,
            // [volume, null] stores neither. The all-properties key is reserved for subscriptions
            // and cannot be registered.
            if (property == null || StringUtil.isEmpty(property.key) || ALL_AVAILABLE_PROPERTIES.equals(property.key)) {
                Log.error(TAG, "Cannot register property :" + property);
                return ResultCode.INVALID_PARAMETERS;
            }
        }
        synchronized (this) {
            String uuid = sourceDevice.getUuid();
            // Overwrites the stored device on every registration, so the store holds the latest
            // copy, not the first one.
            devicesStore.put(uuid, sourceDevice.deepCopy());
            Map<Description, Map<String, PropertySubscriptions>> publishers = devicePublisherStore.get(uuid);
            if (publishers == null) {
                publishers = new ConcurrentHashMap<Description, Map<String, PropertySubscriptions>>();
                devicePublisherStore.put(uuid, publishers);
            }
            Map<String, PropertySubscriptions> publisherProperties = null;
            Description registered = null;
            // A publisher is found by service id alone, because the Description keying the map may
            // differ from the caller's in other fields.
            for (Map.Entry<Description, Map<String, PropertySubscriptions>> entry : publishers.entrySet()) {
                if (publisher.getSid().equals(entry.getKey().getSid())) {
                    registered = entry.getKey();
                    publisherProperties = entry.getValue();
                    break;
                }
            }
            // A new publisher gets an empty property map under a copy of its description. A known
            // publisher whose description changed has the same property map moved under the new
            // description, so its subscribers are kept.
            if (publisherProperties == null) {
                publisherProperties = new ConcurrentHashMap<String, PropertySubscriptions>();
                publishers.put(publisher.deepCopy(), publisherProperties);
            } else if (!publisher.equals(registered)) {
                // The publisher's description changed: keep the latest one.
                publishers.remove(registered);
                publishers.put(publisher.deepCopy(), publisherProperties);
            }
            // A key that is already registered keeps its subscribers and only takes the new value
            // and extended flag. For example, registering "volume" as plain and later as extended
            // makes later changes to it go to the extended list.
            for (Property property : properties) {
                PropertySubscriptions subscriptions = publisherProperties.get(property.key);
                if (subscriptions == null) {
                    // Stores a copy of the property, so later changes to the caller's object do
                    // not reach the store.
                    publisherProperties.put(property.key, new PropertySubscriptions(new Property(property), extended));
                } else {
                    subscriptions.setValue(property.value);
                    subscriptions.setExtended(extended);
                }
            }
        }
        return ResultCode.SUCCESSFUL;
    }

    /**
     * Stores the new values of registered properties and tells the listener of them. Properties
     * that the publisher did not register are skipped.
     */
    public ResultCode publisherPropertiesChanged(Device sourceDevice, Description publisher,
            List<Property> changedProperties) {
        if (!isValidPublisher(sourceDevice, publisher) || changedProperties == null) {
            return ResultCode.INVALID_PARAMETERS;
        }
        ResultCode result = ResultCode.SUCCESSFUL;
        // Collects copies of only the properties that were stored. These, not the caller's full
        // list, go to the listener.
        List<Property> applied = new ArrayList<Property>(changedProperties.size());
        synchronized (this) {
            Map<String, PropertySubscriptions> publisherProperties =
                    getPublisherProperties(sourceDevice.getUuid(), publisher.getSid());
            if (publisherProperties == null) {
                Log.error(TAG, "Publisher not registered :" + publisher.getSid() + ": on "
                        + WhisperLinkUtil.printDeviceUuid(sourceDevice));
                return ResultCode.PUBLISHER_NOT_REGISTERED;
            }
            for (Property property : changedProperties) {
                // A null property, a null key and the reserved all-properties key are all handled
                // as unregistered.
                PropertySubscriptions subscriptions = property == null || ALL_AVAILABLE_PROPERTIES.equals(property.key)
                        || property.key == null ? null : publisherProperties.get(property.key);
                if (subscriptions == null) {
                    Log.error(TAG, "Property not registered :" + property + ": publisher :" + publisher.getSid());
                    // The rest of the list is still applied. For example, with [a (registered), b
                    // (not)], a is stored, the listener gets [a], and PROPERTY_NOT_REGISTERED is
                    // returned.
                    result = ResultCode.PROPERTY_NOT_REGISTERED;
                } else {
                    subscriptions.setValue(property.value);
                    applied.add(new Property(property));
                }
            }
        }
        // The listener is called after the lock is released, so it runs without holding the
        // tracker's monitor. It is skipped when nothing was applied.
        PubSubChangeListener currentListener = listener;
        if (!applied.isEmpty() && currentListener != null) {
            try {
                currentListener.propertiesChangedNotification(publisher, applied, sourceDevice);
            } catch (RuntimeException e) {
                Log.error(TAG, "Failed to handle properties changed notification", e);
            }
        }
        return result;
    }

    /**
     * Removes the publisher and its properties, and the subscriptions to them.
     *
     * @return the live subscribers of the publisher, or null when there are none
     */
    public synchronized List<DeviceCallback> deregisterAllProperties(Device sourceDevice, Description publisher,
            long currentTimeInMillis) {
        if (!isValidPublisher(sourceDevice, publisher)) {
            return null;
        }
        String uuid = sourceDevice.getUuid();
        Map<Description, Map<String, PropertySubscriptions>> publishers = devicePublisherStore.get(uuid);
        if (publishers == null) {
            return null;
        }
        Map<String, PropertySubscriptions> publisherProperties = null;
        // Stops right after the removal, once the first description with a matching service id is
        // found.
        for (Description registered : publishers.keySet()) {
            if (publisher.getSid().equals(registered.getSid())) {
                publisherProperties = publishers.remove(registered);
                break;
            }
        }
        // The device's entries go once it has no publishers left, even when the named publisher
        // was not found among them.
        if (publishers.isEmpty()) {
            devicePublisherStore.remove(uuid);
            devicesStore.remove(uuid);
        }
        if (publisherProperties == null) {
            return null;
        }
        // Keyed by "uuid/sid", so a subscriber to several of the publisher's properties appears
        // once, kept in the order it was first met and as a deep copy.
        Map<String, DeviceCallback> liveSubscribers = new LinkedHashMap<String, DeviceCallback>();
        for (PropertySubscriptions propertySubscriptions : publisherProperties.values()) {
            for (DeviceCallback callback : propertySubscriptions.getLiveSubscribers(expirationTracker,
                    currentTimeInMillis, WAIT_TIME_FOR_SUBSCRIPTION_EXPIRATION)) {
                String callbackKey = getCallbackKey(callback);
                if (!liveSubscribers.containsKey(callbackKey)) {
                    liveSubscribers.put(callbackKey, callback.deepCopy());
                }
            }
        }
        // Every subscription to this publisher leaves the id map and stops being tracked. The
        // property maps need no cleanup because they were removed with the publisher.
        for (Iterator<Map.Entry<String, Subscription>> it = subscriptions.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Subscription> entry = it.next();
            if (entry.getValue().isFor(uuid, publisher.getSid())) {
                expirationTracker.stopTracking(entry.getKey());
                it.remove();
            }
        }
        // Returns null rather than an empty list when no live subscriber remains.
        return liveSubscribers.isEmpty() ? null : new ArrayList<DeviceCallback>(liveSubscribers.values());
    }

    /**
     * The live subscribers to notify of the changed properties, each with the properties it is
     * to get, split into plain and extended ones.
     *
     * @return the subscribers, or null when there are none
     */
    public Map<DeviceCallback, PropertiesList> getNotifiableSubscribers(Device sourceDevice, Description publisher,
            List<Property> changedProperties, long updatedTimeInMillis) {
        if (!isValidPublisher(sourceDevice, publisher) || changedProperties == null) {
            return null;
        }
        Map<String, PropertySubscriptions> publisherProperties =
                getPublisherProperties(sourceDevice.getUuid(), publisher.getSid());
        if (publisherProperties == null) {
            return null;
        }
        // Both maps share the callback key, so each subscriber ends up with a single
        // PropertiesList holding every property it is to get.
        Map<String, DeviceCallback> callbacks = new LinkedHashMap<String, DeviceCallback>();
        Map<String, PropertiesList> propertiesLists = new HashMap<String, PropertiesList>();
        for (Property property : changedProperties) {
            PropertySubscriptions subscriptions = property == null || property.key == null
                    || ALL_AVAILABLE_PROPERTIES.equals(property.key) ? null : publisherProperties.get(property.key);
            if (subscriptions == null) {
                continue;
            }
            try {
                // PropertySubscriptions filters the property's subscribers by expiry and by their
                // notification policies against the new value.
                for (DeviceCallback callback : subscriptions.getNotifiableSubscribers(property, expirationTracker,
                        updatedTimeInMillis, WAIT_TIME_FOR_SUBSCRIPTION_EXPIRATION)) {
                    addNotifiable(callbacks, propertiesLists, callback, property, subscriptions.isPropertyExtended());
                }
            } catch (RuntimeException e) {
                // A value based policy on a value that is not a number.
                Log.error(TAG, "Cannot evaluate the notification policies for :" + property, e);
            }
        }
        // Subscribers to the all-properties key have no policy, because addSubscriber clears it.
        // They get each changed property that is registered, in the plain or extended list that
        // the property's own flag picks.
        PropertySubscriptions allSubscriptions = publisherProperties.get(ALL_AVAILABLE_PROPERTIES);
        if (allSubscriptions != null) {
            // Checks these subscribers against the all-properties entry's own property, whose
            // value is null, not against the changed values.
            for (DeviceCallback callback : allSubscriptions.getNotifiableSubscribers(allSubscriptions.getProperty(),
                    expirationTracker, updatedTimeInMillis, WAIT_TIME_FOR_SUBSCRIPTION_EXPIRATION)) {
                for (Property property : changedProperties) {
                    PropertySubscriptions subscriptions = property == null || property.key == null
                            || ALL_AVAILABLE_PROPERTIES.equals(property.key) ? null
                            : publisherProperties.get(property.key);
                    if (subscriptions != null) {
                        addNotifiable(callbacks, propertiesLists, callback, property,
                                subscriptions.isPropertyExtended());
                    }
                }
            }
        }
        if (callbacks.isEmpty()) {
            return null;
        }
        // The result is keyed by deep copies, so callers do not hold the stored callbacks.
        Map<DeviceCallback, PropertiesList> notifiable = new HashMap<DeviceCallback, PropertiesList>();
        for (Map.Entry<String, DeviceCallback> entry : callbacks.entrySet()) {
            notifiable.put(entry.getValue().deepCopy(), propertiesLists.get(entry.getKey()));
        }
        return notifiable;
    }

    /**
     * Creates a subscriber's PropertiesList the first time the subscriber is met, and files a copy
     * of the property as plain or extended according to the flag.
     */
    private static void addNotifiable(Map<String, DeviceCallback> callbacks, Map<String, PropertiesList> lists,
            DeviceCallback callback, Property property, boolean extended) {
        String callbackKey = getCallbackKey(callback);
        PropertiesList list = lists.get(callbackKey);
        if (list == null) {
            list = new PropertiesList();
            lists.put(callbackKey, list);
            callbacks.put(callbackKey, callback);
        }
        if (extended) {
            list.addExtendedProperty(new Property(property));
        } else {
            list.addProperty(new Property(property));
        }
    }

    /**
     * Of the properties, those whose latest value the subscriber is still to get, with that
     * value; asked just before sending.
     */
    public List<Property> getNotifiableProperties(Description publisher, Device sourceDevice,
            DeviceCallback subscriber, List<Property> properties) {
        // Returns an empty list, never null, for invalid input or an unknown publisher.
        List<Property> notifiable = new ArrayList<Property>();
        if (!isValidPublisher(sourceDevice, publisher) || subscriber == null || properties == null) {
            return notifiable;
        }
        Map<String, PropertySubscriptions> publisherProperties =
                getPublisherProperties(sourceDevice.getUuid(), publisher.getSid());
        if (publisherProperties == null) {
            return notifiable;
        }
        PropertySubscriptions allSubscriptions = publisherProperties.get(ALL_AVAILABLE_PROPERTIES);
        for (Property property : properties) {
            PropertySubscriptions subscriptions = property == null || property.key == null
                    || ALL_AVAILABLE_PROPERTIES.equals(property.key) ? null : publisherProperties.get(property.key);
            if (subscriptions == null) {
                continue;
            }
            Property current = subscriptions.getProperty();
            // A confirmation through the all-properties subscription is enough. Only without it is
            // the property's own subscription and policy consulted.
            boolean confirmed = allSubscriptions != null
                    && allSubscriptions.confirmNotification(subscriber, current.value);
            if (!confirmed) {
                try {
                    // A value based policy can throw here when the stored value is not a number.
                    // The property is then left out.
                    confirmed = subscriptions.confirmNotification(subscriber, current.value);
                } catch (RuntimeException e) {
                    Log.error(TAG, "Cannot evaluate the notification policy for :" + current, e);
                }
            }
            if (confirmed) {
                // Adds the stored property with its current value, which may differ from the value
                // in the argument list.
                notifiable.add(current);
            }
        }
        return notifiable;
    }

    /**
     * Remembers, per property key, which subscribers got the property's current value.
     */
    public void updatePropertyMetadata(Description publisher, Device sourceDevice,
            Map<String, List<DeviceCallback>> updatedCallbacks, long notificationTimeInMillis) {
        if (!isValidPublisher(sourceDevice, publisher) || updatedCallbacks == null) {
            return;
        }
        Map<String, PropertySubscriptions> publisherProperties =
                getPublisherProperties(sourceDevice.getUuid(), publisher.getSid());
        if (publisherProperties == null) {
            return;
        }
        for (Map.Entry<String, List<DeviceCallback>> entry : updatedCallbacks.entrySet()) {
            // Keys name registered properties. A key of ALL_AVAILABLE_PROPERTIES reaches the
            // all-properties subscribers' entry, and keys that are unknown or null are skipped.
            PropertySubscriptions subscriptions = entry.getKey() == null ? null
                    : publisherProperties.get(entry.getKey());
            if (subscriptions != null && entry.getValue() != null) {
                subscriptions.updatePropertyMetadata(entry.getValue(), notificationTimeInMillis);
            }
        }
    }

    /**
     * Subscribes the callback to properties of a publisher on the local device. Every property
     * named must be registered (or be {@link #ALL_AVAILABLE_PROPERTIES}), and rate and value
     * based policies need a number as value.
     */
    public SubscriptionReply addSubscriber(Device localDevice, Description publisher, DeviceCallback subscriber,
            List<PropertySubscriptionInfo> propertiesInfo) {
        // The subscriber must carry a device uuid and a callback service id, since the callback
        // key and the stored Subscription depend on them.
        if (!isValidPublisher(localDevice, publisher) || subscriber == null || subscriber.getDevice() == null
                || StringUtil.isEmpty(subscriber.getDevice().getUuid()) || subscriber.getCallbackService() == null
                || StringUtil.isEmpty(subscriber.getCallbackService().getSid()) || propertiesInfo == null
                || propertiesInfo.isEmpty()) {
            Log.error(TAG, "Invalid subscription of :" + WhisperLinkUtil.printDeviceCallback(subscriber)
                    + ": to :" + publisher);
            return new SubscriptionReply(ResultCode.INVALID_PARAMETERS);
        }
        for (PropertySubscriptionInfo info : propertiesInfo) {
            // Every entry needs a key and a policy that passes isValidPolicy. One bad entry
            // rejects the whole request.
            if (info == null || StringUtil.isEmpty(info.propertyKey) || !isValidPolicy(info.notificationPolicy)) {
                Log.error(TAG, "Invalid subscription info :" + info);
                return new SubscriptionReply(ResultCode.INVALID_PARAMETERS);
            }
        }
        // One timestamp serves both the sweep of expired subscriptions and the start of the new
        // one.
        long now = System.currentTimeMillis();
        String subscriptionId;
        synchronized (this) {
            // Sweeps expired subscriptions out of the id map, the tracker and the property entries
            // before the new one is added.
            removeExpiredSubscriptions(now);
            String uuid = localDevice.getUuid();
            Map<String, PropertySubscriptions> publisherProperties = getPublisherProperties(uuid, publisher.getSid());
            if (publisherProperties == null) {
                Log.info(TAG, "Publisher not registered :" + publisher.getSid());
                return new SubscriptionReply(ResultCode.PUBLISHER_NOT_REGISTERED);
            }
            // Checks every key before changing anything, so a request that names an unregistered
            // key leaves the store as it was.
            Set<String> keys = new HashSet<String>();
            for (PropertySubscriptionInfo info : propertiesInfo) {
                if (!ALL_AVAILABLE_PROPERTIES.equals(info.propertyKey)
                        && !publisherProperties.containsKey(info.propertyKey)) {
                    Log.info(TAG, "Property not registered :" + info.propertyKey + ": publisher :" + publisher.getSid());
                    return new SubscriptionReply(ResultCode.PROPERTY_NOT_REGISTERED);
                }
                keys.add(info.propertyKey);
            }
            subscriptionId = UUID.randomUUID().toString();
            // One deep copy of the callback is shared by every property entry and by the
            // Subscription record of this id.
            DeviceCallback callback = subscriber.deepCopy();
            for (PropertySubscriptionInfo info : propertiesInfo) {
                PropertySubscriptions subscriptions = publisherProperties.get(info.propertyKey);
                NotificationPolicy policy = info.isSetNotificationPolicy() ? info.notificationPolicy.deepCopy() : null;
                if (ALL_AVAILABLE_PROPERTIES.equals(info.propertyKey)) {
                    if (subscriptions == null) {
                        // The all-properties entry is created on first subscription, with a null
                        // value and not extended.
                        subscriptions = new PropertySubscriptions(new Property(ALL_AVAILABLE_PROPERTIES, null), false);
                        publisherProperties.put(ALL_AVAILABLE_PROPERTIES, subscriptions);
                    }
                    // Every change is sent to these subscribers.
                    policy = null;
                }
                // Inside this loop, the local PropertySubscriptions named subscriptions hides the
                // id map field of the same name.
                subscriptions.addSubscriber(new PropertySubscriber(callback, policy, subscriptionId));
            }
            // The properties named leave the callback's earlier subscriptions to the publisher.
            String callbackKey = getCallbackKey(callback);
            // For the same callback and publisher, keys named now leave earlier subscriptions. For
            // example, an earlier {a, b} followed by a new {b} leaves the earlier one with {a},
            // while a new {a, b} removes the earlier one altogether.
            for (Iterator<Map.Entry<String, Subscription>> it = subscriptions.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, Subscription> entry = it.next();
                Subscription earlier = entry.getValue();
                if (earlier.isFor(uuid, publisher.getSid()) && callbackKey.equals(getCallbackKey(earlier.subscriber))) {
                    earlier.propertyKeys.removeAll(keys);
                    if (earlier.propertyKeys.isEmpty()) {
                        expirationTracker.stopTracking(entry.getKey());
                        it.remove();
                    }
                }
            }
            // The new id is recorded after the loop, so the loop never compares the new
            // subscription with itself.
            subscriptions.put(subscriptionId, new Subscription(uuid, publisher.getSid(), callback, keys));
            expirationTracker.startTracking(subscriptionId, now, SUBSCRIPTION_DURATION_IN_MILLIS);
        }
        Log.info(TAG, "Subscribed :" + WhisperLinkUtil.printDeviceCallback(subscriber) + ": to :"
                + publisher.getSid() + ": id :" + subscriptionId);
        return createReply(subscriptionId);
    }

    public synchronized SubscriptionReply renewSubscription(String subscriptionId) {
        long now = System.currentTimeMillis();
        // A null or unknown id gets SUBSCRIPTION_NOT_FOUND.
        Subscription subscription = subscriptionId == null ? null : subscriptions.get(subscriptionId);
        if (subscription == null) {
            return new SubscriptionReply(ResultCode.SUBSCRIPTION_NOT_FOUND);
        }
        // An expired subscription is removed rather than revived, so a late renewal fails and the
        // subscriber has to subscribe again.
        if (expirationTracker.isExpired(subscriptionId, now, WAIT_TIME_FOR_SUBSCRIPTION_EXPIRATION)) {
            Log.info(TAG, "Subscription expired before renewal :" + subscriptionId);
            removeSubscription(subscriptionId, subscription.publisherDeviceUuid);
            return new SubscriptionReply(ResultCode.SUBSCRIPTION_NOT_FOUND);
        }
        // Restarts the full ten-minute period from now; time left over from before is not added.
        expirationTracker.startTracking(subscriptionId, now, SUBSCRIPTION_DURATION_IN_MILLIS);
        return createReply(subscriptionId);
    }

    public synchronized void cancelSubscription(Device localDevice, String subscriptionId) {
        if (subscriptionId == null) {
            return;
        }
        Subscription subscription = subscriptions.get(subscriptionId);
        // Prefers the publisher device stored with the subscription. For an unknown id it falls
        // back to the given device. With neither, only the id map and the tracker are cleared.
        String uuid = subscription != null ? subscription.publisherDeviceUuid
                : localDevice == null ? null : localDevice.getUuid();
        removeSubscription(subscriptionId, uuid);
    }

    /**
     * The registered properties of a publisher, with their latest values.
     *
     * @param wpenId the publisher's service id, or the WPEN id of an activity
     * @return the properties, or null when the publisher did not register any
     */
    public List<Property> getPropertiesForPublisher(Device sourceDevice, String wpenId) {
        // Null checks are made here because this method does not go through isValidPublisher.
        if (sourceDevice == null || sourceDevice.getUuid() == null || wpenId == null) {
            return null;
        }
        Map<String, PropertySubscriptions> publisherProperties = getPublisherProperties(sourceDevice.getUuid(), wpenId);
        if (publisherProperties == null) {
            return null;
        }
        List<Property> properties = new ArrayList<Property>(publisherProperties.size());
        for (Map.Entry<String, PropertySubscriptions> entry : publisherProperties.entrySet()) {
            // Leaves out the reserved all-properties entry, which holds no published value.
            if (!ALL_AVAILABLE_PROPERTIES.equals(entry.getKey())) {
                // Returns the property objects held by the store, not copies made here.
                properties.add(entry.getValue().getProperty());
            }
        }
        return properties;
    }

    /**
     * Device uuid to publishers to property keys to subscriptions; to be read only.
     */
    public Map<String, Map<Description, Map<String, PropertySubscriptions>>> getDevicePublisherStore() {
        // Returns the live concurrent map itself, not a copy.
        return devicePublisherStore;
    }

    /**
     * Device uuid to the publishing device; to be read only.
     */
    public Map<String, Device> getDevicesStore() {
        return devicesStore;
    }

    public SubsExpirationTracker getExpirationTracker() {
        return expirationTracker;
    }

    private SubscriptionReply createReply(String subscriptionId) {
        SubscriptionReply reply = new SubscriptionReply(ResultCode.SUCCESSFUL);
        reply.setSubscriptionId(subscriptionId);
        // The duration, not an absolute time, is sent as the expiration.
        reply.setExpirationTimeInMillis(SUBSCRIPTION_DURATION_IN_MILLIS);
        return reply;
    }

    /**
     * Linear scan of the device's publishers by service id; the first match wins. Every caller has
     * already ensured the sid is non-null.
     */
    private Map<String, PropertySubscriptions> getPublisherProperties(String deviceUuid, String sid) {
        Map<Description, Map<String, PropertySubscriptions>> publishers = devicePublisherStore.get(deviceUuid);
        if (publishers != null) {
            for (Map.Entry<Description, Map<String, PropertySubscriptions>> entry : publishers.entrySet()) {
                if (sid.equals(entry.getKey().getSid())) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Removes the subscription from the properties of the device's publishers.
     */
    @Concurrency.GuardedBy("this")
    private void removeSubscription(String subscriptionId, String deviceUuid) {
        // Clears the id everywhere: from the id map, from the tracker, and from every property of
        // every publisher on the device.
        subscriptions.remove(subscriptionId);
        expirationTracker.stopTracking(subscriptionId);
        Map<Description, Map<String, PropertySubscriptions>> publishers =
                deviceUuid == null ? null : devicePublisherStore.get(deviceUuid);
        if (publishers != null) {
            for (Map<String, PropertySubscriptions> publisherProperties : publishers.values()) {
                for (PropertySubscriptions propertySubscriptions : publisherProperties.values()) {
                    propertySubscriptions.removeSubscriberWithId(subscriptionId);
                }
            }
        }
    }

    @Concurrency.GuardedBy("this")
    private void removeExpiredSubscriptions(long now) {
        // Works on a copy of the entries because removeSubscription removes from the map while the
        // loop is running.
        for (Map.Entry<String, Subscription> entry : new ArrayList<Map.Entry<String, Subscription>>(
                subscriptions.entrySet())) {
            if (expirationTracker.isExpired(entry.getKey(), now, WAIT_TIME_FOR_SUBSCRIPTION_EXPIRATION)) {
                Log.debug(TAG, "Removing expired subscription :" + entry.getKey());
                removeSubscription(entry.getKey(), entry.getValue().publisherDeviceUuid);
            }
        }
    }

    private static boolean isValidPublisher(Device sourceDevice, Description publisher) {
        // Both the device uuid and the publisher's service id must be non-empty, because they key
        // every lookup.
        return sourceDevice != null && !StringUtil.isEmpty(sourceDevice.getUuid()) && publisher != null
                && !StringUtil.isEmpty(publisher.getSid());
    }

    /**
     * Rate and value based policies take a non-negative number as value.
     */
    private static boolean isValidPolicy(NotificationPolicy policy) {
        // A null policy, a null type or IMMEDIATE needs no value.
        if (policy == null || policy.policyType == null
                || NotificationPolicyType.IMMEDIATE.equals(policy.policyType)) {
            return true;
        }
        try {
            // A rate takes a whole number. "500" passes, "-1" fails, and "1.5" throws
            // NumberFormatException, which makes it invalid.
            if (NotificationPolicyType.RATE_BASED.equals(policy.policyType)) {
                return Long.parseLong(policy.policyValue) >= 0;
            }
            // Other types take a finite, non-negative double. "0.5" passes, while "Infinity" fails
            // the infinity check and "NaN" fails the >= 0 check.
            double threshold = Double.parseDouble(policy.policyValue);
            return threshold >= 0 && !Double.isInfinite(threshold);
        } catch (NumberFormatException e) {
            return false;
        } catch (NullPointerException e) {
            // Double.parseDouble throws NullPointerException for a null value, so a value based
            // policy without a value is invalid.
            return false;
        }
    }

    /**
     * Builds "deviceUuid/serviceId" to compare callbacks. A missing part becomes the text "null",
     * so such callbacks share a key.
     */
    private static String getCallbackKey(DeviceCallback callback) {
        return (callback.getDevice() == null ? null : callback.getDevice().getUuid()) + "/"
                + (callback.getCallbackService() == null ? null : callback.getCallbackService().getSid());
    }

    private static class SingletonHolder {
        private static final PubSubTracker INSTANCE = new PubSubTracker();
    }
}
