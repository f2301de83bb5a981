/*
 * Discovers remote devices and announces this device through a cloud gateway connection. Lifecycle
 * calls, network callbacks and route callbacks change a three-valued state under this object's
 * lock. They queue work on a one-thread executor, so handler registration, device registration,
 * searches and device removal run in the order they were requested. Registering the local device
 * and its services, or only updating its availability, happens when a gateway monitor has reported
 * the connection up. It is followed by a search and by status announcements, which a three-thread
 * pool sends over per-device connections. Incoming announcements on a fixed channel are parsed
 * from JSON and either resolved against cached service hashes or answered with a full account
 * search.
 */
package com.amazon.whisperlink.core.android.explorers;

import amazon.communication.BlockingConnectionListener;
import amazon.communication.CommunicationFactory;
import amazon.communication.ConnectionAcquisitionFailedException;
import amazon.communication.GatewayConnectivity;
import amazon.communication.Message;
import amazon.communication.MessageFactory;
import amazon.communication.MessageHandler;
import amazon.communication.MissingCredentialsException;
import amazon.communication.RegistrationFailedException;
import amazon.communication.TCommServiceDownException;
import amazon.communication.TimeoutException;
import amazon.communication.connection.CompressionOption;
import amazon.communication.connection.Connection;
import amazon.communication.connection.ConnectionClosedDetails;
import amazon.communication.connection.Policy;
import amazon.communication.identity.DeviceIdentity;
import amazon.communication.identity.EndpointIdentity;
import amazon.communication.identity.EndpointIdentityFactory;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.amazon.client.metrics.NullMetricEvent;
import com.amazon.dp.discovery.DeviceInfo;
import com.amazon.dp.discovery.GetDevicesInput;
import com.amazon.dp.discovery.GetDevicesOutput;
import com.amazon.dp.discovery.RegisterOutput;
import com.amazon.dp.discovery.UpdateStatusInput;
import com.amazon.dp.discovery.client.DiscoveryClientFactory;
import com.amazon.dp.discovery.client.NonRetryableException;
import com.amazon.dp.discovery.client.RetryableException;
import com.amazon.whisperlink.annotation.Concurrency;
import com.amazon.whisperlink.core.android.explorers.util.DPDiscoveryServiceUtil;
import com.amazon.whisperlink.core.android.explorers.util.DiscoveryUtil;
import com.amazon.whisperlink.internal.DescriptionProvider;
import com.amazon.whisperlink.internal.DiscoveryStore;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.internal.ServiceUpdate;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.platform.listener.InetRouteChangeListener;
import com.amazon.whisperlink.port.android.transport.tcomm.TCommRoute;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.SimpleFilter;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.TaskExecutor;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.TException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link Explorer} implementation for discovering devices in cloud.
 *
 * Discovers devices available through the gateway. Registers and updates the service descriptions
 * of this device on gateway connection initialization. Discovers other devices and their services
 * on search. Listens to gateway connection changes.
 *
 */
public class CloudExplorer implements InetRouteChangeListener, Explorer, MessageHandler {

    private static final String TAG = "CloudExplorer";

    private static final String EXPLORER_ID = "tcomm";

    /**
     * Source and id names passed in every NullMetricEvent created here, for opening connections
     * and for sending announcements.
     */
    private static final String METRICS_SOURCE_NAME = "TCommDiscoveryAnnouncement";

    private static final String METRICS_ID = "Whisperlink";

    /**
     * The same channel is used to register the handler for incoming status announcements and to
     * send this device's announcements to others.
     */
    public static final int ANNOUNCEMENT_CHANNEL = 11119;

    /**
     * Thread count of announcerPool, so up to three outgoing-announcement or incoming-message
     * tasks can run at once.
     */
    private static final int NUM_NOTIFICATIONS_THREAD = 3;

    private Context context;

    /**
     * Has one worker, so the tasks queued on it run one at a time in submission order; stop() and
     * disableDiscoveredDevices depend on that order.
     */
    private TaskExecutor singleThreadedExecutor;

    /**
     * Written by the gateway monitor callbacks and by the monitor registration task, and read by
     * tasks on other threads; volatile so those reads see the latest write without taking the
     * lock.
     */
    private volatile boolean gatewayConnectionAvailable = false;

    /**
     * Runs outgoing announcements and incoming message handling, so waits for per-device
     * connections do not hold up the single-threaded queue.
     */
    private TaskExecutor announcerPool;

    /**
     * Created only when null in initialize, so calling initialize again does not register a second
     * monitor.
     */
    private GatewayMonitor gatewayMonitor;

    /**
     * ACTIVE is reported as ONLINE, OFFLINE as OFFLINE and IDLE as IDLE; read and written under
     * this object's lock.
     */
    private State state;

    /**
     * Taken from the provider in start; holds previously discovered services and the
     * hash-to-services lookup used by onMessage.
     */
    private DiscoveryStore discoveryStore;

    private DescriptionProvider provider;

    /**
     * Upper bound, in milliseconds, on waiting for a per-device connection to open before an
     * announcement is sent.
     */
    private static final int CONNECTION_TIMEOUT_IN_MILLIS = 30 * 1000;

    /**
     * Attempt limit shared by every retry loop in this class; handleRetryableException records its
     * metric when the count reaches this value.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * Pause of 2000 ms after each failed attempt in the retry loops.
     */
    private static final long RETRY_TIMEOUT =  TimeUnit.SECONDS.toMillis(2);

    /**
     * Local device and services from the last successful registration. It is null until one
     * succeeds, and while it is null isAccountChanged, isDeviceInfoChanged and isServicesChanged
     * all report a change.
     */
    @Concurrency.GuardedBy("this")
    private DeviceServices lastRegisteredDeviceServices;

    /**
     * True from the moment registerOrUpdate queues a task until that task starts, so requests that
     * arrive in between are served by the one queued task.
     */
    @Concurrency.GuardedBy("this")
    private boolean registerDeviceTaskScheduled = false;

    /**
     * Supplies the local registered services and the known devices; assigned in the public start.
     */
    private Registrar.Iface registrar;

    private static enum State { ACTIVE, IDLE, OFFLINE }

        /**
     * Initializes the explorer.
     *
     * This includes:
     * <ul>
     *     <li>Initializing single threaded Executor</li>
     *     <li>Initializing multi threaded Executor for handling notifications</li>
     *     <li>Registering gateway connection monitor</li>
     *     <li>Subscribing to Inet route changes</li>
     * </ul>
     *
     * @param platformObject implementation specific platform object. For android, this is
     *                       an object of type {@link android.content.Context}
     *
     */
    @Override
    public synchronized void initialize(Object platformObject) {
        // The platform object is cast without a check, so anything other than an Android Context
        // throws ClassCastException here.
        context = (Context) platformObject;
        singleThreadedExecutor = new TaskExecutor("CloudExplorer-SingleThreaded");
        // One thread, so queued tasks never overlap and keep their submission order.
        singleThreadedExecutor.initialize(1);
        // Starting IDLE keeps isActive false, so the first start call is not skipped.
        state = State.IDLE;
        announcerPool = new TaskExecutor("CloudExplorer-Announcer");
        // Created before the monitor below so that announcement tasks always have a pool to run
        // on.
        announcerPool.initialize(NUM_NOTIFICATIONS_THREAD);

        // register() queues its work on singleThreadedExecutor, which is why the executor must be
        // created first.
        if (gatewayMonitor == null) {
            gatewayMonitor = new GatewayMonitor(context);
            gatewayMonitor.register();
        }
        // Registers this object for the platform's listener callbacks, which reach
        // onNetworkConnected, onNetworkDisconnected and onInetRouteChanged below.
        PlatformManager.getPlatform().registerListener(this);
        Log.info(TAG, "Registered INET route change listener");
    }

    /**
     * Starts the explorer.
     *
     * @param provider the description provider capable of producing discovered
     *                 Descriptions
     * @param registrar the registrar where all the services/devices discovered by this
     *                  app are collected
     * @param serviceUpdate packaged list of all services currently known to this explorer and
     *              the record of any recent changes to it
     *
     */
    @Override
    public synchronized void start(DescriptionProvider provider, Registrar.Iface registrar, ServiceUpdate serviceUpdate) {
        // A second start while ACTIVE returns here, leaving the provider, registrar and store from
        // the first call in place.
        if (isActive()) {
            Log.info(TAG, "CloudExplorer is already started, skip");
            return;
        }
        // These fields must be set before the private start queues any task, because those tasks
        // read them.
        this.provider = provider;
        this.registrar = registrar;
        this.discoveryStore = provider.getDiscoveryStore();
        // Only the added services are passed, and the private start does not read them; the
        // registration task re-reads local services from the registrar.
        start(serviceUpdate.addedServices);
    }

    /**
     * The set argument is never read; onNetworkConnected passes null.
     */
    private synchronized void start(Set<Description> serviceUpdate) {
        if (isActive()) {
            Log.info(TAG, "CloudExplorer is already started, skip");
            return;
        }

        // Without Wi-Fi or Ethernet the state is left unchanged, so a later onNetworkConnected
        // call has to start the explorer.
        if (!isNetworkConnected()) {
            Log.info(TAG, "Not starting Cloud explorer due to no network connectivity.");
            return;
        }

        // The state must be ACTIVE before the queued task runs, because the task maps it to ONLINE
        // and only then searches.
        this.state = State.ACTIVE;
        Log.info(TAG, "Starting Cloud explorer");
        // Queued ahead of the registration task on the same one-thread executor, so the message
        // handler is registered first.
        startListeningForAnnouncements();
        registerOrUpdate(false);
    }

    /**
     * Counts only Ethernet and Wi-Fi as connected; an active mobile network, for example, returns
     * false.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Without a connectivity service the explorer cannot confirm a network, so it reports
        // none.
        if (connectivityManager == null) {
            Log.error(TAG, "isNetworkConnected: returning false: No connectivity manager found");
            return false;
        }

        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if(activeNetInfo == null){
            Log.debug(TAG, "isNetworkConnected: returning false: No active network");
            return false;
        }

        int type = activeNetInfo.getType();
        Log.debug(TAG, "isNetworkConnected: current active network: " + type + " " + activeNetInfo.getTypeName());

        return type == ConnectivityManager.TYPE_ETHERNET ||
                type == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Runs on the single-threaded executor and registers this object as the handler for the
     * announcement channel, with up to MAX_RETRIES attempts.
     */
    private void startListeningForAnnouncements() {
        singleThreadedExecutor.execute(new Runnable() {

            @Override
            public void run() {
                int numTries = 0;
                while(numTries < MAX_RETRIES) {
                    try {
                        CommunicationFactory.getCommunicationManager(context)
                                .registerMessageHandler(ANNOUNCEMENT_CHANNEL, CloudExplorer.this);
                        Log.debug(TAG, "Successfully registered discovery message handler in channel :" + ANNOUNCEMENT_CHANNEL);
                        return;
                    } catch (RegistrationFailedException e) {
                        Log.warning(TAG, "Exception when running. Attempts :" + numTries, e);
                        // Failures at counts 0, 1 and 2 return 1, 2 and 3; at 3 the
                        // REGISTRATION_FAILURE metric is recorded and the loop ends with no
                        // handler registered.
                        numTries = handleRetryableException(e, numTries, "REGISTRATION_FAILURE");
                    }
                }
            }
        });
    }

    /**
     * Queued on the same executor as registration, so deregistration runs after any registration
     * queued before it.
     */
    private void stopListeningForAnnouncements() {
        singleThreadedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                int numTries = 0;
                while(numTries < MAX_RETRIES) {
                    try {
                        CommunicationFactory.getCommunicationManager(context)
                                .deregisterMessageHandler(ANNOUNCEMENT_CHANNEL);
                        Log.debug(TAG, "Successfully deregistered discovery message handler from channel :" + ANNOUNCEMENT_CHANNEL);
                        return;
                    } catch (RegistrationFailedException e) {
                        Log.warning(TAG, "Exception when running. Attempts :" + numTries, e);
                        // Same count sequence as registration: three failures, each followed by a
                        // 2 s pause, then the metric and the end of the loop.
                        numTries = handleRetryableException(e, numTries, "REGISTRATION_FAILURE");
                    }
                }
            }
        });
    }

    /**
     * Queues at most one waiting register/update task. The flag is checked and set under the lock
     * held by this method and cleared when the task starts, so later requests either join the
     * waiting task or queue a new one.
     */
    private synchronized void registerOrUpdate(final boolean forceRegister) {
        Log.debug(TAG, "Request to register services");
        if (registerDeviceTaskScheduled) {
            Log.debug(TAG, "Already scheduled to register services");
            return;
        }
        singleThreadedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Cleared before any work, so a request made while this run is in progress queues
                // a fresh run instead of being lost.
                synchronized (CloudExplorer.this) {
                    registerDeviceTaskScheduled = false;
                }
                // With no gateway connection nothing is sent; onGatewayConnectionEstablished calls
                // registerOrUpdate again once the connection is up.
                if (!gatewayConnectionAvailable) {
                    Log.info(TAG, "Gateway connection not ready when requesting to register/update services");
                    return;
                }
                // Read when the task runs, not when it is queued, so state changes made just after
                // queuing, as in stop(boolean), are the ones reported.
                String availability = getAvailability();
                List<Description> services = null;
                try {
                    services = registrar.getLocalRegisteredServices();
                } catch (TException e) {
                    Log.error(TAG, "Could not obtain services for registering", e);
                    // If local services cannot be read, the device is reported OFFLINE and
                    // services stay null, which skips the services comparison below.
                    availability = "OFFLINE";
                }
                Log.debug(TAG, "Request to register services, gateway connection ready :" + availability + ":" + services);
                // Full registration happens when forced, when the local device differs from the
                // last registered one, or when the services hash differs; otherwise only
                // availability is sent. On the first run lastRegisteredDeviceServices is null, so
                // isDeviceInfoChanged is true and registration is chosen.
                if (forceRegister || isDeviceInfoChanged() || (services != null && isServicesChanged(services))) {
                    Log.info(TAG, "Gateway connection established. Updating availability and services :" + availability);
                    // executeGatewayTask runs on this executor thread through all its retries, so
                    // later queued tasks wait until it finishes.
                    executeGatewayTask(new RegisterDeviceTask(availability, services, WhisperLinkUtil.getLocalDevice(true)));
                } else {
                    Log.info(TAG, "Gateway connection established. Updating availability to :" + availability);
                    executeGatewayTask(new UpdateAvailabilityTask(availability));
                }

                // Searching runs inline on this thread and only while ONLINE, so it comes after
                // registration and never runs for IDLE or OFFLINE.
                if ("ONLINE".equals(availability)) {
                    searchWithGatewayConnection(true);
                }
                // The known devices are read here on the executor thread, before any later queued
                // removal task runs; only the sends move to the announcer pool.
                announceStatusToAllKnownDevices();
            }
        });
        // Set after execute, still inside this synchronized method; the task clears the flag under
        // the same lock, so the clear cannot happen before this line.
        registerDeviceTaskScheduled = true;
    }

    /**
    * Stops the explorer.
    *
    * @param internalDiscoveryOnly if this is true, the availability is reported as idle
    *                              instead of offline.
    */
    @Override
    public synchronized void stop(boolean internalDiscoveryOnly) {
        // Returns early unless ACTIVE, so no availability update is queued for an explorer that is
        // already stopped.
        if (!isActive()) {
            Log.info(TAG, "Cloud explorer is already stopped, skip");
            return;
        }
        // Queued before stop() queues the removal of the cloud devices, so that the availability
        // is announced to them. The task reads the availability once this method returns. stop()
        // must run while the state is still ACTIVE, because it returns early otherwise. It leaves
        // the state OFFLINE, and the next line may change it to IDLE.
        registerOrUpdate(false);
        stop();
        this.state = internalDiscoveryOnly ? State.IDLE : State.OFFLINE;
    }

    /**
     * Also called on network disconnect, which leaves the state OFFLINE without queuing an
     * availability update.
     */
    private synchronized void stop() {
        if (!isActive()) {
            Log.info(TAG, "Cloud explorer is already stopped, skip");
            return;
        }
        Log.info(TAG, "Stopping Cloud explorer");
        // Set before the queued work, so searches and re-announcements requested from now on are
        // dropped by their isActive checks.
        state = State.OFFLINE;
        // Both steps are queued on the single-threaded executor: the handler is deregistered
        // first, and the cloud devices are removed after that.
        stopListeningForAnnouncements();
        disableDiscoveredDevices();
    }

    /**
     * Gets an identifier for this explorer.
     *
     * @return a String identifier for this explorer
     */
    @Override
    public String getExplorerIdentifier() {
        return EXPLORER_ID;
    }

    /**
     * Gets the Transport identifiers associated with this Explorer.
     *
     * @return array of string identifiers for this explorer
     */
    @Override
    public String[] getAssociatedTransportIdentifiers() {
        // "cloud" is also the route key this class reads from and writes to device route maps.
        return new String[]{ "cloud" };
    }

    /**
    * Requests this explorer to make this device discoverable.
    *
    * @see Explorer#start(DescriptionProvider, Registrar.Iface, ServiceUpdate).
    */
    @Override
    public void makeDiscoverable() {
        // Sets ACTIVE directly, without the network check or handler registration that start
        // performs.
        synchronized (this) {
            state = State.ACTIVE;
        }
        // The lock is released first; registerOrUpdate takes it again, and its task then reports
        // ONLINE and searches.
        registerOrUpdate(false);
    }

    /**
    * Requests this explorer to stop making this device discoverable.
    */
    @Override
    public void stopDiscoverable() {
        synchronized (this) {
            // The queued task then reports OFFLINE; if it takes the update path,
            // UpdateAvailabilityTask calls discoverableComplete.
            state = State.OFFLINE;
        }
        registerOrUpdate(false);
    }

    /**
    * Is the device associated with this Explorer discoverable?
    *
    * @return true if discoverable; false otherwise
    */
    @Override
    public boolean isDiscoverable() {
        // Returns true whatever the current state is.
        return true;
    }

    private synchronized boolean isActive() {
        return state == State.ACTIVE;
    }

    /**
     * Maps the state to the availability string sent to the gateway; for example, after stop(true)
     * the state is IDLE and "IDLE" is returned.
     */
    private synchronized String getAvailability() {
        String availability;
        switch (state) {
            case ACTIVE:
                availability = "ONLINE";
                break;
            case OFFLINE:
                availability = "OFFLINE";
                break;
            default:
                availability = "IDLE";
        }
        return availability;
    }

    /**
     * Initiates a search.
     *
     * When a device is found, a call to
     * {@link DescriptionProvider#deviceFound(Explorer, Device)} should be
     * initiated and , later, when a Description of a service that the device
     * exposes is found, a call to {@link DescriptionProvider#serviceFound} .
     *
     * @param accountOnly
     *            search for devices and services associated with the
     *            caller's account only
     * @see DescriptionProvider#deviceFound(Explorer, Device)
     * @see DescriptionProvider#serviceFound(Explorer, Description, Device)
     */
    @Override
    public synchronized void search(final boolean accountOnly) {
        // Searches are accepted only while ACTIVE.
        if (!isActive()) {
            Log.warning(TAG, "Dropping search as explorer is not active");
            return;
        }
        // Queued behind any waiting registration; the gateway connection is checked only when the
        // search actually runs.
        singleThreadedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                searchWithGatewayConnection(accountOnly);
            }
        });
    }

    /**
     * Runs on the caller's thread, which is the single-threaded executor in both call sites, and
     * blocks through the gateway retries.
     */
    private void searchWithGatewayConnection(boolean accountOnly) {
        if (!gatewayConnectionAvailable) {
            Log.warning(TAG, "Dropping search as gateway connection is not available");
            return;
        }
        GetDevicesTask getDevicesTask = new GetDevicesTask(context, accountOnly);
        executeGatewayTask(getDevicesTask);
        // Null when no attempt succeeded; in that case, and when the list is empty, the method
        // returns without calling searchComplete.
        List<DeviceInfo> devices = getDevicesTask.getDevices();
        if (devices == null || devices.isEmpty()) {
            Log.info(TAG, "No devies found");
            return;
        }

        Log.info(TAG, "Number of devices found before validation: " + devices.size());

        String localDeviceUuid = WhisperLinkUtil.getLocalDeviceUUID();
        Device localDevice = WhisperLinkUtil.getLocalDevice(true);
        for (DeviceInfo device : devices) {
            // Only records whose status is ONLINE are reported; all others are skipped.
            if (!"ONLINE".equals(device.getStatus())) {
                Log.debug(TAG, "device with id :" + device.getClientProvidedId() + ": is not available. Availability :" + device.getStatus());
                continue;
            }

            DeviceServices deviceServices = null;
            try {
                // A malformed record is counted, logged and skipped, and the rest of the list is
                // still processed.
                deviceServices = DPDiscoveryServiceUtil.buildDeviceServices(device);
            } catch (Exception e) {
                Log.metric(null, "MALFORMED_DEVICE_SERVICES", Log.LogHandler.Metrics.COUNTER, 1);
                Log.error(TAG, "Could not obtain device and services for :" + device.getClientProvidedId(), e);
                continue;
            }

            Device remoteDevice = deviceServices.getDevice();
            // The local device's own record is excluded by comparing UUIDs.
            if (localDeviceUuid.equals(remoteDevice.getUuid())) {
                Log.debug(TAG, "Found Local device with id :" + localDeviceUuid);
                continue;
            }
            Log.info(TAG, "Found device :" + WhisperLinkUtil.getFormattedDeviceUuid(remoteDevice) + ": availability :" + device.getStatus());
            handleDeviceFound(remoteDevice, localDevice, device, deviceServices, accountOnly);
        }
        provider.searchComplete(this);
    }

    /**
     * Reports the device to the provider, stores its services under its UUID and lets
     * DiscoveryUtil report the service differences.
     */
    private void handleDeviceFound(Device remoteDevice, Device localDevice, DeviceInfo deviceInfo, DeviceServices deviceServices, boolean accountOnly) {
        Log.debug(TAG, "Found device :" + WhisperLinkUtil.getFormattedDeviceUuid(remoteDevice) + ": availability :" + deviceInfo.getStatus());
        if (accountOnly && StringUtil.isEmpty(remoteDevice.getAccountHint())) {
            // Devices without an account hint take the local device's hint
            Log.debug(TAG, "Possible JS Device, setting account hint");
            remoteDevice.setAccountHint(localDevice.getAccountHint());
        }
        // Read before the device and its services are reported again, so diffServices compares the
        // list as it stood before this search.
        List<Description> lastDiscoveredServices = discoveryStore.getServices(remoteDevice.getUuid());
        provider.deviceFound(this, remoteDevice);
        DiscoveryStore.addToHashServiceMap(remoteDevice.getUuid(), deviceServices.getServices());
        DiscoveryUtil.diffServices(provider, this, remoteDevice, lastDiscoveredServices, deviceServices.getServices());
        Log.debug(TAG, "Completed discovery for device :" + WhisperLinkUtil.getFormattedDeviceUuid(remoteDevice) + ": services :" + deviceServices.getServices());
    }

    /**
     * Opens a connection to one remote device, sends the local status, and releases the
     * connection; any failure affects only this device.
     */
    private void announceStatusToDeviceWithGatewayConnection(Device remoteDevice, Description devMgrDescription, Device localDevice) {
        // The local device is never announced to itself.
        if (WhisperLinkUtil.isLocalDevice(remoteDevice)) {
            return;
        }

        // Null when the device has no usable cloud route or its URN does not describe a device,
        // and then nothing is sent.
        DeviceIdentity remoteEndpointIdentity = getDeviceIdentity(remoteDevice);
        if (remoteEndpointIdentity == null) {
            return;
        }

        Connection connection = null;
        try {
            // Blocks this pool thread for up to CONNECTION_TIMEOUT_IN_MILLIS while the connection
            // opens.
            connection = getConnection(remoteEndpointIdentity.getDeviceType(), remoteEndpointIdentity.getDeviceSerialNumber());
            // Adds the SSID to the local device's route before the announcement is built from that
            // device.
            DPDiscoveryServiceUtil.addSsidToDeviceRoute(localDevice, context);
            // The status flag comes from isActive at send time, and the local snapshot hash lets
            // the receiver resolve services from its cache without a search.
            StatusAnnouncement statusAnnouncement = new StatusAnnouncement(localDevice, discoveryStore.getLocalSnapshotHash(), isActive());
            connection.sendMessage(statusAnnouncement.getMessage(), ANNOUNCEMENT_CHANNEL, new NullMetricEvent(METRICS_ID, METRICS_SOURCE_NAME));
            Log.debug(TAG, "Notified device :" + remoteEndpointIdentity + ": availability :" + state);
        } catch (Exception e) {
            // Any failure for this device is counted and logged, and the caller's loop goes on to
            // the next device.
            Log.metric(null, "CLOUD_ANNOUNCEMENT_FAILURE", Log.LogHandler.Metrics.COUNTER, 1);
            Log.debug(TAG, "Could not notify device :" + WhisperLinkUtil.getFormattedDeviceUuid(remoteDevice) + ". Error :" + e.getMessage());
        } finally {
            // Released on both success and failure; getConnection has already released a
            // connection that never opened.
            if (connection != null) {
                connection.release();
            }
        }
    }

    /**
     * Builds the device identity from the URN inside the device's cloud route.
     */
    private DeviceIdentity getDeviceIdentity(Device remoteDevice) {

        if (!remoteDeviceHasTCommTransport(remoteDevice)) {
            Log.debug(TAG, "No TComm route to device :" + WhisperLinkUtil.getFormattedDeviceUuid(remoteDevice) + ": skipping service announcement update.");
            return null;
        }
        // Cannot be null here, because the check above requires a cloud route with a non-empty
        // URI.
        Route remoteDeviceRoute = remoteDevice.getRoutes().get("cloud");
        TCommRoute tcommRoute = new TCommRoute(remoteDeviceRoute.getUri());
        EndpointIdentity deviceIdentity = EndpointIdentityFactory.createFromUrn(tcommRoute.getTCommUrn());
        // The instanceof check is also false for a null result, so both cases return null.
        if (!(deviceIdentity instanceof DeviceIdentity)) {
            Log.debug(TAG, "Could not build device identity. Malformed URN in Route :" + tcommRoute);
            return null;
        }
        return (DeviceIdentity) deviceIdentity;
    }

    /**
     * Acquires a connection to the identified device and waits until it is open before returning
     * it.
     */
    private Connection getConnection(String deviceType, String deviceSerialNumber) throws ConnectionAcquisitionFailedException,
                                                                                                     MissingCredentialsException, TimeoutException, InterruptedException {
        BlockingConnectionListener connectionListener = new BlockingConnectionListener(null, CONNECTION_TIMEOUT_IN_MILLIS);
        DeviceIdentity deviceIdentity = EndpointIdentityFactory.createDeviceIdentity(deviceType, deviceSerialNumber);
        // Low latency not required and compression allowed, which suits small announcement
        // messages.
        Policy policy = new Policy.Builder().setIsLowLatencyNecessary(false)
                .setCompressionOption(CompressionOption.ALLOWED).build();
        // The returned connection may not be open yet; the wait below blocks until it opens or the
        // 30 s limit passes.
        Connection connection = CommunicationFactory.getCommunicationManager(context)
                .acquireConnection(deviceIdentity, policy, connectionListener);
        try {
            connectionListener.waitForConnectionOpen(connection, new NullMetricEvent(METRICS_ID, METRICS_SOURCE_NAME));
        } catch (TimeoutException | InterruptedException e) {
            // The caller gets no connection to release, so it is released here.
            connection.release();
            throw e;
        }
        return connection;
    }

    /**
     * True only for a non-null device with a non-empty cloud route URI; the routes field is tested
     * first, so a missing map returns false instead of failing in getRoutes().get.
     */
    private boolean remoteDeviceHasTCommTransport(Device remoteDevice) {
        return remoteDevice != null && remoteDevice.routes != null
                && remoteDevice.routes.containsKey("cloud")
                && !StringUtil.isEmpty(remoteDevice.getRoutes().get("cloud").getUri());
    }

    /**
     * Reads the devices that expose the device manager service, then hands the sending to
     * announcerPool.
     */
    private void announceStatusToAllKnownDevices() {
        final Description devMgrDescription = WhisperLinkUtil.getDeviceManagerServiceDescription();
        // Fetch all devices with DeviceMgr service, before a queued stop removes them.
        List<Device> knownDevices = null;
        try {
            // Filtered to devices that list the device manager's service id.
            knownDevices = registrar.getKnownDevices(new SimpleFilter.ServiceIdFilter(devMgrDescription.sid));
        } catch (Exception e) {
            // On failure knownDevices stays null, and the pool task logs this and returns.
            Log.error(TAG, "Exception when gettign known devices from registrar :", e);
        }
        final List<Device> remoteDevices = knownDevices;
        announcerPool.execute(new Runnable() {
            @Override
            public void run() {
                // The gateway flag is checked again at run time, since the connection may have
                // closed after this task was queued.
                if (!gatewayConnectionAvailable) {
                    Log.error(TAG, "Gateway connection is not available, skipping announce status");
                    return;
                }
                if (remoteDevices == null) {
                    Log.debug(TAG, "No known devices to notify");
                    return;
                }
                Device localDevice = WhisperLinkUtil.getLocalDevice(false);
                // Devices are announced one after another on a single pool thread, each waiting
                // for its own connection.
                for (Device remoteDevice : remoteDevices) {
                    announceStatusToDeviceWithGatewayConnection(remoteDevice, devMgrDescription, localDevice);
                }
            }
        });
    }

    /**
     * Queues the removal instead of running it inline.
     */
    private void disableDiscoveredDevices() {
        // Queued, so that a registration task queued before it announces to these devices first.
        singleThreadedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                disableDiscoveredDevicesNow();
            }
        });
    }

    /**
     * Reports every known device with a cloud route as lost to the provider, with no service
     * filter.
     */
    private void disableDiscoveredDevicesNow() {
        List<Device> remoteDevices = null;
        try {
            // A null filter asks for all known devices, not only those with the device manager
            // service.
            remoteDevices = registrar.getKnownDevices(null);
        } catch (Exception e) {
            Log.error(TAG, "Exception when getting known devices from registrar :", e);
        }
        // Nothing is reported when the registrar fails or knows no devices.
        if (remoteDevices == null || remoteDevices.isEmpty()) {
            Log.debug(TAG, "No known devices present. Not handling devices lost.");
            return;
        }

        for (Device device : remoteDevices) {
            // Devices without a cloud route were not found through this explorer and are left
            // alone.
            if (remoteDeviceHasTCommTransport(device)) {
                provider.deviceLost(this, device);
            }
        }

    }

    /**
     * Stops a search. Does nothing for this explorer.
     *
     * @see #search(boolean)
     */
    @Override
    public void stopSearch() {

    }

    /**
     * Indicates to the explorer that there is a new local service to be "discovered".
     * Does nothing for this explorer.
     *
     * @param service
     *            a service description which has {@link Description#local} set
     *            to true.
     */
    @Override
    public void addDiscoveryRecord(Description service) {
    }

    /**
     * See comments for {@link #addDiscoveryRecord(Description)}. The same
     * rules apply in the case of removal of a local service.
     *
     * @param service
     *            a local service description that is no longer available on the
     *            local device.
     */
    @Override
    public void removeDiscoveryRecord(Description service) {
    }

    /**
     * Shows if the explorer is a private one, that is, it won't reveal devices
     * and services exposed to other explorers.
     *
     * @return true if this is an internal exploer
     */
    @Override
    public boolean isExplorerPrivate() {
        // Returns false, so the devices and services this explorer finds are not hidden from other
        // explorers.
        return false;
    }

    /**
     * Returns whether this Explorer is enabled on this device.
     *
     * @return true is this explorer is enabled, else false.
     */
    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void announceDiscoveryRecords(ServiceUpdate services) {

    }

    /**
     * Request that this explorer re-announce all local services to the public.
     *  @param serviceUpdate
     *            packaged list of all services currently known to this explorer
     *            and the record of any recent changes to it
     * @param immediately
     *            if true, announce the services immediately, otherwise
     *            announce services according to this Explorer's policy of how
     *            frequently services should be announced.
     */
    @Override
    public synchronized void reAnnounceDiscoveryRecords(ServiceUpdate serviceUpdate, boolean immediately) {
        // Re-announcements are accepted only while ACTIVE.
        if (!isActive()) {
            Log.warning(TAG, "Dropping re-announcement as explorer is not active");
            return;
        }
        // When the account hint differs from the last registration, or nothing has been registered
        // yet, the store disables all devices found by this explorer before re-registering.
        if (isAccountChanged()) {
            discoveryStore.disableAllDevices(this);
        }
        // Ignoring the service update here
        registerOrUpdate(false);
    }

    /**
     * True when nothing has been registered yet or the local account hint differs from the
     * registered one, as compared by StringUtil.sameString.
     */
    private boolean isAccountChanged() {
        Device localDevice = WhisperLinkUtil.getLocalDevice(false);
        synchronized (this) {
             // The local device is fetched outside the lock; only the read of the last
             // registration is guarded.
             return lastRegisteredDeviceServices == null
				|| !StringUtil.sameString(lastRegisteredDeviceServices.getDevice().getAccountHint(), localDevice.getAccountHint());
        }
    }

    /**
     * True when nothing has been registered or the current local device is not equal to the
     * registered device.
     */
    private boolean isDeviceInfoChanged() {
        synchronized (this) {
            return !(lastRegisteredDeviceServices != null &&
                    WhisperLinkUtil.getLocalDevice(true).equals(lastRegisteredDeviceServices.getDevice()));
        }
    }

    /**
     * Compares snapshot hashes of the two service lists; for example, with no earlier registration
     * it returns true without computing any hash.
     */
    private synchronized boolean isServicesChanged(List<Description> services) {
        return lastRegisteredDeviceServices == null || !StringUtil.sameString(
                DiscoveryStore.getSnapshotHash(lastRegisteredDeviceServices.getServices()), DiscoveryStore.getSnapshotHash(services));
    }

    @Override
    public void clearDiscoveredCache() {

    }

    @Override
    public void onNetworkConnected(String identifier) {
        Log.debug(TAG, "Network connected");
        // Calls the private start, which checks the network, sets ACTIVE and queues handler
        // registration and the registration task, using the provider and registrar from the
        // earlier public start.
        start(null);
    }

    @Override
    public void onNetworkDisconnected(String identifier) {
        Log.debug(TAG, "Network disconnected");
        // Calls the private stop, so the state becomes OFFLINE and cloud devices are removed, but
        // no availability update is queued.
        stop();
    }

    @Override
    public void onMessage(EndpointIdentity sourceEndPoint, final Message message) {

        // The sender's device identity, in its non-account form, is used as the route string;
        // non-device senders yield null and their message is dropped.
        final String routeString = getUriFromEndpoint(sourceEndPoint);
        if (StringUtil.isEmpty(routeString)) {
            Log.warning(TAG, "Could not obtain a valid tcomm route from the source end point provided :" + sourceEndPoint);
            return;
        }

        // Parsing and the found-or-lost decision run on a pool thread, so this handler returns
        // without waiting for that work.
        announcerPool.execute(new Runnable() {
            @Override
            public void run() {
                StatusAnnouncement statusAnnouncement = new StatusAnnouncement(message);
                // Only a stored device is wanted here; a null result leads to a full search.
                final Device knownDevice = discoveryStore.getDevice(statusAnnouncement.getDeviceUUID(), false);
                boolean fullSearch = knownDevice == null;
                // A differing account hint triggers a full search only when both the message and
                // the stored device carry a hint.
                fullSearch = fullSearch || (statusAnnouncement.isAccountHintPresent()
                        && knownDevice.getAccountHint() != null
                        && !knownDevice.getAccountHint().equals(statusAnnouncement.getAccountHint()));
                final List<Description> servicesFromHash = discoveryStore.getServicesByHash(statusAnnouncement.getServicesHash());
                // For example, a known device with a matching hint whose hash maps to a cached
                // list skips the search and has its status applied with the cloud route rebuilt
                // from the sender.
                fullSearch = fullSearch || servicesFromHash == null || servicesFromHash.isEmpty();
                if (fullSearch) {
                    // search(true) queues an account-only search, which is dropped while the
                    // explorer is not ACTIVE.
                    search(true);
                    return;
                }
                // The route uses the sender's endpoint and the JSON header flag taken from the
                // payload.
                Device device = createDeviceWithTCommRouteFrom(knownDevice, routeString, statusAnnouncement.isJsonHeaderSupported());
                deviceStatusChanged(device, statusAnnouncement.getDeviceStatus(), servicesFromHash);
            }
        });
    }

    /**
     * An active status reports the device and the cached services as found; any other status
     * reports the device as lost.
     */
    public void deviceStatusChanged(Device device, boolean isDeviceActive, List<Description> servicesFromHash) {
        if (isDeviceActive) {
            deviceFound(device, servicesFromHash);
        } else {
            deviceLost(device);
        }
    }

    @Override
    public void onMessageFragment(EndpointIdentity sourceEndPoint, int id, Message message, boolean firstFragment) {
        // Fragmented messages are rejected by throwing instead of being put back together.
        throw new RuntimeException("Not expecting large messages > 16K for discovery announcement");
    }
    private String getUriFromEndpoint(EndpointIdentity sourceEndPoint) {
        if (!(sourceEndPoint instanceof DeviceIdentity)) {
            Log.warning(TAG, "Message not from device. Do not know about such end points. Endpoint :" + sourceEndPoint);
            return null;
        }

        DeviceIdentity deviceIdentity = (DeviceIdentity) sourceEndPoint;
        return deviceIdentity.toNonAccountEndpoint().toString();
    }

    /**
     * Builds a Device from knownDevice and puts in a cloud route whose URI comes from the sender's
     * endpoint.
     */
    private Device createDeviceWithTCommRouteFrom(Device knownDevice, String urlString, boolean jsonHeaderSupport) {
        TCommRoute tcommRoute = new TCommRoute(urlString, jsonHeaderSupport);
        Route route = new Route();
        route.setUri(tcommRoute.getUri());
        Log.debug(TAG, "Route obtained from Endpoint :" + route);
        Device discoveredDevice = new Device(knownDevice);
        discoveredDevice.putToRoutes("cloud", route);
        return discoveredDevice;
    }

    /**
     * Reports the device, then each cached service, then as lost any earlier service of this
     * device that is missing from the new list.
     */
    private void deviceFound(Device device, List<Description> newlyDiscoveredServices) {
        provider.deviceFound(this, device);
        for (final Description service : newlyDiscoveredServices) {
            provider.serviceFound(this, service, device);
        }
        Set<Description> servicesToRemove = getServicesToRemove(device.getUuid(), newlyDiscoveredServices);
        Log.debug(TAG, "Services to be found :" + newlyDiscoveredServices + ": to remove :" + servicesToRemove);
        for (final Description service: servicesToRemove) {
            provider.serviceLost(this, service, device);
        }
    }

    /**
     * For example, earlier services {A, B} and new services {B, C} give {A}; the comparison uses
     * the Description equals and hashCode methods.
     */
    private Set<Description> getServicesToRemove(String deviceUuid, List<Description> newlyDiscoveredService) {
        Set<Description> servicesToRemove = new HashSet<Description>();
        final List<Description> lastDiscoveredServices = discoveryStore.getServices(deviceUuid);
        servicesToRemove.addAll(lastDiscoveredServices);
        servicesToRemove.removeAll(newlyDiscoveredService);
        return servicesToRemove;
    }

    private void deviceLost(Device device) {
        provider.deviceLost(this, device);
    }

    /**
     * Wraps one JSON announcement payload: one constructor builds an outgoing payload from the
     * local device, and the other parses an incoming message.
     */
    private static final class StatusAnnouncement {

        private final static String deviceUUIDKey = "deviceUUID";

        private final static String servicesHashKey = "servicesHash";

        private final static String accountHintKey = "accountHint";

        private final static String deviceStatusKey = "deviceStatus";

        private final static String jsonSupportKey = "jsonSupport";

        private final static String inetUriKey = "inetUri";

        private final JSONObject payload;

        public StatusAnnouncement(Device device, String servicesSnapshotHash, boolean isDeviceActive) {
            payload = new JSONObject();
            try {
                payload.put(deviceUUIDKey, device.getUuid());
                payload.put(servicesHashKey, servicesSnapshotHash);
                payload.put(accountHintKey, device.getAccountHint());
                // Status and JSON support are stored as the strings "true" or "false", which
                // getDeviceStatus and isJsonHeaderSupported parse back with Boolean.valueOf.
                payload.put(deviceStatusKey, Boolean.valueOf(isDeviceActive).toString());
                // Outgoing announcements always state that JSON headers are supported.
                payload.put(jsonSupportKey, Boolean.TRUE.toString());
                // The inet URI is written into the payload, but none of the getters below reads
                // it.
                payload.put(inetUriKey, DPDiscoveryServiceUtil.buildInetUri(device));
            } catch (JSONException e) {
                // A JSON failure is counted and rethrown as IllegalArgumentException, which the
                // sender's catch-all in announceStatusToDeviceWithGatewayConnection absorbs.
                Log.metric(null, "MALFORMED_ANNOUNCEMENT_FORMAT", Log.LogHandler.Metrics.COUNTER, 1);
                throw new IllegalArgumentException("Invalid parameters. Could not create JSON.", e);
            }
        }

        private static final int BUFFER_SIZE = 1024;

        /**
         * Decodes the payload as UTF-8 in chunks of BUFFER_SIZE characters until read returns zero
         * or less; a 2500-character payload, for example, takes reads of 1024, 1024 and 452, then
         * -1.
         */
        public StatusAnnouncement(Message message) {
            try {
                Reader in = new InputStreamReader(message.getPayload(), "UTF-8");
                try {
                    final char[] buffer = new char[BUFFER_SIZE];
                    final StringBuilder out = new StringBuilder();
                    for (;;) {
                        int rsz = in.read(buffer, 0, buffer.length);
                        if (rsz <= 0) break;
                        out.append(buffer, 0, rsz);
                    }
                    payload = new JSONObject(out.toString());
                    Log.debug(TAG, "Payload from message :" + payload.toString());
                } finally {
                    // The reader is closed even when decoding or JSON parsing fails.
                    in.close();
                }
            } catch (Exception e) {
                // Every read or parse failure becomes IllegalArgumentException, which the pool
                // task in onMessage does not catch.
                throw new IllegalArgumentException("Invalid parameters. Could not create JSON.", e);
            }
        }

        /**
         * Each required-key getter throws IllegalStateException when its key is missing or the
         * value cannot be read as a string.
         */
        public String getDeviceUUID() {
            try {
                return payload.getString(deviceUUIDKey);
            } catch (JSONException e) {
                throw new IllegalStateException("Invalid state. Could not get device UUID from JSON.", e);
            }
        }

        public String getServicesHash() {
            try {
                return payload.getString(servicesHashKey);
            } catch (JSONException e) {
                throw new IllegalStateException("Invalid state. Could not get services hash from JSON.", e);
            }
        }

        public String getAccountHint() {
            try {
                return payload.getString(accountHintKey);
            } catch (JSONException e) {
                throw new IllegalStateException("Invalid state. Could not get account hash from JSON.", e);
            }
        }

        /**
         * Lets onMessage compare account hints only when the sender included one.
         */
        public boolean isAccountHintPresent() {
            return payload.has(accountHintKey);
        }

        public boolean getDeviceStatus() {
            try {
                // Boolean.valueOf returns true only for "true", ignoring case; any other string
                // gives false, meaning the sender is inactive.
                return Boolean.valueOf(payload.getString(deviceStatusKey));
            } catch (Exception e) {
                throw new IllegalStateException("Invalid state. Could not get device status from JSON.", e);
            }
        }

        /**
         * A payload without the jsonSupport key yields false, and the rebuilt route is then
         * created without JSON header support.
         */
        public boolean isJsonHeaderSupported() {
            boolean jsonHeaderSupported = false;
            if (payload.has(jsonSupportKey)) {
                try {
                    jsonHeaderSupported = Boolean.valueOf(payload.getString(jsonSupportKey));
                } catch (Exception e) {
                    throw new IllegalStateException("Invalid state. Could not get device status from JSON.", e);
                }
            }
            return jsonHeaderSupported;
        }

        public Message getMessage() {
            Log.debug(TAG, "Payload :" + payload.toString());
            // getBytes uses the platform default charset, which on Android is UTF-8 and so matches
            // the UTF-8 reader on the receiving side.
            return MessageFactory.createMessage(ByteBuffer.wrap(payload.toString().getBytes()));
        }
    }

    /**
     * Runs the task on the caller's thread until it returns true, the attempt limit is reached or
     * a non-retryable error occurs; exceptions of other types propagate to the caller.
     */
    private void executeGatewayTask(GatewayTask gatewayTask) {
        int numTries = 0;
        boolean taskExecuted = false;
        while(numTries < MAX_RETRIES && !taskExecuted) {
            try {
                taskExecuted = gatewayTask.execute();
            } catch (TCommServiceDownException e) {
                Log.warning(TAG, "TCommServiceDownException when updating status. Attempt #:" + numTries, e);
                // Service-down and retryable errors each cost one attempt and a 2 s pause, so
                // three such failures in a row end the loop.
                numTries = handleRetryableException(e, numTries, "DPDISCOVERY_COMMUNICATION_FAILURE");
            } catch (RetryableException e) {
                Log.warning(TAG, "RetryableException when updating status. Attempt #:" + numTries, e);
                numTries = handleRetryableException(e, numTries, "DPDISCOVERY_COMMUNICATION_FAILURE");
            } catch (NonRetryableException e) {
                // A non-retryable error is counted once and ends the loop at once, with no pause.
                Log.metric(null, "DPDISCOVERY_COMMUNICATION_FAILURE", Log.LogHandler.Metrics.COUNTER, 1);
                Log.error(TAG, "NonRetryableException when updating status.", e);
                break;
            }
        }
    }

    /**
     * Like executeGatewayTask but queued on the single-threaded executor, and every Exception is
     * treated as retryable.
     */
    private void performGatewayRegistration(final GatewayTask gatewayTask) {
        singleThreadedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                int numTries = 0;
                boolean taskExecuted = false;
                while (numTries < MAX_RETRIES && !taskExecuted) {
                    try {
                        taskExecuted = gatewayTask.execute();
                    } catch (Exception e) {
                        Log.warning(TAG, "TComm service not up. Attempts :" + numTries, e);
                        numTries = handleRetryableException(e, numTries, "REGISTRATION_FAILURE");
                    }
                }
            }
        });
    }

    /**
     * Sends the full local device and service list with the given availability and remembers what
     * was registered.
     */
    private class RegisterDeviceTask implements GatewayTask {

        private final String availability;

        private final List<Description> services;

        private final Device localDevice;

        public RegisterDeviceTask(String availability, List<Description> services, Device localDevice) {
            this.availability = availability;
            this.services = services;
            this.localDevice = localDevice;
        }

        @Override
        public boolean execute() throws RetryableException, NonRetryableException {
            // The SSID is added to the local device's route before the register input is built
            // from it.
            DPDiscoveryServiceUtil.addSsidToDeviceRoute(localDevice, context);
            RegisterOutput registerOutput = DiscoveryClientFactory.getClient(context).registerDeviceServices(
                    DPDiscoveryServiceUtil.buildRegisterInput(localDevice, services, availability));
            // A null or not-ok response becomes NonRetryableException, so executeGatewayTask stops
            // after this attempt.
            if (registerOutput == null || !registerOutput.isOk()) {
                throw new NonRetryableException("Could not register device services. Output is not ok.");
            }
            Log.info(TAG, "Registered successfully: " + availability);
            // Recorded only after a successful response, so the change checks compare against what
            // the gateway accepted.
            synchronized (CloudExplorer.this) {
                lastRegisteredDeviceServices = new DeviceServices(localDevice, services);
            }
            return true;
        }
    }

    /**
     * Sends only the availability string, leaving the registered device and services unchanged.
     */
    private class UpdateAvailabilityTask implements GatewayTask {

        private final String availability;

        public UpdateAvailabilityTask(String availability) {
            this.availability = availability;
        }

        @Override
        public boolean execute() throws RetryableException, NonRetryableException {
            UpdateStatusInput updateStatusInput = new UpdateStatusInput();
            updateStatusInput.setNamespace(DPDiscoveryServiceUtil.NAMESPACE);
            updateStatusInput.setAvailability(availability);
            // The response is not inspected; only exceptions count as failure.
            DiscoveryClientFactory.getClient(context).updateStatus(updateStatusInput);
            Log.info(TAG, "Updated successfully: " + availability);
            // Only the OFFLINE update reports discoverableComplete to the provider; ONLINE and
            // IDLE updates do not.
            if (availability.equals("OFFLINE")) {
                provider.discoverableComplete(CloudExplorer.this);
            }
            return true;
        }
    }

    /**
     * Receives gateway connection callbacks and keeps gatewayConnectionAvailable in step with
     * them.
     */
    private class GatewayMonitor implements GatewayConnectivity.GatewayConnectivityMonitor {

        private final Context context;

        /**
         * Set by RegisterGatewayMonitorTask once registration succeeds, so a retried task does not
         * register the monitor twice.
         */
        private volatile boolean registered = false;

        public GatewayMonitor(Context context) {
            this.context = context;
        }

        /**
         * Registration is queued, so initialize returns before the monitor is actually registered.
         */
        public void register() {
            performGatewayRegistration(new RegisterGatewayMonitorTask(this.context, this));
        }

        @Override
        public void onGatewayConnectionEstablished() {
            Log.info(TAG, "onGatewayConnectionEstablished");
            // The flag is set before registerOrUpdate so that the queued task sees the connection
            // as available.
            gatewayConnectionAvailable = true;
            // Now re-register or update service
            registerOrUpdate(false);
        }

        @Override
        public void onGatewayConnectionClosed(ConnectionClosedDetails connectionClosedDetails) {
            Log.info(TAG, "onGatewayConnectionClosed");
            // The state is left unchanged; queued and future tasks see the flag and skip their
            // gateway work.
            gatewayConnectionAvailable = false;
        }
    }

    /**
     * Registers the monitor once and sets the gateway flag when the connection is already up,
     * because no establish callback may follow for an existing connection.
     */
    private class RegisterGatewayMonitorTask implements GatewayTask {

        private final Context context;

        private final GatewayMonitor monitor;

        public RegisterGatewayMonitorTask(Context context, GatewayMonitor monitor) {
            this.context = context;
            this.monitor = monitor;
        }

        @Override
        public boolean execute() throws RetryableException, NonRetryableException, TCommServiceDownException {
            // If getting the connectivity object or registering throws, the flag stays false and
            // the next attempt tries again.
            if (!monitor.registered) {
                GatewayConnectivity gatewayConnectivity = CommunicationFactory.getGatewayConnectivity(context);
                Log.debug(TAG, "Obtained GatewayConnectivity");
                gatewayConnectivity.registerGatewayConnectivityMonitor(monitor);
                monitor.registered = true;
                Log.info(TAG, "Successfully registered gateway monitor.");
                // A failure to read the connection state is only logged; the flag then waits for
                // onGatewayConnectionEstablished.
                try {
                    Log.debug(TAG, "Gateway connection state:" + gatewayConnectivity.getGatewayConnectionState());
                    // State 2 means the gateway connection is up
                    if (gatewayConnectivity.getGatewayConnectionState() == 2) {
                        Log.debug(TAG, "Gateway connection present.");
                        gatewayConnectionAvailable = true;
                    }
                } catch (Exception e) {
                    Log.error(TAG, "Exception when trying to get gateway conn info", e);
                }
            }
            return true;
        }
    }

    /**
     * Fetches device records for one access level and keeps them for the caller to read after
     * execute.
     */
    private class GetDevicesTask implements GatewayTask {

        /**
         * Stays null until a call returns a non-null output.
         */
        private List<DeviceInfo> devices = null;

        private final Context context;

        private final boolean accountOnly;

        public GetDevicesTask(Context context, boolean accountOnly) {
            this.context = context;
            this.accountOnly = accountOnly;
        }

        @Override
        public boolean execute() throws RetryableException, NonRetryableException {
            GetDevicesInput getDevicesInput = new GetDevicesInput();
            getDevicesInput.setNamespace(DPDiscoveryServiceUtil.NAMESPACE);
            // Account-only searches ask for the CUSTOMER access level, and all others for
            // HOUSEHOLD.
            if (accountOnly) {
                getDevicesInput.setAccessLevel("CUSTOMER");
            } else {
                // assuming household if accountOnly is false.
                getDevicesInput.setAccessLevel("HOUSEHOLD");
            }
            GetDevicesOutput getDevicesOutput = DiscoveryClientFactory.getClient(context).getDevices(getDevicesInput);
            if (getDevicesOutput == null) {
                Log.metric(null, "DEVICE_OUTPUT_NULL", Log.LogHandler.Metrics.COUNTER, 1);
                Log.error(TAG, "Output from getDevices is null");
                // Returns false and leaves devices null, which the search treats as nothing found.
                return false;
            }
            devices = getDevicesOutput.getClients();
            return true;
        }

        public List<DeviceInfo> getDevices() {
            return devices;
        }
    }

    /**
     * A task returns true when its gateway work is done; thrown exceptions decide whether the
     * calling loop tries again.
     */
    private static interface GatewayTask {

        boolean execute() throws RetryableException, NonRetryableException, TCommServiceDownException;
    }

    /**
     * Passing true makes the queued task send a full registration even when the device and
     * services look unchanged.
     */
    public void onInetRouteChanged() {
        Log.info(TAG, "Received inet route change notification");
        registerOrUpdate(true);
    }

    /**
     * Sleeps RETRY_TIMEOUT and returns the attempt count plus one; the metric is recorded only
     * when the new count equals MAX_RETRIES, for example when moving from 2 to 3.
     */
    private int handleRetryableException(Exception e, int numOldTries, String metricLogTag) {
        int numTries = numOldTries + 1;
        try {
            Thread.sleep(RETRY_TIMEOUT);
        } catch (InterruptedException e1) {
            // An interrupted sleep is logged and not rethrown, and the retry count still advances.
            Log.error(TAG, "Interrupted when waiting for retry", e);
        }

        if (numTries == MAX_RETRIES) {
            Log.metric(null, metricLogTag, Log.LogHandler.Metrics.COUNTER, 1);
        }
        return numTries;
    }
}
