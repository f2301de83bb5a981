package com.amazon.whisperlink.core.android.explorers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.amazon.whisperlink.android.util.AccountUtil;
import com.amazon.whisperlink.android.util.DeviceUtil;
import com.amazon.whisperlink.android.util.RouteUtil;
import com.amazon.whisperlink.annotation.NotNull;
import com.amazon.whisperlink.core.android.explorers.util.AndroidMdnsUtil;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.TaskExecutor;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * AvahiMdnsImplementation is a Bridge class to avahi implementation. User invokes the public methods in this class
 * to start/stop avahi and mdns commands such as createService, search, resolve service etc.
 * 
 * It is also used as a callback for avahi to invoke. In case of search, when services are found, then browseCb() will be invoked by avahi. 
 * This class notifies MdnsExplorer when there is a new service being detected or an existing service to go down.
 * In case of resolve service, when resolve successful, then resolvedCb() is invoked.
 */
public class AvahiMdnsImplementation {
    static {
        // The native methods below bind to this library when the class loads. If it cannot be
        // loaded, class initialization fails.
        System.loadLibrary("avahiJni");
    }
    private static final long AVAHI_START_TIMEOUT_MILLIS = 10 * 1000;
    private static final String TAG = "AvahiMdnsImplementation";
    private static final int MAX_EXECUTOR_THREADS = 12; // too many threads will
                                                        // impact the
                                                        // performance. It
                                                        // becomes slower with
                                                        // more devices
    private static final long TOTAL_TIMEOUT = 5000; // total amount of time
                                                    // waiting before return
    private static final long TIMEOUT_BEFORE_FORCE = 2000; // total amount of
                                                           // time before using
                                                           // force to shutdown

    private static int sequenceNumber = AndroidMdnsUtil.createRandomSequence();

    private AndroidMdnsStore mMdnsStore;

    private final AtomicBoolean avahiStateTracker = new AtomicBoolean(false);
    /**
     * Read and written by the queued commands as they run, and cleared by cleanUp() once the
     * native loop is done with them.
     */
    private final Map<String, Integer> mTracker = new HashMap<String, Integer>(); // mapping
                                                                                  // sid
                                                                                  // and
                                                                                  // avahi
                                                                                  // group

    // callback from avahi server to the client 
    private AndroidMdnsExplorer mMdnsExplorer;

    private final Context mCtx;
    private Thread mAvahiServer;
    private final int mResolver;
    private int mServer;
    private int mBrowser;
    private int mPoll;
    private final TaskExecutor mExecutor;
    private final List<Runnable> mCmdQueue;
    private volatile boolean shallWaitForAvahiStart;

    AvahiMdnsImplementation(@NotNull Context ctx, @NotNull AndroidMdnsExplorer mdnsExplorer, @NotNull AndroidMdnsStore mdnsStore) {
        mCtx = ctx;
        mMdnsExplorer = mdnsExplorer;
        mMdnsStore = mdnsStore;
        // 0 marks an unset native handle; cleanUp returns the mutable handles to 0.
        mServer = mBrowser = mResolver = mPoll = 0;
        mExecutor = new TaskExecutor("AvahiMdnsImplementation");
        mCmdQueue = new ArrayList<Runnable>();
        // volatile because the server thread writes it while start() reads it on another thread.
        shallWaitForAvahiStart = false;
    }

    public AvahiMdnsImplementation(@NotNull Context ctx, @NotNull AndroidMdnsExplorer mdnsExplorer) {
        this(ctx, mdnsExplorer, new AndroidMdnsStore());
    }

    public boolean isStarted() {
        return avahiStateTracker.get();
    }

    /**
     * Start the Avahi mdns implementation server process 
     */
    public void start() {
        Log.debug(TAG, "Starting AvahiMdnsImplementation");
        synchronized (avahiStateTracker) {
            // Runs on every call, even when already started, because cleanUp shuts the executor
            // down and a later start needs it running again.
            mExecutor.initialize(MAX_EXECUTOR_THREADS);
            if (isStarted()) {
                return;
            }
            Log.debug(TAG, "Acquired avahiStateTracker lock in start()");
            startNativeAvahiThread();
            waitForNativeAvahiToStart();
            Log.debug(TAG, "Started AvahiServerThread. Waiting for avahi started notification.");
            // After a start that did not complete in time, this drops any queued commands and
            // shuts down the executor.
            cleanUpIfStartFailed();
        }
    }

    public void stop() {
        Log.debug(TAG, "Calling stop");
        // Holding the monitor through the whole sequence keeps a concurrent start() out until
        // shutdown is done; only the waits inside release it.
        synchronized (avahiStateTracker) {
            Log.debug(TAG, "Acquired avahiStateTracker lock in stop()");
            if (!isStarted()) {
                return;
            }
            // Queued ahead of stopProcessing. The native loop runs commands in queue order, so the
            // service is removed and browsing stopped before processing ends.
            removeService(WhisperLinkUtil.getDeviceManagerServiceDescription());
            stopSearch();
            // Gives the native loop time to run the queued removal and stop-search before the stop
            // command is queued.
            ThreadUtils.sleepQuietly(TIMEOUT_BEFORE_FORCE);
            stopProcessing();
            // Waits up to 10 s for avahiStopped or the server thread's final notify. cleanUp runs
            // whether or not either arrived.
            waitForAvahiStop();
            Log.debug(TAG, "Avahi shutdown...");
            cleanUp();
            Log.debug(TAG, "Releasing avahiStateTracker lock in stop()");
        }
    }

    private void cleanUp() {  
        // Releasing native resources used by AvahiMdnsImplementation
        cleanupNative(mServer, mPoll, mBrowser);
        mCmdQueue.clear();
        mTracker.clear();
        mServer = mPoll = mBrowser = 0;
        // Passes the 2 s force and 5 s total limits named by the constants.
        mExecutor.shutDown(TIMEOUT_BEFORE_FORCE, TOTAL_TIMEOUT);
    }

    /**
     * Stop processing avahi commands in main avahi loop
     */
    private void stopProcessing() {
        addCmd(new Runnable() {
            @Override
            public void run() {
                Log.debug(TAG, "runnable stopping processing");
                stopProcessingNative();
            }
        });
    }

    /**
     * Create new Avahi service or update an existing service
     * @param sd : the service being hosted
     * @param d : the device hosting the service
     * @param snapshotHash : device snapshot hash
     * @param incrementSequence : flag to determine if the sequence number of the service has to be increased
     */
    public void createOrResetService(final Description sd,
                                     final Device d,
                                     final String snapshotHash,
                                     final boolean incrementSequence) {
        addCmd(new Runnable() {
            @Override
            public void run() {
                Log.debug(TAG, "runnable create or reset service, snapshot=" + snapshotHash);
                if (incrementSequence) {
                    // sequenceNumber is static, so every instance shares it. It advances only when
                    // incrementSequence is set; otherwise a reset re-advertises with the same
                    // number.
                    sequenceNumber = AndroidMdnsUtil.getNextSequence(sequenceNumber);
                }
                String avahiServiceName = AndroidMdnsUtil.compileAvahiServiceName(sd.getSid(), d.getUuid(), snapshotHash, sequenceNumber);
                // An empty name, or a device without an "inet" route, means nothing is advertised
                // and the tracker is left unchanged.
                if (StringUtil.isEmpty(avahiServiceName)) {
                    return;
                }
                Route avahiRoute = d.routes.get("inet");
                if (avahiRoute == null) {
                    return;
                }

                String txtRecord = AndroidMdnsUtil.compileAvahiTxtRecord("tcp", d, sd);
                String subtype = AndroidMdnsUtil.compileSubtype(AccountUtil.getAccountHint(mCtx));
                Log.debug(TAG, "avahiServiceName=" + avahiServiceName);
                
                // in case of existing service, then update the service or create a new service
                String sid = sd.getSid();
                // A sid already in the tracker reuses its avahi group, so repeated calls for one
                // service update it in place rather than advertising a second copy.
                if (mTracker.containsKey(sid)) {
                    int grp = mTracker.get(sid);
                    resetAndCreateNative(grp, avahiServiceName, txtRecord, avahiRoute.getUnsecurePort(), subtype);
                } else { 
                    int grp = createNative(avahiServiceName, txtRecord, avahiRoute.getUnsecurePort(), subtype);            
                    // 0 means createNative failed. The sid stays untracked, so the next call for
                    // it tries to create again.
                    if (grp != 0) {
                        mTracker.put(sd.getSid(), grp);
                    }
                }
            }
        });
    }

    public void removeService(final Description sd) {
        addCmd(new Runnable() {
            @Override
            public void run() {
                Log.debug(TAG, "runnable remove service=" + sd);
                // A sid with no group, whether never created or already removed, is a no-op.
                Integer grp = mTracker.remove(sd.getSid());
                if (grp != null) {
                    removeNative(grp);
                }
            }
        });
    }

    /**
     * Calling Avahi server process to search services
     * @param accountOnly : flag on whether account hint and account hash will be taken into account when searching services
     */
    public void search(final boolean accountOnly) {
        addCmd(new Runnable() {
            @Override
            public void run() {
                Log.perf(TAG, "AvahiBrowse", "Perf Logging", Log.LogHandler.PerfIndicator.START);
                String queryType = AndroidMdnsUtil.compileQueryType(
                                       accountOnly,
                                       AccountUtil.getAccountHint(mCtx));
                Log.debug(TAG, "runnable search, accountOnly=" + accountOnly + ", queryType=" + queryType);
                searchNative(mBrowser, queryType);
            }
        });
    }

    public void stopSearch() {
        addCmd(new Runnable() {
            @Override
            public void run() {
                Log.debug(TAG, "runnable stop search");
                stopSearchNative(mBrowser);
            }
        });
    }

    public void resolveService(final String avahiServiceName, final String type) {
        addCmd(new Runnable() {
            @Override
            public void run() {
                Log.debug(TAG, "runnable resolve service=" + avahiServiceName);
                Log.perf(TAG, "AvahiResolveService", "Perf Logging", Log.LogHandler.PerfIndicator.START);
                resolveNative(mResolver, avahiServiceName, type);
            }
        });
    }

    /**
     *  All the calls from the 'client', namely MdnsExplorer shall be added into this commandQueue.
     *  Once posted, this queue will be executed via the processingLoop method inside avahi native code.
     */ 
    private void handleCmdQueue() {
        try {
            // The size read outside the lock only sizes the list; the copy itself is made under
            // the lock.
            List<Runnable> runnables = new ArrayList<Runnable>(mCmdQueue.size());
            // Commands are copied out under the lock and run after it is released. A command that
            // calls addCmd therefore takes the two locks in the same order as every other caller,
            // and commands added meanwhile do not block. The loop body runs at most once, since
            // nothing can add while the lock is held.
            synchronized (mCmdQueue) {
                // get all the command in the queue
                while (!mCmdQueue.isEmpty()) {
                    runnables.addAll(mCmdQueue); // remember all the commands
                    mCmdQueue.clear(); // clear the command so that more
                                       // commands can be added later
                }
            }

            for (Runnable doRun : runnables) {
                // Each command is guarded on its own, so one failing command does not stop the
                // rest of the batch.
                try {
                    doRun.run();
                } catch (Exception e) {
                    Log.error(TAG, "Fail to run runnable", e);
                }
            }
        } catch (Throwable t) {
            Log.error(TAG, "Error handle cmd queue", t);
        }
    }

    private void addCmd(Runnable runnable) {
        // Lock order is avahiStateTracker, then mCmdQueue. Holding the state monitor keeps the
        // started check and the notify consistent with a concurrent start or stop. While either of
        // those holds the monitor outside a wait, callers block here, including during the 2 s
        // sleep in stop().
        synchronized (avahiStateTracker) {
            synchronized (mCmdQueue) {
                mCmdQueue.add(runnable); // add the command to the queue
            }

            // Only notify if avahi is already started, if not, then the command
            // will be surely picked up
            if (isStarted()) {
                notifyNative();  // notify the avahi native process that a command is in the queue
            }
        }
    }

    /**
     * Callback received from Avahi server when resolving a service is complete
     * @param success : success flag
     * @param servName : avahi service name of the resolved service
     * @param servType : service type
     * @param address : IP address of the device hosting the service
     * @param port : port
     * @param txt : txt signature
     * @param flags : standard avahi service flag.   
     *                0       = Generic flags          
     *                0x0001  = Reply is for long (i.e. _avahi._dns._udp.local.) name 
     *                0x0002  = Reply is a mDNS reply (i.e. mdns multicast) 
     *                0x0004  = Reply was cached 
     *                0x0008  = Reply is based on uncommited, protected data in the host registration engine
      */
    private void resolvedCb(boolean success, String servName, String servType, String address,
                            int port, String txt, int flags) {
        Log.perf(TAG, "AvahiResolveService", "Perf Logging", Log.LogHandler.PerfIndicator.END);
        Log.debug(TAG, "resolvedCb called, succcss=" + success + ", service=" + servName);
        if (success) {
            resolveSuccessReceived(servName, servType, address, port, txt, flags);
        } else {
            resolveFailedReceived(servName, servType);
        }
    }

    private void resolveFailedReceived(String servName, String servType) {
        Log.info(TAG, "Avahi resolve failed, service name=" + servName
                + ", type=" + servType);
    }

    private void resolveSuccessReceived(String servName, String servType,
                                        String address, int port, String txt, int flags) {
        try {
            // Check if address is IPv6
            if (InetAddressUtils.isIPv6Address(address)) {
                Log.debug(TAG, "Ignore ipv6 address:" + address);
                return;
            }   

            // service name is of the following format:
            // [service-name]_[sid]_[sid]-[hash]-[ip-address].local
            AndroidMdnsRecord record = mMdnsStore.getRecord(servName);
            // The record is added by updateRecord during browse handling; a resolve result with no
            // matching record is ignored.
            if (record == null) {
                Log.error(TAG, "Record has to exist from browse message, returning");
                return;
            }
            // Once propagateChangesIfNeeded has marked the record completed, further resolve
            // results for this name are ignored.
            if (record.isCompleted()) {
                Log.debug(TAG, "service is already proccessed, serviceName=" + servName);
                return;
            }

            // build device and description from text string returned from avahi
            Map<String, String> txtFields = AndroidMdnsUtil.parseTxtFields(txt);
            Route route = RouteUtil.createRoute(address);
            route.setUnsecurePort(port);
            Device device = AndroidMdnsUtil.populateDevice(txtFields, "inet", route, record);
            if (device == null) {
                Log.info(TAG, "Unable to create Device from text record, bailing");
            } else {
                Description description = AndroidMdnsUtil.populateService(txtFields, record);
                if (description == null) {
                    Log.info(TAG, "Unable to create Description from text record, bailing");
                } else {
                    // device and service has been resolved
                    propagateChangesToExplorer(device, description, servName, record);
                }
        
            }
        } catch (Throwable t) {
            Log.error(TAG, "Fail to resolve the service=" + servName + ",ip=" + address, t);
        }
        
    }

    private void propagateChangesToExplorer(final Device device, final Description description, final String servName, final AndroidMdnsRecord record) {
        if (device == null || description == null) {
            Log.error(TAG, "Device or service description is null, return. device="
                    + WhisperLinkUtil.printDeviceUuid(device) + ", service=" + description);
            return;
        }

        // propagate changes if service has never been resolved before
        final UpdateTask update = mMdnsStore.getUpdateTask(servName);
        // An update task exists only if browseAddReceived asked for a resolve that has not been
        // propagated yet; otherwise there is nothing to deliver. The explorer is called on the
        // executor, off the callback thread.
        if (update != null) {
            Log.debug(TAG, "service resolved and need further propagation, service="
                    + description.getSid() + ", device=" + device.getUuid()
                    + ", update=" + update);
            mExecutor.execute(new TaskExecutor.Task() {
                @Override
                protected void doRun() {
                    propagateChangesIfNeeded(device, description, servName, record, update);
                }
            });
        }
    }

    void propagateChangesIfNeeded(Device device, Description description, String servName, AndroidMdnsRecord record, UpdateTask update) {
        String remoteUuid = null;
        if (mMdnsExplorer != null) {
            if (update.isDeviceInfoOnly() || update.isConnectNeeded()) {
                Log.debug(TAG, "device info only or hash unknown");
                // propagate deviceInfo if deviceInfoOnly or hash is
                // unknown
                if (update.isDeviceInfoOnly()) {
                    // if the device info needs to be propagated
                    mMdnsExplorer.deviceFound(device);
                }

                // call serviceFound so that mMdnsExplorer will decide
                // if it is a new service, connect must be
                // issued?
                remoteUuid = mMdnsExplorer.serviceFound(description, device);
            } else {
                Log.debug(TAG, "services found with known hash");
                // this flow only needs to run for existing devices
                // which support avahi for back comp apps
                remoteUuid = mMdnsExplorer.servicesFound(device, update.getHash());
                if (remoteUuid == null) {
                    // means serviceFound was not yet called
                    remoteUuid = mMdnsExplorer.serviceFound(description, device);
                }
            }
        }
        // The update task is removed even when no uuid comes back, including when mMdnsExplorer is
        // null. The record then stays uncompleted, so only a later browse for this name triggers
        // another resolve.
        Log.debug(TAG, "Service Description: " + description + "returned uuid=" + remoteUuid);

        // Remote uuid is null in case of older devices
        if (!StringUtil.isEmpty(remoteUuid)) {
            // if good uuid is found. set flag so that we won't run through
            // this callback again
            record.setCompleted(true);
        }
        // Change has been propagated. Remove task.
        mMdnsStore.removeUpdateTask(servName);
        Log.perf(TAG, "End2EndDiscovery", "Perf Logging", Log.LogHandler.PerfIndicator.END);
    }

    
    /*
     *  Service name format: [service-name]_[sid]_[hash]-[ip-address].local. Sid format : (service-name)_(sid) 
     *  Need to detach sid portion from service name.
     *  Ex: service name : camera_com.amazon.sr_123-2342-234234.local. 
     *  Sid : camera_com.amazon.sr_123
     */
    private String getSid(final String servName, final String address) {
        String s = address.endsWith(".local")
                ? address.substring(0, address.length() - ".local".length())
                : address;
        String localServName = servName;
        String hostName = s.replace('.', '-');
        if (servName.endsWith(hostName)) {
            // 1 for the '-'
            localServName = servName.substring(0, servName.length() - 1 - hostName.length());
        }
        return localServName;
    }

    /**
     * Avahi browse callback. Invoked when avahi server detected services
     * @param found : success flag
     * @param avahiServiceName : avahiServiceName of the resolved service
     * @param type : service type
     */
    private void browseCb(boolean found, String avahiServiceName, String type) {
        Log.perf(TAG, "AvahiBrowse", "Perf Logging", Log.LogHandler.PerfIndicator.END);
        Log.info(TAG, "browseCb, found:" + found + ", avahi service name:" + avahiServiceName);
        if (found) {
            browseAddReceived(avahiServiceName, type);
        } else {
            browseRemoveReceived(avahiServiceName, type);
        }
    }

    private void browseAddReceived(String avahiServiceName, String type) {
        Log.debug(TAG, "handle browse found, service name=" + avahiServiceName);

        // determine what type of update has to be made
        UpdateTask update = updateRecord(avahiServiceName);
        Log.debug(TAG, "Created UpdateTask=" + update);

        // Only tasks that need a resolve are stored. propagateChangesToExplorer later looks up the
        // stored task by this same name.
        if (update.isResolveNeeded()) {
            // resolve service if needed
            mMdnsStore.addUpdateTask(avahiServiceName, update);
            resolveService(avahiServiceName, type);
        }
    }

    /**
     * There can be several types of service updates which includes:
     * a. A new device detected which has not been discovered before
     * b. A previous device detected and another service is detected for told device
     * c. A previous service runs on an older software version
     * d. A previous service is detected with a different IP address
     * @param avahiServiceName: name of the advertised service
     * @return update task describing the type of update
     */
    UpdateTask updateRecord(String avahiServiceName) {
        boolean needResolve = false;
        boolean deviceInfoChanged = false;
        boolean needConnect = false;
        String hash = null; // hash is only set if new services are found from an old device

        // A null result means the name could not be turned into a record. The all-false task makes
        // browseAddReceived do nothing.
        AndroidMdnsRecord newRecord = AndroidMdnsRecord.getInstance(avahiServiceName);
        if (newRecord == null) {
            // bad record; nothing to update
            return new UpdateTask(needConnect, needResolve, deviceInfoChanged, hash);
        }

        AndroidMdnsRecord oldRecord = mMdnsStore.getMatchingRecord(newRecord);
        if (oldRecord == null) {
            // known service is discovered for the first time
            mMdnsStore.addRecord(newRecord);
            // case a. Brand new snapshot should invoke deviceFound
            needResolve = true;
            deviceInfoChanged = true;
        } else {
            // Only a completed record with the same hash can skip the resolve. A changed hash, or
            // a record never completed, replaces the stored one and is resolved again, with
            // deviceInfoChanged left false.
            if (oldRecord.isCompleted() && oldRecord.getHash().equals(newRecord.getHash())) {
                if (newRecord.getSequence() != oldRecord.getSequence()) {
                    // hash is same; sequence number is different; ip address is different; some service changed
                    Log.debug(TAG, "new version and old version are different");
                    mMdnsStore.updateMatchingRecord(oldRecord, newRecord);
                    // resolve service as a new IP address is assigned
                    needResolve = true;
                    // case d. device info changed
                    deviceInfoChanged = true;
                } else {
                    // Same hash and same sequence mean the service is unchanged, so the known
                    // device is only refreshed. If the explorer no longer holds it, it is resolved
                    // again as if new.
                    Device device = mMdnsExplorer.getDevice(newRecord.getUuid());
                    if (device != null) {
                        Log.debug(TAG, "Re-initiate device, no resolve needed");
                        // assume that previous service has already been processed; do not resolve
                        mMdnsExplorer.deviceUpdated(device);
                    } else {
                        Log.debug(TAG, "Same record was discovered before but the device object can't be found");
                        needResolve = true;
                        deviceInfoChanged = true;
                    }
                }
            } else {
                // newRecord replaces old record as the hash signature changes
                // or an older device will show services with same signature
                // but with different sequence number
                mMdnsStore.updateMatchingRecord(oldRecord, newRecord);
                needResolve = true;
            }
        }
        // A hash is passed on only when the explorer already knows it. Otherwise the task asks for
        // a connect to fetch the snapshot, and hash stays null.
        if (needResolve) {
            if (mMdnsExplorer.isHashKnown(newRecord.getHash())) {
                hash = newRecord.getHash();
            } else {
                needConnect = true; // connect is needed to obtain snapshot
            }
        }
        return new UpdateTask(needConnect, needResolve, deviceInfoChanged, hash);
    }

    private void browseRemoveReceived(final String avahiServiceName, final String type) {
        Log.debug(TAG, "handle browse lost, service name=" + avahiServiceName);
        
        try {
            AndroidMdnsRecord record = mMdnsStore.getRecord(avahiServiceName);
            // The record stays in the store after the loss; only the explorer is told. A name
            // never seen in a browse add is ignored.
            if (record != null) {
                mMdnsExplorer.serviceLost(record.getSid(), record.getUuid());
            }
        } catch (Throwable t) {
            Log.error(TAG, "Fail to call serviceLost, servName=" + avahiServiceName, t);
        }
    }

    /**
     * Resets all registered mdns services 
     */
    private void resetServices() {
        for (Integer grp : mTracker.values()) {
            resetNative(grp);
        }
    }
    
    /**
     * Used to clear the mdns cache that stores the discovered devices/services.
     */
    public void clearDiscoveredCache() {
        mMdnsStore.clear();
    }
    
    /******************************************************************************************
     * The following functions shall allow synchronization between avahi calls and the client *
     ******************************************************************************************/

    private void avahiStarted() {
        synchronized (avahiStateTracker) {
            // Together with avahiStopped, this wakes the waits in start() and stop(). The flag is
            // set under the monitor, so a woken waiter sees the new value.
            avahiStateTracker.set(true);
            // Avahi just started. Notify anyone who needs to know.
            avahiStateTracker.notifyAll();
        }
    }

    private void avahiStopped() {
        synchronized (avahiStateTracker) {
            avahiStateTracker.set(false);
            // Avahi Stopped. Notify would-be waiters.
            avahiStateTracker.notifyAll();
        }
    }

    private void waitForNativeAvahiToStart() {
        // shallWaitForAvahiStart is already false if the server thread found no usable network,
        // and waiting then would cost the full 10 s. A notify that comes after this check cannot
        // be lost, because the server thread needs this monitor to send it.
        if (isStarted() || !shallWaitForAvahiStart) { // check if avahi is already started or if avahi just failed to start
            return;
        }
        try {
            // Must run while holding the avahiStateTracker monitor, as start() does. wait()
            // releases the monitor so the server thread can enter avahiStarted or
            // releaseStartTracker and wake this call. It returns after at most
            // AVAHI_START_TIMEOUT_MILLIS (10 s) even with no notification. A wake-up does not
            // prove avahi started, so the caller checks the flag afterwards.
            avahiStateTracker.wait(AVAHI_START_TIMEOUT_MILLIS);
        } catch (InterruptedException e) {
            Log.info(TAG, "Waiting for Avahi to Start interrupted");
        }
    }

    private void waitForAvahiStop() {
        if (!isStarted()) {
            return;
        }
        try {
            avahiStateTracker.wait(AVAHI_START_TIMEOUT_MILLIS);
        } catch (InterruptedException e) {
            Log.info(TAG, "Waiting for Avahi to Start interrupted");
        }
    }

    private void startNativeAvahiThread() {
        // Set before the thread starts, so the thread's own reset to false, when there is no
        // usable network, cannot be overwritten afterwards.
        shallWaitForAvahiStart = true; // only set this to true if our thread will notify us about it
        Runnable avahiRunnable = new Runnable() {
            @Override
            public void run() {
                Log.debug(TAG, "Starting mAvahiServer Runnable");
                boolean connected = isConnectedToWiFiOrEthernet();
                String formattedHostName = getFormattedHostName();
                // Native avahi starts only with a connected Wi-Fi or Ethernet network and a local
                // address.
                if (connected && !StringUtil.isEmpty(formattedHostName)) {
                    acquireMulticastLockAndStartNativeAvahiProcess(formattedHostName);
                } else {
                    // Cleared before notifying, so a start() that has not yet reached its wait
                    // returns at once instead of waiting.
                    shallWaitForAvahiStart = false; 
                    releaseStartTracker(); // make sure we don't wait for notification
                }
                Log.debug(TAG, "Avahi server thread stopped");
            };
        };
        // run avahi in a different thread as it is blocking
        mAvahiServer = new Thread(avahiRunnable, "AvahiServerThread");
        mAvahiServer.start();
    }

    private boolean isConnectedToWiFiOrEthernet() {
        boolean isConnected = false;

        // now check if the device has a valid IP Address in the following cases
        ConnectivityManager manager = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which is treated as not
        // connected.
        if (networkInfo == null) {
            Log.warning(TAG, "No active network available. Skip starting the avahi server. ");
        } else if (!networkInfo.isConnected()) {
            Log.warning(TAG, "No connected active network. Skip starting the avahi server. ");
        } else {
            // Is the device connected to a WiFi or Ethernet network?
            int type = networkInfo.getType();
            if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET) {
                isConnected = true;
            } else {
                Log.warning(TAG, "Neither Wi-Fi or Ethernet is connected. Skip starting the avahi server");
                isConnected =  false;
            }
        }
        return isConnected;
    }

    private void acquireMulticastLockAndStartNativeAvahiProcess(String formattedHostName) {
        WifiManager.MulticastLock lock = null;
        try {
            // start avahi native code will block until the thread shuts down. don't acquire
            // multicast lock in UI thread.
            lock = acquireMulticastLock();
            Log.debug(TAG, "Multicast Lock acquired and initialize Avahi native code - will not return until shudown");
            // Blocks for the life of the native loop, so the multicast lock is held that whole
            // time. The finally releases it and wakes waiters even if this call throws.
            initAndProcessNative(formattedHostName);
        } catch (Exception e) {
            Log.error(TAG, "Exception when starting Avahi.", e);
        } finally {
            releaseMulticastLock(lock);
            releaseStartTracker();
        }
    }

    private void releaseMulticastLock(WifiManager.MulticastLock lock) {
        // Don't release multicast from the UI thread
        if (lock != null && lock.isHeld()) {
            lock.release();
            Log.debug(TAG, "Multicast Lock released");
        }
    }

    private WifiManager.MulticastLock acquireMulticastLock() {
        WifiManager wm = (WifiManager) mCtx.getSystemService(Context.WIFI_SERVICE);
        // Android Wi-Fi filters incoming multicast unless a multicast lock is held, and mDNS
        // replies arrive by multicast.
        WifiManager.MulticastLock lock = wm.createMulticastLock("WhisperlinkMdnsExplorer");
        lock.acquire();
        return lock;
    }

    private String getFormattedHostName() {
        String hostname = DeviceUtil.getLocalWlanOrEthernetIPAddress();
        return (hostname != null) ? hostname.replace('.', '-') : null;
    }

    private void releaseStartTracker() {
        synchronized (avahiStateTracker) {
            // purposefully removed boolean guard. failure to connect to Wifi or start
            // avahi should notify someone waiting for it to start so they don't sit waiting
            // for a full 10 seconds - exiting instead
            avahiStateTracker.notifyAll();
        }
    }

    private void cleanUpIfStartFailed() {
        if (!avahiStateTracker.get()) {
            // if we have any state that was kept during the start method or the start thread,
            // clean it up here if we exited but avahi didn't start fully
            cleanUp();
        }
    }

    private native void initAndProcessNative(String formattedHostName);

    private native void cleanupNative(int server, int poll, int browser);

    private native int createNative(String serviceName, String txtRecord, int port,
            String subtype);

    private native void removeNative(int group);

    private native int resetAndCreateNative(int group, String serviceName, String txtRecord,
            int port, String subtype);

    private native void resetNative(int group);

    private native void resolveNative(int resolver, String serviceName, String type);

    private native void searchNative(int browser, String type);

    private native void stopSearchNative(int browser);

    private native void stopProcessingNative();

    private native void notifyNative();
}
