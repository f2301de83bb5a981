/*
 * Serves activity registration and cross-device activity discovery for the local device.
 * Registered and deregistered activities, access-level changes with no origin, and device-list
 * changes go to the ActivityStore singleton. Searches and subscriptions fan out to the
 * activity-provider service on each device the registrar knows, using one shared task executor.
 * Each successful subscribe stores a SubscriptionCallbackHolder under the callback's service sid
 * in a concurrent map and starts an expiration entry for that sid; renew and cancel find the
 * holder through the same sid. A registrar listener started in onServerStart adds or drops
 * provider subscriptions as devices gain or lose the provider service, and the platform time and
 * network listeners keep the tracker and callback devices current.
 */
package com.amazon.whisperlink.core.activity;

import com.amazon.whisperlink.annotation.Concurrency;
import com.amazon.whisperlink.core.eventnotifier.SubsExpirationTracker;
import com.amazon.whisperlink.core.platform.DefaultSystemService;
import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.platform.listener.NetworkStateListener;
import com.amazon.whisperlink.platform.listener.TimeChangeEventListener;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.RegistrarCb;
import com.amazon.whisperlink.service.activity.AccessLevelChangeCode;
import com.amazon.whisperlink.service.activity.ActivityAccessLevel;
import com.amazon.whisperlink.service.activity.ActivityProvider;
import com.amazon.whisperlink.service.activity.ActivityProviderSubscription;
import com.amazon.whisperlink.service.activity.ActivityRegistrar;
import com.amazon.whisperlink.service.activity.ActivityRegistrarSubscription;
import com.amazon.whisperlink.service.activity.BasicActivityKey;
import com.amazon.whisperlink.service.activity.SubscriptionCode;
import com.amazon.whisperlink.service.activity.WPActivity;
import com.amazon.whisperlink.services.DefaultCallback;
import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.services.activity.ActivityRegistrarUtil;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.SimpleFilter;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.TaskExecutor;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;

public class ActivityRegistrarService extends DefaultSystemService implements ActivityRegistrar.Iface,
        TimeChangeEventListener, NetworkStateListener {
    private static final String TAG = "ActivityRegistrarService";

    /**
     * Pool size given to the shared executor. Searches, parallel subscriptions and service-added
     * resubscription all queue onto this one executor.
     */
    private static final int NUM_THREADS_IN_SUBSCRIPTION_TASK_EXECUTOR = 5;

    /**
     * Passed as the wait argument in every isExpired check made in this class.
     */
    private static final long WAIT_TIME_FOR_SUBSCRIPTION_EXPIRATION = 0;

    private final TaskExecutor subscriptionTaskExecutor;

    /**
     * Server that hosts registrarCb. It is null before the first start and after a stop, and
     * startRegistrarCallback replaces it whenever it is null or no longer serving.
     */
    private WPServer defaultCallbackHandler;

    /**
     * Listener object handed to the registrar. It is created once and reused by later restarts, so
     * the same callback is added and removed each time.
     */
    private RegistrarCallbackService registrarCb;

    /**
     * One holder per subscriber, keyed by the subscriber's callback service sid. It is concurrent
     * because executor tasks, registrar callbacks, network events and Thrift calls all read or
     * change it.
     */
    private final ConcurrentHashMap<String, SubscriptionCallbackHolder> subscriptionsForCallbacks =
            new ConcurrentHashMap<String, SubscriptionCallbackHolder>();

    /**
     * Holds a start time and duration for each callback sid. Service-added resubscription and
     * network updates consult it and skip any sid it reports as expired.
     */
    private final SubsExpirationTracker expirationTracker = new SubsExpirationTracker();

    public ActivityRegistrarService() {
        super();
        // The executor is created and initialized in the constructor, so it is ready before any
        // server callback or Thrift call can queue work on it.
        subscriptionTaskExecutor = new TaskExecutor("ActivityRegistrarService");
        subscriptionTaskExecutor.initialize(NUM_THREADS_IN_SUBSCRIPTION_TASK_EXECUTOR);
    }

    @Override
    public void onServerStart() {
        // The registrar listener is started before this service registers for platform time and
        // network events.
        startRegistrarCallback();
        PlatformManager.getPlatform().registerListener(this);
    }

    @Override
    public void onServerStop() {
        stopRegistrarCallback();
        PlatformManager.getPlatform().deregisterListener(this);
    }

    /**
     * Synchronized with stopRegistrarCallback so a start and a stop cannot interleave. It does
     * nothing while a serving handler exists. If the handler fails to start, the error is logged
     * and the registrar registration is still attempted.
     */
    private synchronized void startRegistrarCallback() {
        if (defaultCallbackHandler == null || !defaultCallbackHandler.isServing()) {
            if (registrarCb == null) {
                registrarCb = new RegistrarCallbackService();
            }
            defaultCallbackHandler = WhisperLinkUtil.createDefaultServer(new WPProcessor[]{registrarCb});
            try {
                defaultCallbackHandler.start();
            } catch (TException e) {
                Log.error(TAG, "Exception when starting the registrar call back service", e);
            }

            // Adds registrarCb's callback to the registrar so that serviceAdded and serviceRemoved
            // reach this service. The connection is closed in the finally block even when the call
            // fails.
            Connection<Registrar.Iface, Registrar.Client> connection = null;
            try {
                connection = WhisperLinkUtil.getRegistrarConnection();
                connection.getClient()
                        .addRegistrarListener(registrarCb.getRegisteredCallback());
            } catch (TException e) {
                Log.error(TAG, "Could not register callback to registrar");
            } finally {
                if (connection != null) {
                    connection.close();
                }
            }
        }
    }

    /**
     * Deregisters from the registrar first, then stops the handler. A failed deregistration is
     * only logged and the stop still proceeds. Nulling the field makes the next start build a new
     * server.
     */
    private synchronized void stopRegistrarCallback() {
        if (defaultCallbackHandler != null) {
            Connection<Registrar.Iface, Registrar.Client> connection = null;
            try {
                connection = WhisperLinkUtil.getRegistrarConnection();
                connection.getClient()
                        .removeRegistrarListener(registrarCb.getRegisteredCallback());
            } catch (TException e) {
                Log.error(TAG, "Could not register callback to registrar");
            } finally {
                if (connection != null) {
                    connection.close();
                }
            }
            defaultCallbackHandler.stop();
            defaultCallbackHandler = null;
        }
    }

    @Override
    public void registerActivity(final Device sourceDevice, final WPActivity activity)
            throws TException {
        Log.info(TAG,
                "Registering activitiy :" + activity + ": source device :"
                        + WhisperLinkUtil.printDeviceUuid(sourceDevice));

        // Stored without validation; ActivityStore handles the activity from here.
        ActivityStore.getSingletonInstance().registerActivity(sourceDevice, activity);
    }

    @Override
    public void deregisterActivity(final Device sourceDevice, final BasicActivityKey key)
            throws TException {
        Log.info(TAG,
                "DeRegistering activitiy :" + key + ": source device :"
                        + WhisperLinkUtil.printDeviceUuid(sourceDevice));

        // Removal is delegated entirely to ActivityStore, keyed by the source device and the
        // activity key.
        ActivityStore.getSingletonInstance().deregisterActivity(sourceDevice, key);
    }

    @Override
    public List<Device> searchActivities(final DeviceCallback callback) throws TException {
        List<Device> availableDevices = getAvailableDevices();
        if (availableDevices.size() == 0) {
            Log.error(TAG, "Returning null since known devices are null");
            availableDevices = new ArrayList<Device>();
        } else if (callback == null) {
            Log.error(TAG, "Cannot search activities using a null callback");
            availableDevices = new ArrayList<Device>();
        } else {
            // A callback that points at the local device is given a freshly fetched local device
            // description before any task receives it.
            if (WhisperLinkUtil.isLocalDevice(callback.getDevice())) {
                callback.setDevice(WhisperLinkUtil.getLocalDevice(false));
                Log.debug(TAG,
                        "Refreshed local device using :" + WhisperLinkUtil
                                .printDeviceCallback(callback));
            }
            for (final Device device : availableDevices) {
                // A remote device whose hinted auth level is below household is skipped. The local
                // device is always searched, whatever its level.
                if (!isDeviceAuthorized(device) && !WhisperLinkUtil
                        .isLocalDevice(device)) {
                    Log.debug(TAG, "Current Auth level :"
                            + WhisperLinkUtil.getHintedAuthLevel(
                            device)
                            + ": is lesser than min required level :1000: to search for activities in :"
                            + device.getUuid());
                    continue;
                }

                // Distribute the ActivityProvider calls in different threads.
                subscriptionTaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        Log.debug(TAG, "Searching for activities on :" + WhisperLinkUtil.printDeviceUuid(device));

                        Log.perf(TAG, "SearchForActivities", device.getUuid(),
                                Log.LogHandler.PerfIndicator.START);

                        // Each task opens its own provider connection and closes it in finally.
                        // Failures are only logged, so a failing device simply contributes no
                        // activities and cannot affect the other devices.
                        Connection<ActivityProvider.Iface, ActivityProvider.Client> providerConnection =
                                null;
                        try {
                            providerConnection =
                                    new Connection<ActivityProvider.Iface, ActivityProvider.Client>(
                                            device,
                                            ActivityProviderService
                                                    .getActivityProviderServiceDescription(),
                                            new ActivityProvider.Client.Factory());
                            ActivityProvider.Iface remoteProvider = providerConnection.connect();
                            remoteProvider.getCurrentActivities(callback);
                        } catch (WPTException e) {
                            Log.error(TAG,
                                    "Connection to Activity Provider failed when searching Activities. Reason :" + e
                                            .getType() + ". Device :" + WhisperLinkUtil.printDeviceUuid(device));
                        } catch (TException e) {
                            Log.error(TAG,
                                    "Failed to get current activities for device :" + device.uuid,
                                    e);
                        } finally {
                            if (providerConnection != null) {
                                providerConnection.close();
                            }
                        }
                    }
                });
            }
        }
        return availableDevices;
    }

    @Override
    public ActivityRegistrarSubscription subscribeToChanges(final DeviceCallback callback)
            throws TException {
        List<Device> availableDevices = getAvailableDevices();
        Log.info(TAG, "#Devices available for subscription :" + availableDevices.size());
        ActivityRegistrarSubscription subscription;
        if (availableDevices.size() == 0) {
            subscription =
                    new ActivityRegistrarSubscription(
                            SubscriptionCode.FAILURE_NO_DEVICES_AVAILABLE,
                            0);
        } else {
            // Worker tasks add to this list concurrently, which is why it is synchronized. On
            // success the same list object becomes the holder's subscription list.
            final List<ActivityProviderSubscription> subscriptions =
                    Collections.synchronizedList(new ArrayList<ActivityProviderSubscription>());
            long timeTakenForSubscription;
            try {
                // Blocks until every per-device task has counted down the latch, and returns the
                // elapsed wall-clock milliseconds.
                timeTakenForSubscription = subscribeInParallel(availableDevices, callback, subscriptions);
            } catch (InterruptedException e) {
                // The local list is discarded, so any late additions from tasks that are still
                // running are lost with it.
                return new ActivityRegistrarSubscription(SubscriptionCode.FAILURE_NO_SUCCESSFUL_SUBSCRIPTIONS, 0);
            }

            if (subscriptions.size() == 0) {
                subscription =
                        new ActivityRegistrarSubscription(
                                SubscriptionCode.FAILURE_NO_SUCCESSFUL_SUBSCRIPTIONS,
                                0);
            } else {
                Log.debug(TAG, "Adding the callback " + WhisperLinkUtil.printDeviceCallback(callback) +
                        " to the list of subscribers");
                // Both timeTakenForSubscription and minExpirationTime are in milliseconds
                synchronized (subscriptions) {
                    long minExpirationTimeInMillis = getMinExpirationTime(subscriptions);
                    // Elapsed time is subtracted because the earliest provider expiration began
                    // counting while the other devices were still subscribing. For example,
                    // expirations of 60000 and 45000 ms with 2000 ms spent subscribing give 45000
                    // - 2000 = 43000 ms.
                    long expirationTimeProposedByActivityRegistrarInMillis =
                            minExpirationTimeInMillis - timeTakenForSubscription;
                    // Tracking starts now with the proposed duration. A second subscribe with the
                    // same sid replaces both the tracker entry and the holder in the map.
                    expirationTracker.startTracking(callback.getCallbackService().getSid(),
                            System.currentTimeMillis(),
                            expirationTimeProposedByActivityRegistrarInMillis);
                    subscriptionsForCallbacks.put(callback.getCallbackService().getSid(),
                            new SubscriptionCallbackHolder(subscriptions, callback));
                    subscription = new ActivityRegistrarSubscription(SubscriptionCode.SUCCESS,
                            expirationTimeProposedByActivityRegistrarInMillis);
                }
            }
        }
        return subscription;
    }

    @Override
    public ActivityRegistrarSubscription renewSubscriptions(final DeviceCallback callback)
            throws TException {
        SubscriptionCallbackHolder subscriptionHolder = subscriptionsForCallbacks
                .get(callback.getCallbackService().getSid());
        ActivityRegistrarSubscription subscription;
        if (subscriptionHolder == null) {
            subscription = new ActivityRegistrarSubscription(
                    SubscriptionCode.FAILURE_NO_CURRENT_SUBSCRIPTIONS, 0);
        } else {
            RenewSubscriptionResult result = subscriptionHolder.renewSubscriptions();
            if (result.isRenewed()) {
                long minExpirationTimeInMillis = result.getMinExpirationTimeInMillis();
                Log.info(TAG, "#Subscriptions renewed. Min expiration time :"
                        + minExpirationTimeInMillis);
                expirationTracker.startTracking(callback.getCallbackService().getSid(),
                        System.currentTimeMillis(), minExpirationTimeInMillis);
                subscription =
                        new ActivityRegistrarSubscription(SubscriptionCode.SUCCESS,
                                minExpirationTimeInMillis);
            } else {
                subscription = new ActivityRegistrarSubscription(
                        SubscriptionCode.FAILURE_NO_SUCCESSFUL_SUBSCRIPTIONS, 0);
            }
        }
        return subscription;
    }

    @Override
    public void cancelSubscriptions(final DeviceCallback callback) throws TException {
        SubscriptionCallbackHolder subscriptionHolder = subscriptionsForCallbacks
                .get(callback.getCallbackService().getSid());
        if (subscriptionHolder != null) {
            subscriptionHolder.cancelSubscriptions();
        }
        expirationTracker.stopTracking(callback.getCallbackService().getSid());
        subscriptionsForCallbacks.remove(callback.getCallbackService().getSid());
    }

    @Override
    public AccessLevelChangeCode changeActivityAccessLevel(final Device origin,
                                                           final Device sourceDevice,
                                                           final BasicActivityKey key,
                                                           ActivityAccessLevel accessLevel)
            throws TException {
        AccessLevelChangeCode retVal = null;
        if (origin == null) {
            retVal = ActivityStore.getSingletonInstance()
                    .modifyAccessLevel(WhisperLinkUtil.getLocalDevice(true), sourceDevice, key, accessLevel);
        } else {
            Connection<ActivityProvider.Iface, ActivityProvider.Client> providerConnection = null;
            try {
                providerConnection =
                        new Connection<ActivityProvider.Iface, ActivityProvider.Client>(
                                origin,
                                ActivityProviderService
                                        .getActivityProviderServiceDescription(),
                                new ActivityProvider.Client.Factory());

                ActivityProvider.Iface remoteProvider = providerConnection.connect();
                retVal = remoteProvider.changeActivityAccessLevel(WhisperLinkUtil.getLocalDevice(true), key, accessLevel);
            } catch (WPTException e) {
                Log.error(TAG, "Connection to Activity Provider failed when changing Activity Access Level. " +
                        "Reason :" + e.getType() + ". Origin :" + WhisperLinkUtil.getLocalDevice(true) +
                        ". Activity key :" + key);
            } finally {
                if (providerConnection != null) {
                    providerConnection.close();
                }
            }
        }
        return retVal;
    }

    @Override
    public void activityDevicesModified(
            final Device sourceDevice, final BasicActivityKey activityKey,
            final List<Device> devices) throws TException {
        // Passes the new device list for the activity straight to ActivityStore.
        ActivityStore.getSingletonInstance().activityDevicesModified(sourceDevice, activityKey, devices);
    }

    /**
     * True when the registrar's hinted auth level for the device is at least household.
     */
    private static boolean isDeviceAuthorized(Device device) {
        return WhisperLinkUtil.getHintedAuthLevel(device) >= WhisperLinkUtil.AUTH_LEVEL_HOUSEHOLD;
    }

    /**
     * Shared by the parallel subscribe (getActivities false) and by holder resubscription on
     * service-added (getActivities true). It returns null for an unauthorized remote device and
     * for any connection or call failure, so callers only need to check for null.
     */
    static ActivityProviderSubscription subscribeToDevice(Device device, DeviceCallback subscriber,
                                                          boolean getActivities) {
        ActivityProviderSubscription subscription = null;
        if (!isDeviceAuthorized(device)
                && !WhisperLinkUtil.isLocalDevice(device)) {
            Log.debug(TAG, "Current Auth level :"
                    + WhisperLinkUtil.getHintedAuthLevel(
                    device)
                    + ": is lesser than min required level :1000: to subscribe to :" + device
                    .getUuid());
        } else {
            // Perf START and END are logged only for remote devices. The END in finally pairs with
            // this START on every path.
            if (!WhisperLinkUtil.isLocalDevice(device)) {
                Log.perf(TAG, "SubscribeToActivityChanges",
                        device.getUuid(), Log.LogHandler.PerfIndicator.START);
            }
            Connection<ActivityProvider.Iface, ActivityProvider.Client> providerConnection = null;
            try {
                providerConnection =
                        new Connection<ActivityProvider.Iface, ActivityProvider.Client>(
                                device,
                                ActivityProviderService
                                        .getActivityProviderServiceDescription(),
                                new ActivityProvider.Client.Factory());
                Log.debug(TAG, "Subscribing to  :" + device.getUuid());
                ActivityProvider.Iface remoteProvider = providerConnection.connect();
                // When requested, the provider is asked to push its current activities to the
                // subscriber before the subscription is created.
                if (getActivities) {
                    remoteProvider.getCurrentActivities(subscriber);
                }

                subscription = remoteProvider.subscribeToChanges(subscriber);

            } catch (WPTException e) {
                Log.error(TAG,
                        "Failed to connect to activity provider on device :" + device.uuid
                                + " for subscription, reason="
                                + e.getType());
            } catch (Exception e) {
                Log.error(TAG,
                        "Failed to connect to activity provider (for subscription) for device :"
                                + device.uuid, e);
            } finally {
                if (providerConnection != null) {
                    providerConnection.close();
                }
                if (!WhisperLinkUtil.isLocalDevice(device)) {
                    Log.perf(TAG, "SubscribeToActivityChanges", device.getUuid(),
                            Log.LogHandler.PerfIndicator.END);
                }
            }
        }
        return subscription;
    }

    /**
     * Asks the registrar for known devices that offer the activity-provider sid. A TException
     * yields an empty list, so callers only need a size check.
     */
    private List<Device> getAvailableDevices() {
        List<Device> availableDevices;
        Connection<Registrar.Iface, Registrar.Client> regConn = null;
        try {
            regConn = WhisperLinkUtil.getRegistrarConnection();
            Registrar.Iface registrar = regConn.connect();
            availableDevices = registrar
                    .getKnownDevices(
                            new SimpleFilter.ServiceIdFilter(ActivityProviderService
                                    .getActivityProviderServiceDescription()
                                    .getSid()));

        } catch (TException e) {
            Log.error(TAG, "Exception when getting known devices from registrar", e);
            availableDevices = new ArrayList<Device>();
        } finally {
            if (regConn != null) {
                regConn.close();
            }
        }
        return availableDevices;
    }

    /**
     * Queues one subscription attempt. The latch counts down in finally, so subscribeInParallel's
     * await finishes even if subscribeToDevice throws. Only non-null subscriptions are added to
     * the shared list.
     */
    private void subscribeAndTrack(final Device device,
                                             final DeviceCallback callback,
                                             final List<ActivityProviderSubscription> subscriptions,
                                             final CountDownLatch latch) {
        subscriptionTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ActivityProviderSubscription subscription = subscribeToDevice(
                            device, callback, false);
                    if (subscription == null) {
                        Log.error(TAG, "Subscription failed to device :"
                                + WhisperLinkUtil.printDeviceUuid(device));
                    } else {
                        subscriptions.add(subscription);
                    }
                } finally {
                    latch.countDown();
                }
            }
        });
    }

    /**
     * Returns the smallest expiration in the list, or Long.MAX_VALUE when the list is empty. For
     * example, [30000, 12000, 50000] gives 12000. The only caller passes a non-empty list while
     * holding its lock.
     */
    private long getMinExpirationTime(List<ActivityProviderSubscription> subscriptions) {
        long minExpirationTimeInMillis = Long.MAX_VALUE;
        for (ActivityProviderSubscription subscription : subscriptions) {
            if (subscription.getExpirationTimeInMillis() < minExpirationTimeInMillis) {
                minExpirationTimeInMillis = subscription.getExpirationTimeInMillis();
            }
        }
        return minExpirationTimeInMillis;
    }

    /**
     * The latch starts at the device count, and each device gets exactly one task that counts it
     * down once. The return value is wall-clock milliseconds from the first queued task until all
     * have finished, for example 1500 if the slowest device took about that long.
     */
    private long subscribeInParallel(
            List<Device> availableDevices,
            final DeviceCallback callback,
            final List<ActivityProviderSubscription> subscriptions) throws InterruptedException {
        long startTime = System.currentTimeMillis();
        final CountDownLatch latch = new CountDownLatch(availableDevices.size());
        for (final Device device : availableDevices) {
            subscribeAndTrack(device, callback, subscriptions, latch);
        }
        latch.await();
        return System.currentTimeMillis() - startTime;
    }

    @Concurrency.ThreadSafe
    private static class RenewSubscriptionResult {
        private final boolean renewed;
        private final long minExpirationTimeInMillis;

        public RenewSubscriptionResult(boolean renewed, long minExpirationTimeInMillis) {
            this.renewed = renewed;
            this.minExpirationTimeInMillis = minExpirationTimeInMillis;
        }

        public boolean isRenewed() {
            return renewed;
        }

        public long getMinExpirationTimeInMillis() {
            return minExpirationTimeInMillis;
        }
    }

    /**
     * Receives registrar events. It acts only on descriptions whose sid equals the
     * activity-provider sid, and keeps each live holder's subscription list in step with devices
     * that gain or lose that service.
     */
    private class RegistrarCallbackService extends DefaultCallback implements RegistrarCb.Iface {
        @Override
        public void serviceAdded(final Device device, final Description serviceDescription,
                                 final String explorerId) throws TException {
            Log.debug(TAG,
                    "New service added : dev :" + WhisperLinkUtil.printDeviceUuid(device)
                            + ": desc :" + serviceDescription
            );

            // A null description is treated as not being a provider.
            boolean currentDeviceHasActivityProvider = serviceDescription != null
                    && ActivityProviderService.getActivityProviderServiceDescription().getSid()
                    .equals(serviceDescription.getSid());
            if (currentDeviceHasActivityProvider) {
                // Resubscription runs on the shared executor, so this callback returns without
                // making any provider calls.
                subscriptionTaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (Map.Entry<String, SubscriptionCallbackHolder> entry : subscriptionsForCallbacks
                                .entrySet()) {
                            String callbackSid = entry.getKey();
                            SubscriptionCallbackHolder subscriptionHolder = entry.getValue();
                            // Holders whose tracked subscription has expired are left in the map
                            // but are not resubscribed to the new device.
                            if (expirationTracker.isExpired(callbackSid, System.currentTimeMillis(),
                                    WAIT_TIME_FOR_SUBSCRIPTION_EXPIRATION)) {
                                Log.info(TAG, "Subscription expired for Callback :" + callbackSid);
                            } else {
                                // Subscribes this holder's callback to the new device, also
                                // requesting its current activities. The holder stays locked for
                                // the duration of that remote call.
                                subscriptionHolder.subscribeToDevice(device);
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void serviceRemoved(final Device device, final Description description,
                                   final String explorerId) throws TException {
            // Events with a null device or description, or for any other service, are ignored.
            if (device == null
                    || description == null
                    || !(ActivityProviderService.getActivityProviderServiceDescription().getSid()
                    .equals(description.getSid()))) {
                return;
            }

            Log.debug(TAG, "Activity provider removed : dev :"
                    + WhisperLinkUtil.printDeviceUuid(device));
            // Only the local records are dropped. No cancel is sent to the device whose provider
            // went away.
            for (Map.Entry<String, SubscriptionCallbackHolder> entry : subscriptionsForCallbacks.entrySet()) {
                SubscriptionCallbackHolder subscriptionHolder = entry.getValue();
                subscriptionHolder.removeSubscriptionFromDevice(device.getUuid());
            }

        }

        @Override
        public void searchComplete(String explorerId) throws TException {
        }

        @Override
        public void discoveryComplete(String explorerId) throws TException {
        }

        @Override
        public TProcessor createProcessor() {
            // Registrar callbacks arriving at defaultCallbackHandler are dispatched to this object
            // through the RegistrarCb processor.
            return new RegistrarCb.Processor(this);
        }

        @Override
        public Object getProcessorImpl() {
            return this;
        }
    }

    @Concurrency.ThreadSafe
    private static class SubscriptionCallbackHolder {
        @Concurrency.GuardedBy("this")
        private final List<ActivityProviderSubscription> subscriptions;
        @Concurrency.GuardedBy("this")
        private final DeviceCallback callback;

        public SubscriptionCallbackHolder(List<ActivityProviderSubscription> subscriptions,
                                          DeviceCallback callback) {
            this.subscriptions = subscriptions;
            this.callback = callback;
        }

        /**
         * Snapshots the list under the lock and makes the remote calls without it, then writes the
         * results back. A subscription to an unreachable publisher is kept unchanged and does not
         * affect the minimum. A failed renewal keeps the old subscription, and its old expiration
         * still counts. Expirations of 0 or less are ignored. For example, A unreachable, B
         * renewed to 60000 and C failed with an old 30000 give a minimum of 30000 and renewed
         * true.
         */
        public RenewSubscriptionResult renewSubscriptions() {
            List<ActivityProviderSubscription> renewedSubscriptions;
            long minExpirationTimeInMillis;
            List<ActivityProviderSubscription> subscriptionsCopy;
            synchronized (this) {
                subscriptionsCopy = new ArrayList<ActivityProviderSubscription>(subscriptions);
            }
            Log.info(TAG, "renewSubscriptions - #Subscriptions :" + subscriptions.size());
            renewedSubscriptions = new ArrayList<ActivityProviderSubscription>();
            minExpirationTimeInMillis = Long.MAX_VALUE;
            // A registrar error makes getUnavailableDevices return null. In that case every
            // publisher is treated as reachable.
            List<Device> unreachableDevices = getUnavailableDevices();
            if (unreachableDevices == null) {
                unreachableDevices = new ArrayList<Device>();
            }
            for (ActivityProviderSubscription subscription : subscriptionsCopy) {
                Device publisher = subscription.getPublisher();
                boolean isUnreachable = false;
                for (Device device : unreachableDevices) {
                    // Publishers are matched to unavailable devices by uuid only.
                    if (device.getUuid().equals(publisher.getUuid())) {
                        isUnreachable = true;
                        break;
                    }
                }
                if (isUnreachable) {
                    Log.debug(TAG, "Publisher :" + WhisperLinkUtil.printDeviceUuid(publisher) +
                            " is unreachable. Keeping old subscription to try again next time.");
                    renewedSubscriptions.add(subscription);
                } else {
                    Connection<ActivityProvider.Iface, ActivityProvider.Client> providerConnection =
                            null;
                    ActivityProviderSubscription renewedSubscription = null;
                    try {
                        // Connects to the device record the registrar currently holds for the
                        // publisher's uuid, not to the publisher object stored in the
                        // subscription.
                        providerConnection =
                                new Connection<ActivityProvider.Iface, ActivityProvider.Client>(
                                        WhisperLinkUtil.getDevice(publisher.getUuid()),
                                        ActivityProviderService
                                                .getActivityProviderServiceDescription(),
                                        new ActivityProvider.Client.Factory());
                        ActivityProvider.Iface remoteProvider = providerConnection.connect();
                        renewedSubscription = remoteProvider.renewSubscription(subscription
                                .getSubscriptionId());
                    } catch (Exception e) {
                        Log.error(TAG,
                                "Failed to connect to activity provider (for subscription renewal) for device :"
                                        + subscription.getPublisher().uuid, e);
                    } finally {
                        if (providerConnection != null) {
                            providerConnection.close();
                        }
                    }
                    final long expirationTimeInMillis;
                    if (renewedSubscription != null) {
                        renewedSubscriptions.add(renewedSubscription);
                        expirationTimeInMillis = renewedSubscription.getExpirationTimeInMillis();
                    } else {
                        renewedSubscriptions.add(subscription);
                        expirationTimeInMillis = subscription.getExpirationTimeInMillis();
                        Log.error(TAG, "Renewal failed for subcription :" + subscription + "." +
                                " Still keeping the old subscription to try again later.");
                    }
                    if (expirationTimeInMillis > 0
                            && expirationTimeInMillis < minExpirationTimeInMillis) {
                        minExpirationTimeInMillis = expirationTimeInMillis;
                    }
                }
            }
            // MAX_VALUE remains when no reachable subscription gave a positive expiration, for
            // example when every publisher is unreachable. It is mapped to 0 so the result reports
            // a failure.
            if (minExpirationTimeInMillis == Long.MAX_VALUE) {
                Log.error(TAG, "minExpirationTime is not set. No renewal was successful.");
                minExpirationTimeInMillis = 0;
            }
            // Each snapshot entry adds exactly one entry to renewedSubscriptions, so the list is
            // non-empty whenever the snapshot was. In practice, renewal therefore depends on a
            // positive minimum.
            boolean renewed = !renewedSubscriptions.isEmpty()
                    && minExpirationTimeInMillis > 0;
            if (renewed) {
                synchronized (this) {
                    // Position i in renewedSubscriptions matches position i in the snapshot. Each
                    // original entry is looked up with indexOf, so entries removed meanwhile (for
                    // example by serviceRemoved) are skipped, and entries added meanwhile are left
                    // untouched.
                    for (int i = 0; i < subscriptionsCopy.size(); i++) {
                        int index = subscriptions.indexOf(subscriptionsCopy.get(i));
                        if (index >= 0) {
                            subscriptions.set(index, renewedSubscriptions.get(i));
                        }
                    }
                }
            }
            return new RenewSubscriptionResult(renewed, minExpirationTimeInMillis);
        }

        /**
         * Copies the list under the lock, then cancels each subscription remotely without holding
         * it. A failure on one subscription is logged and the loop continues. The list itself is
         * not cleared; the caller drops the whole holder.
         */
        public void cancelSubscriptions() {
            List<ActivityProviderSubscription> subscriptionsCopy;
            synchronized (this) {
                subscriptionsCopy = new ArrayList<ActivityProviderSubscription>(subscriptions);
            }
            for (ActivityProviderSubscription subscription : subscriptionsCopy) {
                Connection<ActivityProvider.Iface, ActivityProvider.Client> providerConnection =
                        null;
                try {
                    providerConnection =
                            new Connection<ActivityProvider.Iface, ActivityProvider.Client>(
                                    subscription.getPublisher(),
                                    ActivityProviderService
                                            .getActivityProviderServiceDescription(),
                                    new ActivityProvider.Client.Factory());
                    Log.debug(TAG, "Cancelling Subscription to  :" +
                            WhisperLinkUtil.printDeviceUuid(subscription.getPublisher()));
                    ActivityProvider.Iface remoteProvider = providerConnection.connect();
                    remoteProvider.cancelSubscription(subscription.getSubscriptionId());
                } catch (WPTException e) {
                    Log.error(TAG, "Connection to Activity Provider failed when cancelling subscription. " +
                            "Reason :" + e.getType() + ". Subscription :" + subscription);
                } catch (Exception e) {
                    Log.error(TAG,
                            "Failed to connect to activity provider (for cancelling subscription) for device :"
                                    + subscription.getPublisher().uuid + ". Message :" + e.getMessage());
                } finally {
                    if (providerConnection != null) {
                        providerConnection.close();
                    }
                }

            }
        }

        /**
         * Synchronized for the whole call, including the remote subscribe, so concurrent adds and
         * removals on this holder wait for it. A null result leaves the list unchanged.
         */
        public synchronized void subscribeToDevice(Device device) {

            ActivityProviderSubscription subscription = ActivityRegistrarService
                    .subscribeToDevice(device, callback, true);
            if (subscription != null) {
                subscriptions.add(subscription);
            } else {
                Log.debug(TAG, "Can't subscribe to device=" + WhisperLinkUtil.printDeviceUuid(device));
            }
        }

        /**
         * Null or empty uuids are ignored. Every entry whose publisher has the uuid is removed,
         * not just the first.
         */
        public synchronized void removeSubscriptionFromDevice(String uuid) {
            if (StringUtil.isEmpty(uuid)) {
                return;
            }

            Iterator<ActivityProviderSubscription> subsIter = subscriptions.iterator();
            while (subsIter.hasNext()) {
                ActivityProviderSubscription s = subsIter.next();
                if (s.getPublisher().getUuid().equals(uuid)) {
                    Log.debug(TAG, "Removing subscription for :"
                            + WhisperLinkUtil.printDeviceUuid(s.getPublisher()) + ": for callback :"
                            + WhisperLinkUtil.printDeviceCallback(callback));
                    subsIter.remove();
                }
            }
        }

        /**
         * The callback's device is replaced only when the new device is non-null and the callback
         * currently points at the local device. Callbacks on remote devices are never changed.
         */
        public synchronized void updateLocalCallbackDevice(Device updatedLocalDevice) {
            if (updatedLocalDevice != null
                    && WhisperLinkUtil
                    .isLocalDevice((callback.getDevice()))) {
                Log.debug(TAG, "Updated callbck device");
                callback.setDevice(updatedLocalDevice);
            }
        }

        /**
         * Asks the registrar for devices marked unavailable that match the given sid string. It
         * returns null, not an empty list, on a TException.
         */
        private List<Device> getUnavailableDevices() {
            List<Device> unavailableDevices;
            Connection<Registrar.Iface, Registrar.Client> regConn = null;
            try {
                regConn = WhisperLinkUtil.getRegistrarConnection();
                Registrar.Iface registrar = regConn.connect();
                DescriptionFilter descriptionFilter = new DescriptionFilter();
                descriptionFilter.setUnavailable(true);
                descriptionFilter.setSid("amzn.act.sub");
                unavailableDevices = registrar
                        .getKnownDevices(descriptionFilter);

            } catch (TException e) {
                Log.error(TAG, "Exception when getting known devices from registrar", e);
                unavailableDevices = null;
            } finally {
                if (regConn != null) {
                    regConn.close();
                }
            }
            return unavailableDevices;
        }

    }

    @Override
    public Description getSystemServiceDescription() {
        return ActivityRegistrarUtil.getInstance()
                .getActivityRegistrarServiceDescription();
    }

    @Override
    public TProcessor createProcessor() {
        // Incoming ActivityRegistrar Thrift calls are dispatched to this instance.
        return new ActivityRegistrar.Processor(this);
    }

    @Override
    public Object getProcessorImpl() {
        return this;
    }

    @Override
    public void handleSystemTimeChange() {
        // A system clock change is forwarded to the tracker, which holds the wall-clock start
        // times.
        expirationTracker.handleSystemTimeChange();
    }

    @Override
    public void onNetworkConnected(String externalChannelId) {
        Log.debug(TAG, "onNetworkConnected:" + externalChannelId);
        Device updatedLocalDevice = WhisperLinkUtil.getLocalDevice(true);
        for (Map.Entry<String, SubscriptionCallbackHolder> entry : subscriptionsForCallbacks.entrySet()) {
            final String callbackSid = entry.getKey();
            if (expirationTracker.isExpired(callbackSid, System.currentTimeMillis(),
                    WAIT_TIME_FOR_SUBSCRIPTION_EXPIRATION)) {
                Log.debug(TAG, "Skip checking callbck for expired subscription :" + callbackSid);
            } else {
                SubscriptionCallbackHolder subscriptionHolder = entry.getValue();
                subscriptionHolder.updateLocalCallbackDevice(updatedLocalDevice);
            }
        }
    }

    @Override
    public void onNetworkDisconnected(String externalChannelId) {
        Log.debug(TAG, "onNetworkDisconnected:" + externalChannelId);
    }
}
