/*
 * Tracks subscriptions from remote devices and forwards changes of the activity store to them.
 * start starts the worker pool and registers the manager as the store's observer. For each change,
 * update decides what every subscriber's device may see and queues a prepared call on that
 * subscription. Each subscription drains its queue on one pool task at a time, with a fresh
 * connection to its callback per batch. Subscriptions sit in a concurrent map keyed by random ids;
 * the map and the expiration tracker change together under the map's lock, and expired entries are
 * removed when someone subscribes or a change arrives.
 */
package com.amazon.whisperlink.core.activity;

import com.amazon.whisperlink.annotation.Concurrency;
import com.amazon.whisperlink.core.eventnotifier.PubSubTracker;
import com.amazon.whisperlink.core.eventnotifier.SubsExpirationTracker;
import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.platform.listener.TimeChangeEventListener;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.activity.ActivityAccessLevel;
import com.amazon.whisperlink.service.activity.ActivityProviderCallback;
import com.amazon.whisperlink.service.activity.ActivityProviderSubscription;
import com.amazon.whisperlink.service.activity.BasicActivityKey;
import com.amazon.whisperlink.service.activity.WPActivity;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.TaskExecutor;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;

/**
 * The subscriptions of the activity provider: devices that follow the changes of the activities
 * in the {@link ActivityStore}.
 * <p/>
 * A subscription lasts {@link #SUBSCRIPTION_DURATION_IN_MILLIS} unless renewed; subscribing again
 * with the same callback renews the callback's subscription. Each change that the store reports
 * is sent, as far as the subscriber's device may see the activity, through the subscriber's
 * {@link ActivityProviderCallback}: on a worker thread, in the order of the changes for each
 * subscriber.
 */
@Concurrency.ThreadSafe
public class ActivitySubscriptionManager implements Observer, TimeChangeEventListener {
    private static final String TAG = "ActivitySubscriptionManager";
    /**
     * Ten minutes, that is 600000 ms, both tracked and reported to the subscriber in each reply.
     */
    static final long SUBSCRIPTION_DURATION_IN_MILLIS = TimeUnit.MINUTES.toMillis(10);
    private static final long WAIT_TIME_FOR_SUBSCRIPTION_EXPIRATION = 0;
    private static final int NUM_WORKER_THREADS = 3;
    private static final int CONNECTION_TIMEOUT_IN_MILLIS = 30000;
    private static final int WORKER_TIMEOUT_BEFORE_FORCE = 2500;
    private static final int WORKER_TOTAL_TIMEOUT = 5000;

    /**
     * Concurrent so that update and isLive can read it without the lock, while every change is
     * made under synchronized(subscriptions) together with the expiration tracker.
     */
    private final Map<String, Subscription> subscriptions = new ConcurrentHashMap<String, Subscription>();
    private final SubsExpirationTracker expirationTracker = new SubsExpirationTracker();
    private final TaskExecutor notificationWorkerPool = new TaskExecutor(TAG);
    @Concurrency.GuardedBy("this")
    private boolean started = false;

    public ActivitySubscriptionManager() {
    }

    /**
     * Starts following the activity store.
     */
    public synchronized void start() {
        // A second start does nothing, so the pool is initialized only once.
        if (started) {
            return;
        }
        notificationWorkerPool.initialize(NUM_WORKER_THREADS);
        // The pool is initialized before the manager observes the store, so calls queued for the
        // first change already have workers.
        ActivityStore.getSingletonInstance().addObserver(this);
        started = true;
    }

    /**
     * Stops following the activity store; notifications not yet sent are dropped. Subscriptions
     * stay until they expire.
     */
    public synchronized void stop() {
        if (!started) {
            return;
        }
        ActivityStore.getSingletonInstance().deleteObserver(this);
        // The observer is removed before the pool shuts down, so no new calls arrive during the
        // shutdown; the pool gets 2.5 s before being forced and 5 s in all.
        notificationWorkerPool.shutDown(WORKER_TIMEOUT_BEFORE_FORCE, WORKER_TOTAL_TIMEOUT);
        started = false;
    }

    public ActivityProviderSubscription subscribeToChanges(DeviceCallback subscriber) throws TException {
        if (subscriber == null || subscriber.getDevice() == null
                || StringUtil.isEmpty(subscriber.getDevice().getUuid())
                || subscriber.getCallbackService() == null
                || StringUtil.isEmpty(subscriber.getCallbackService().getSid())) {
            throw new TApplicationException(TApplicationException.UNKNOWN,
                    "Subscriber must name a device and a callback service: "
                            + WhisperLinkUtil.printDeviceCallback(subscriber));
        }
        long now = System.currentTimeMillis();
        // Expired entries go first, so an expired subscription of the same callback is replaced by
        // one with a new id instead of being renewed.
        removeExpiredSubscriptions(now);
        Subscription subscription;
        synchronized (subscriptions) {
            // One subscription per device UUID and callback sid: subscribing again keeps the id,
            // swaps in the new callback and restarts the ten-minute clock.
            subscription = findSubscription(subscriber);
            if (subscription == null) {
                // The stored callback is a deep copy, so later changes to the caller's object do
                // not reach the subscription.
                subscription = new Subscription(UUID.randomUUID().toString(), subscriber.deepCopy());
                subscriptions.put(subscription.id, subscription);
            } else {
                subscription.setCallback(subscriber.deepCopy());
                Log.debug(TAG, "Callback already subscribed, renewing :" + subscription.id);
            }
            expirationTracker.startTracking(subscription.id, now, SUBSCRIPTION_DURATION_IN_MILLIS);
        }
        Log.info(TAG, "Subscribed :" + WhisperLinkUtil.printDeviceCallback(subscriber) + ": id :" + subscription.id);
        return createSubscriptionReply(subscription.id);
    }

    public ActivityProviderSubscription renewSubscription(String subscriptionId) throws TException {
        long now = System.currentTimeMillis();
        synchronized (subscriptions) {
            // A null, unknown or expired id fails; an expired one is also removed so its queued
            // calls are dropped.
            Subscription subscription = subscriptionId == null ? null : subscriptions.get(subscriptionId);
            if (subscription == null || expirationTracker.isExpired(subscriptionId, now,
                    WAIT_TIME_FOR_SUBSCRIPTION_EXPIRATION)) {
                if (subscription != null) {
                    removeSubscription(subscriptionId);
                }
                throw new TApplicationException(TApplicationException.UNKNOWN,
                        "No current subscription with id " + subscriptionId);
            }
            expirationTracker.startTracking(subscriptionId, now, SUBSCRIPTION_DURATION_IN_MILLIS);
        }
        Log.debug(TAG, "Renewed subscription :" + subscriptionId);
        return createSubscriptionReply(subscriptionId);
    }

    public void cancelSubscription(String subscriptionId) {
        // A null id is ignored, and an unknown id only makes the tracker forget it.
        if (subscriptionId != null) {
            synchronized (subscriptions) {
                removeSubscription(subscriptionId);
            }
            Log.debug(TAG, "Cancelled subscription :" + subscriptionId);
        }
    }

    @Override
    public void handleSystemTimeChange() {
        expirationTracker.handleSystemTimeChange();
    }

    /**
     * Called by the activity store, on the thread that changed it and before the store shows
     * the change in some cases: what each subscriber may see is decided here, the sending is
     * left to the workers.
     */
    @Override
    public void update(Observable observable, Object data) {
        // Only ActivityNotification data is handled; anything else the store passes is ignored.
        if (!(data instanceof ActivityNotification)) {
            return;
        }
        ActivityNotification notification = (ActivityNotification) data;
        Device sourceDevice = notification.getSourceDevice();
        if (sourceDevice == null) {
            Log.error(TAG, "Ignoring notification without source device :" + notification);
            return;
        }
        // Expired subscriptions are removed before the loop so none of them gets new calls.
        removeExpiredSubscriptions(System.currentTimeMillis());
        // The loop holds no lock; the concurrent map's iterator may or may not show a subscription
        // added or removed meanwhile.
        for (Subscription subscription : subscriptions.values()) {
            Device subscriberDevice = subscription.getCallback().getDevice();
            try {
                // A failure for one subscriber is logged and does not stop the others.
                PendingCall call = createCall(notification, sourceDevice, subscriberDevice);
                if (call != null) {
                    subscription.enqueue(call);
                }
            } catch (RuntimeException e) {
                Log.error(TAG, "Cannot evaluate " + notification + " for subscriber :"
                        + WhisperLinkUtil.printDeviceUuid(subscriberDevice), e);
            }
        }
    }

    /**
     * The call that tells the subscriber's device of the change, or null when it does not see it.
     */
    private PendingCall createCall(ActivityNotification notification, final Device sourceDevice,
            Device subscriberDevice) {
        ActivityStore store = ActivityStore.getSingletonInstance();
        switch (notification.getType()) {
            case ACTIVITY_ADDED: {
                WPActivity activity = (WPActivity) notification.getPayload();
                boolean visible;
                // A private activity is checked through the store; any other level is judged from
                // the activity itself, through a holder with no modifier.
                if (ActivityAccessLevel.PRIVATE.equals(activity.getAccessLevel())) {
                    visible = store.isActivityVisible(subscriberDevice, sourceDevice, activity.getKey());
                } else {
                    visible = new ActivityStore.ActivityHolder(activity, null).isActivityVisible(subscriberDevice);
                }
                // The copy keeps the store's object apart from the queued call, which later sets
                // properties on the activity it holds.
                return visible ? activityAdded(sourceDevice, new WPActivity(activity)) : null;
            }
            case ACTIVITY_REMOVED: {
                final BasicActivityKey key = (BasicActivityKey) notification.getPayload();
                return store.isActivityVisible(subscriberDevice, sourceDevice, key)
                        ? activityRemoved(sourceDevice, new BasicActivityKey(key)) : null;
            }
            case ACCESS_LEVEL_CHANGED: {
                ActivityStore.ActivityHolder holder = (ActivityStore.ActivityHolder) notification.getPayload();
                final WPActivity activity = new WPActivity(holder.getActivity());
                final Device modifier = holder.getAccessLevelModifier() == null ? null
                        : new Device(holder.getAccessLevelModifier());
                // The store still holds the old access level.
                boolean wasVisible = store.isActivityVisible(subscriberDevice, sourceDevice, activity.getKey());
                // The holder carries the new level. Visible before and after gives an access-level
                // change, only before gives a removal, only after gives an addition, and neither
                // gives no call. So a subscriber that could see the activity and cannot under the
                // new level is told activityRemoved.
                boolean isVisible = holder.isActivityVisible(subscriberDevice);
                if (wasVisible && isVisible) {
                    return new PendingCall("activityAccessLevelChanged " + activity.getKey()) {
                        @Override
                        void call(ActivityProviderCallback.Iface client) throws TException {
                            client.activityAccessLevelChanged(sourceDevice, activity, modifier);
                        }
                    };
                } else if (wasVisible) {
                    return activityRemoved(sourceDevice, new BasicActivityKey(activity.getKey()));
                } else if (isVisible) {
                    return activityAdded(sourceDevice, activity);
                }
                return null;
            }
            case DEVICES_INVOLVED_MODIFIED: {
                WPActivity activity = (WPActivity) notification.getPayload();
                if (!store.isActivityVisible(subscriberDevice, sourceDevice, activity.getKey())) {
                    return null;
                }
                final BasicActivityKey key = new BasicActivityKey(activity.getKey());
                // The involved devices are copied now, since the call is sent later on a worker.
                final List<Device> devices = new ArrayList<Device>();
                if (activity.getDevicesInvolved() != null) {
                    for (Device device : activity.getDevicesInvolved()) {
                        devices.add(new Device(device));
                    }
                }
                return new PendingCall("activityDevicesModified " + key) {
                    @Override
                    void call(ActivityProviderCallback.Iface client) throws TException {
                        client.activityDevicesModified(sourceDevice, key, devices);
                    }
                };
            }
            default:
                return null;
        }
    }

    private PendingCall activityAdded(final Device sourceDevice, final WPActivity activity) {
        return new PendingCall("activityAdded " + activity.getKey()) {
            @Override
            void call(ActivityProviderCallback.Iface client) throws TException {
                // The subscriber gets the latest properties of the activity.
                activity.properties = PubSubTracker.getSingletonInstance().getPropertiesForPublisher(sourceDevice,
                        WhisperLinkUtil.getWPENId(activity.getKey().serviceId, activity.getKey().activityId));
                client.activityAdded(sourceDevice, activity);
            }
        };
    }

    private PendingCall activityRemoved(final Device sourceDevice, final BasicActivityKey key) {
        return new PendingCall("activityRemoved " + key) {
            @Override
            void call(ActivityProviderCallback.Iface client) throws TException {
                client.activityRemoved(sourceDevice, key);
            }
        };
    }

    /**
     * Every reply names the local device, the subscription id and the ten-minute duration.
     */
    private ActivityProviderSubscription createSubscriptionReply(String subscriptionId) {
        return new ActivityProviderSubscription(WhisperLinkUtil.getLocalDevice(true), subscriptionId,
                SUBSCRIPTION_DURATION_IN_MILLIS);
    }

    /**
     * The subscription of the same callback service on the same device. Call with the lock of
     * the subscriptions.
     */
    private Subscription findSubscription(DeviceCallback subscriber) {
        for (Subscription subscription : subscriptions.values()) {
            DeviceCallback callback = subscription.getCallback();
            // Stored callbacks all passed the checks in subscribeToChanges, so their UUID and sid
            // are not null here.
            if (callback.getDevice().getUuid().equals(subscriber.getDevice().getUuid())
                    && callback.getCallbackService().getSid().equals(subscriber.getCallbackService().getSid())) {
                return subscription;
            }
        }
        return null;
    }

    /**
     * Call with the lock of the subscriptions.
     */
    private void removeSubscription(String subscriptionId) {
        // The tracker forgets the id even when the map had no entry. Calls still queued on the
        // removed subscription are cleared, and a worker already sending finds it no longer live.
        Subscription removed = subscriptions.remove(subscriptionId);
        expirationTracker.stopTracking(subscriptionId);
        if (removed != null) {
            removed.clear();
        }
    }

    private void removeExpiredSubscriptions(long now) {
        synchronized (subscriptions) {
            // Removing entries while iterating the key set works because the map is concurrent; a
            // plain HashMap would throw ConcurrentModificationException here.
            Iterator<String> ids = subscriptions.keySet().iterator();
            while (ids.hasNext()) {
                String id = ids.next();
                if (expirationTracker.isExpired(id, now, WAIT_TIME_FOR_SUBSCRIPTION_EXPIRATION)) {
                    Log.info(TAG, "Subscription expired :" + id + ": callback :"
                            + WhisperLinkUtil.printDeviceCallback(subscriptions.get(id).getCallback()));
                    removeSubscription(id);
                }
            }
        }
    }

    /**
     * Live means the map still holds this very object for its id, and its time has not run out. A
     * worker checks this before each batch, so a removed or expired subscription gets nothing
     * more.
     */
    private boolean isLive(Subscription subscription) {
        return subscriptions.get(subscription.id) == subscription && !expirationTracker.isExpired(subscription.id,
                System.currentTimeMillis(), WAIT_TIME_FOR_SUBSCRIPTION_EXPIRATION);
    }

    /**
     * A call on a subscriber's callback.
     */
    private abstract static class PendingCall {
        /**
         * Used only to name the call in log messages.
         */
        private final String name;

        PendingCall(String name) {
            this.name = name;
        }

        abstract void call(ActivityProviderCallback.Iface client) throws TException;

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * A subscriber and the calls waiting to be sent to it; one worker at a time sends them.
     */
    private class Subscription {
        private final String id;
        private volatile DeviceCallback callback;
        /**
         * The queue and the sending flag are read and changed only under this subscription's lock.
         */
        @Concurrency.GuardedBy("this")
        private final LinkedList<PendingCall> pending = new LinkedList<PendingCall>();
        @Concurrency.GuardedBy("this")
        private boolean sending = false;

        Subscription(String id, DeviceCallback callback) {
            this.id = id;
            this.callback = callback;
        }

        DeviceCallback getCallback() {
            return callback;
        }

        void setCallback(DeviceCallback callback) {
            this.callback = callback;
        }

        synchronized void clear() {
            pending.clear();
        }

        /**
         * sending stays true from the moment a task is submitted until the worker finds the queue
         * empty, so at most one task per subscription runs and calls go out in order. For example,
         * three changes that arrive during a send go out together in the worker's next pass.
         */
        void enqueue(PendingCall call) {
            synchronized (this) {
                pending.add(call);
                if (sending) {
                    return;
                }
                sending = true;
            }
            try {
                notificationWorkerPool.execute(new TaskExecutor.Task() {
                    @Override
                    protected void doRun() {
                        sendPending();
                    }
                });
            } catch (RejectedExecutionException e) {
                // If the pool refuses the task, the queue is emptied and sending is reset, so a
                // later enqueue can submit again.
                Log.warning(TAG, "Dropping notifications for subscription :" + id + ": " + e.getMessage());
                synchronized (this) {
                    pending.clear();
                    sending = false;
                }
            }
        }

        /**
         * Takes the whole queue under the lock and sends it outside the lock, so enqueue never
         * waits on network calls. sending is cleared only under the lock with an empty queue, so a
         * call added right after cannot be left without a worker.
         */
        private void sendPending() {
            while (true) {
                List<PendingCall> calls;
                synchronized (this) {
                    if (pending.isEmpty()) {
                        sending = false;
                        return;
                    }
                    calls = new ArrayList<PendingCall>(pending);
                    pending.clear();
                }
                try {
                    send(calls);
                } catch (RuntimeException e) {
                    Log.error(TAG, "Failed to notify subscription :" + id, e);
                }
            }
        }

        private void send(List<PendingCall> calls) {
            if (!isLive(this)) {
                Log.debug(TAG, "Subscription :" + id + ": no longer live, dropping " + calls);
                return;
            }
            // refreshDeviceInCallback works on a copy, so the stored callback stays as it was
            // subscribed.
            DeviceCallback target = callback.deepCopy();
            WhisperLinkUtil.refreshDeviceInCallback(target);
            Connection<ActivityProviderCallback.Iface, ActivityProviderCallback.Client> connection =
                    new Connection<ActivityProviderCallback.Iface, ActivityProviderCallback.Client>(
                            target, new ActivityProviderCallback.Client.Factory());
            try {
                ActivityProviderCallback.Iface client = connection.connect(CONNECTION_TIMEOUT_IN_MILLIS);
                // One connection serves the whole batch; the first failing call ends it, and that
                // call and the rest are dropped.
                for (PendingCall call : calls) {
                    Log.debug(TAG, "Notifying " + WhisperLinkUtil.printDeviceCallback(target) + " :" + call);
                    call.call(client);
                }
            } catch (WPTException e) {
                Log.error(TAG, "Connection to ActivityProviderCallback failed, reason :" + e.getType()
                        + ". Callback :" + WhisperLinkUtil.printDeviceCallback(target) + ". Dropping " + calls);
            } catch (TException e) {
                Log.error(TAG, "Could not notify ActivityProviderCallback :"
                        + WhisperLinkUtil.printDeviceCallback(target) + ". Message :" + e.getMessage()
                        + ". Dropping " + calls);
            } finally {
                // The connection is closed after every batch, whether it succeeded or failed.
                connection.close();
            }
        }
    }
}
