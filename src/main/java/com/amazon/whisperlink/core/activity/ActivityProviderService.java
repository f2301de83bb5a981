/*
 * Serves the shared activity store to remote callers as a system service that implements the
 * ActivityProvider Thrift interface. onServerStart registers the subscription manager as a
 * platform listener, starts it and sets up a worker pool. onServerStop undoes these steps in the
 * same order and shuts the pool down. getCurrentActivities hands its work to that pool, so it only
 * works after onServerStart has run. Subscribe, renew and cancel calls go straight to the
 * subscription manager, and access-level changes go to the ActivityStore singleton.
 */
package com.amazon.whisperlink.core.activity;

import com.amazon.whisperlink.core.platform.DefaultSystemService;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.activity.AccessLevelChangeCode;
import com.amazon.whisperlink.service.activity.ActivityAccessLevel;
import com.amazon.whisperlink.service.activity.ActivityProvider;
import com.amazon.whisperlink.service.activity.ActivityProviderCallback;
import com.amazon.whisperlink.service.activity.ActivityProviderSubscription;
import com.amazon.whisperlink.service.activity.BasicActivityKey;
import com.amazon.whisperlink.service.activity.WPActivity;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.TaskExecutor;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.List;
import java.util.Map;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;

public class ActivityProviderService extends DefaultSystemService implements ActivityProvider.Iface {
    private static final String TAG = "ActivityProviderService";
    /**
     * Size of the pool created in onServerStart; it runs the tasks queued by getCurrentActivities.
     */
    private static final int NUM_WORKER_THREADS = 3;
    private static final int CONNECTION_TIMEOUT_IN_MILLIS = 30000;
    /**
     * This and the next constant are the two timeouts passed to shutDown in onServerStop.
     */
    private static final int WORKER_TIMEOUT_BEFORE_FORCE = 2500;
    private static final int WORKER_TOTAL_TIMEOUT = 5000;

    /**
     * Handles every subscribe, renew and cancel call, and also receives platform events once
     * onServerStart registers it.
     */
    private ActivitySubscriptionManager activitySubscriptionManager = new ActivitySubscriptionManager();
    private final TaskExecutor notificationWorkerPool;

    public ActivityProviderService() {
        notificationWorkerPool = new TaskExecutor(TAG);
    }

    @Override
    public void onServerStart() {
        PlatformManager.getPlatform().registerListener(activitySubscriptionManager);
        activitySubscriptionManager.start();
        notificationWorkerPool.initialize(NUM_WORKER_THREADS, null, false);
    }

    @Override
    public void onServerStop() {
        PlatformManager.getPlatform().deregisterListener(activitySubscriptionManager);
        activitySubscriptionManager.stop();
        notificationWorkerPool.shutDown(WORKER_TIMEOUT_BEFORE_FORCE, WORKER_TOTAL_TIMEOUT);
    }

    /**
     * Static, so the description can be built without a running service;
     * getSystemServiceDescription returns a fresh copy each time. It uses access level ALL and
     * version 1, with minimum supported version 1.
     */
    public static Description getActivityProviderServiceDescription() {
        Description sd = new Description();
        sd.sid = "amzn.act.sub";
        sd.friendlyName = "ActivityProvider";
        sd.accessLevel = AccessLevel.ALL.getValue();
        sd.setVersion((short) 1);
        sd.setMinSupportedVersion((short) 1);
        return sd;
    }

    @Override
    public void getCurrentActivities(final DeviceCallback callback) throws TException {
        // The Thrift call returns as soon as the task is queued. Any failure happens later on a
        // pool thread and is only logged, never thrown back to the caller.
        notificationWorkerPool.execute(new TaskExecutor.Task() {
            @Override
            protected void doRun() {
                // Runs before the Connection is built from the same callback object.
                WhisperLinkUtil.refreshDeviceInCallback(callback);
                final Connection<ActivityProviderCallback.Iface, ActivityProviderCallback.Client> connection =
                        new Connection<ActivityProviderCallback.Iface, ActivityProviderCallback.Client>(
                                callback, new ActivityProviderCallback.Client.Factory());
                try {
                    ActivityProviderCallback.Iface client = connection.connect(CONNECTION_TIMEOUT_IN_MILLIS);
                    // Passing the callback's device as the requester lets the store drop
                    // activities that device is not allowed to see.
                    Map<Device, List<WPActivity>> deviceActivities = ActivityStore.getSingletonInstance().getActivities(callback.device);
                    for (Device device : deviceActivities.keySet()) {
                        List<WPActivity> activities = deviceActivities.get(device);
                        Log.debug(TAG, "Sending current activities to the callback :"
                                + WhisperLinkUtil.printDeviceCallback(callback)
                                + ": activties :" + activities + ". Device :" + WhisperLinkUtil.printDeviceUuid(device));
                        // A device whose activities are all hidden from the requester appears with
                        // an empty list, and it is skipped so the client gets no call for it.
                        if (activities != null && activities.size() > 0) {
                            client.activitiesFound(device, activities);
                        }
                    }
                } catch (Exception e) {
                    Log.error(TAG, "Could not connect to ActivityProviderCallback for callback :"
                            + WhisperLinkUtil.printDeviceCallback(callback) + ". Message :" + e.getMessage());
                } finally {
                    if (connection != null) {
                        // Closing in finally releases the connection whether connect, the store
                        // lookup or delivery failed.
                        connection.close();
                    }
                }
            }
        });
    }

    @Override
    public ActivityProviderSubscription subscribeToChanges(DeviceCallback subscriber) throws TException {
        return activitySubscriptionManager.subscribeToChanges(subscriber);
    }

    @Override
    public ActivityProviderSubscription renewSubscription(String subscriptionId) throws TException {
        return activitySubscriptionManager.renewSubscription(subscriptionId);
    }

    @Override
    public void cancelSubscription(String subscriptionId) throws TException {
        activitySubscriptionManager.cancelSubscription(subscriptionId);
    }

    @Override
    public AccessLevelChangeCode changeActivityAccessLevel(Device requester, BasicActivityKey key, ActivityAccessLevel accessLevel) throws TException {
        // The local device is always given as the source, so only activities stored under the
        // local device's UUID can be changed. An unknown key returns FAILURE_ACTIVITY_NOT_PRESENT
        // instead of throwing.
        return ActivityStore.getSingletonInstance().modifyAccessLevel(requester, WhisperLinkUtil.getLocalDevice(false), key, accessLevel);
    }

    @Override
    public Description getSystemServiceDescription() {
        return getActivityProviderServiceDescription();
    }

    @Override
    public TProcessor createProcessor() {
        // The processor sends each incoming ActivityProvider call to this instance.
        return new ActivityProvider.Processor<ActivityProvider.Iface>(this);
    }

    @Override
    public Object getProcessorImpl() {
        return this;
    }
}
