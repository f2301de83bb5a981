/*
 * Discovers peer devices over SSDP and publishes the local device as a UPnP device, working
 * through a UPnP service reached with bindService. initialize creates a handler thread and reads
 * the enable setting on it; start posts startIfEnabled, which sets UPnP targets, publishes a local
 * device built from the local record and snapshot hash, and starts a Searcher thread that sends
 * repeated searches. Most work runs in order on that handler thread, and a step that finds no
 * binder or registry binds the service and re-enters itself through delayedRetry until
 * onServiceConnected stores the binder under mUpnpLock. Matching remote devices reported by the
 * registry listener become Device records whose services come from a known hash or a service
 * exchange, and their removal is reported as lost.
 */
package com.amazon.whisperlink.core.android.explorers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.amazon.dcp.settings.SettingBoolean;
import com.amazon.dcp.settings.SettingsCache;
import com.amazon.dcp.settings.SettingsNamespace;
import com.amazon.whisperlink.android.util.RouteUtil;
import com.amazon.whisperlink.core.android.explorers.util.AndroidMdnsUtil;
import com.amazon.whisperlink.core.android.explorers.util.DiscoveryUtil;
import com.amazon.whisperlink.internal.DescriptionProvider;
import com.amazon.whisperlink.internal.DeviceServicesRecord;
import com.amazon.whisperlink.internal.DiscoveryStore;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.internal.ServiceUpdate;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.NotSupportedException;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.TException;
import org.fourthline.cling.binding.LocalServiceBindingException;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.ValidationException;
import org.fourthline.cling.model.message.header.ServiceTypeHeader;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.DeviceIdentity;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.LocalService;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.model.types.ServiceId;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.registry.RegistryListener;

/**
 * Callers' threads, the handler thread made in initialize, the main thread that receives the
 * service connection callbacks and the Searcher thread all touch this object; flags read across
 * them are volatile and the binder field is guarded by mUpnpLock.
 */
public class AndroidSsdpExplorer implements Explorer {
    private static final String TAG = "AndroidSsdpExplorer";
    /**
     * Number of service exchange attempts exchangeAndPublishService makes for one discovered
     * device before it gives up.
     */
    private static final int MAX_RETRIES = 3;

    private static final String DISCOVERY_DEVICE_TYPE_NAME = "whisperplay";
    private static final String SSDP_UDN_NAMESPACE = "amazon-com";
    private static final int DISCOVERY_DEVICE_TYPE_VERSION = 1;
    /**
     * The namespace, name and version build the one device type, service type and service id this
     * explorer publishes and filters on: upnpDeviceAdded and upnpDeviceRemoved ignore any remote
     * device whose type differs from WHISPERPLAY_DEVICE_TYPE, and Searcher sends its SSDP searches
     * for the service type.
     */
    private static final ServiceType WHISPERPLAY_SERVICE_TYPE = new ServiceType(
            SSDP_UDN_NAMESPACE, DISCOVERY_DEVICE_TYPE_NAME,
            DISCOVERY_DEVICE_TYPE_VERSION);
    private static final ServiceId WHISPERPLAY_SERVICE_ID = new ServiceId(
            SSDP_UDN_NAMESPACE, DISCOVERY_DEVICE_TYPE_NAME);
    private static final DeviceType WHISPERPLAY_DEVICE_TYPE = new DeviceType(
            SSDP_UDN_NAMESPACE, DISCOVERY_DEVICE_TYPE_NAME,
            DISCOVERY_DEVICE_TYPE_VERSION);

    /**
     * Binder of the bound UPnP service, written only by mServCnt under mUpnpLock. Null means not
     * bound yet: throttleUpnp, makeDiscoverableWhenUpnpAvailable and searchWhenUpnpAvailable then
     * bind with mDialIntent and hand themselves to delayedRetry, while the other users just skip
     * their registry work.
     */
    private AmazonUpnpService mUpnpServiceAccess = null;
    /**
     * Guards mUpnpServiceAccess and is also the monitor that delayedRetry tasks wait on until
     * onServiceConnected calls notifyAll.
     */
    private final Object mUpnpLock = new Object();
    /**
     * One listener instance, so stopSearchSync removes from the registry exactly the listener that
     * searchWhenUpnpAvailable added.
     */
    private final RegistryListener mRegListener = new SsdpDeviceListener();

    private DescriptionProvider mProvider;
    private DiscoveryStore mDiscoveryStore;

    /**
     * Set on the handler thread by startIfEnabled and cleared by stop; search, makeDiscoverable,
     * addDiscoveryRecord, stop and the network callbacks return early while it is false.
     */
    private volatile boolean mStarted;
    /**
     * Retry budget shared by all three delayedRetry chains. Each entry point resets it to
     * UPNP_SERVICE_BRINGUP_COUNT, so a reset by one function restarts the budget for any other
     * chain still pending.
     */
    private volatile int mSearchAttempt;

    /**
     * True once the local device has been added to the registry. stopDiscoverableSync clears it,
     * but a network disconnect leaves it set, and onNetworkConnected uses that to decide whether
     * to republish.
     */
    private boolean mDiscoverable;
    /**
     * Current search thread; isSearching counts it only while it is alive, so a finished Searcher
     * lets a new search start.
     */
    private Searcher mSearcher;
    /**
     * Set when makeDiscoverable posts its work and cleared when that work finishes, finds the
     * device already published, fails to build the device or runs out of retries. This stops a
     * second request from being queued while one is pending. mSearchPosted does the same for
     * search.
     */
    private volatile boolean mDiscoveryPosted;
    private volatile boolean mSearchPosted;
    /**
     * Filled from the wlink.ssdp.explorer.enabled setting on the handler thread. It starts false,
     * so until the setting is read, or if reading it throws, start has no effect and stopSearch
     * and stopDiscoverable post nothing.
     */
    private volatile boolean mEnabled;

    private static final String WLINK_SSDP_ENABLED = "wlink.ssdp.explorer.enabled";
    
    private final SettingBoolean isSsdpExplorerEnabled = new SettingBoolean(SettingsNamespace.AppLocal,
            WLINK_SSDP_ENABLED, false);

    private static final long SSDP_SEARCH_TIME_SEC = 64;
    /**
     * Searcher uses this both as its sleep between searches and as its search count: count starts
     * at 8, so it sends 8 searches, sleeping 8 s after each, and ends with Search Timed Out about
     * 64 s after it began.
     */
    private static final long SSDP_SEARCH_SPACING_SEC = 8;

    /**
     * Intent action used with bindService to reach the UPnP service; initialize builds mDialIntent
     * from it.
     */
    private static final String DIAL_MANAGER_STARTUP_INTENT_ACTION = "com.amzn.dialService";
    /**
     * Spacing of delayedRetry in milliseconds; with UPNP_SERVICE_BRINGUP_COUNT at 100, a chain
     * that keeps finding no registry gives up after about 100 x 100 ms = 10 s, plus any time spent
     * waiting for the binder.
     */
    private static final long UPNP_SERVICE_BRINGUP_TIME = 100L;
    private static final int UPNP_SERVICE_BRINGUP_COUNT  = 100;
    private Context mContext;
    private Handler mHandler;
    private Intent mDialIntent;
    /**
     * Cached local UPnP device: built once by makeDiscoverableWhenUpnpAvailable, replaced by
     * addDiscoveryRecord when the local record changes, and set to null on a network disconnect so
     * the next publish rebuilds it.
     */
    private LocalDevice mLocalUpnpDevice;

    /**
     * Snapshot hash and local device as of the last addDiscoveryRecord; matching values let it
     * skip rebuilding the published device, and reAnnounceDiscoveryRecords with force clears the
     * hash to defeat that check.
     */
    private String mLastUpdatedSnapshot;
    private Device mLastUpdatedWpDevice;

    /**
     * Takes provider and store directly; the registrar is not kept, and initialize is still needed
     * for the handler and context.
     */
    AndroidSsdpExplorer(DescriptionProvider provider, Registrar.Iface registrar, DiscoveryStore discoveryStore) {
        mProvider = provider;
        mDiscoveryStore = discoveryStore;
    }

    /**
     * All state is filled later by initialize and start; start posts to mHandler, so initialize
     * must run first.
     */
    public AndroidSsdpExplorer() {

    }

    @Override
    public void initialize(Object platformObject) {
        // platformObject must be an Android Context; anything else fails the cast below with
        // ClassCastException after the handler thread has already started.
        if (platformObject == null) {
            throw new IllegalArgumentException("Input platformObject is null");
        }

        // Create a handler thread
        HandlerThread handlerThread = new HandlerThread("SsdpExplorer");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());

        mContext = (Context) platformObject;
        mDialIntent = new Intent(DIAL_MANAGER_STARTUP_INTENT_ACTION);
        // Reading the setting waits on the settings sync, so it runs here rather than on the
        // caller. Because the handler runs tasks in order, a startIfEnabled posted by a later
        // start call sees mEnabled already set.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    initializeRemoteSettings();
                    mEnabled = isSsdpExplorerEnabled.getValue();
                    Log.debug(TAG, "SSDP Enable value:" + mEnabled);
                } catch (Exception e) {
                    Log.error(TAG, "Error getting remote settings", e);
                }
            }
        });
    }

    /**
     * SettingsCache.setContext throws when the cache is already set up; that is logged and
     * ignored, and the sync wait runs either way.
     */
    private void initializeRemoteSettings() {

        // setContext fails if the settings cache was already initialized
        try {
            SettingsCache.setContext(mContext.getApplicationContext());
        } catch (Exception e) {
            Log.warning(TAG, "Settings cache already init'd");
        }
        SettingsCache.waitForInitialSync();

    }

    void setContext(Context ctx) {
        mContext = ctx;
    }

    @Override
    public void start(DescriptionProvider provider, Registrar.Iface registrar, final ServiceUpdate update)
            throws NotSupportedException {
        Log.debug(TAG, "Start Called");
        // mStarted only turns true inside startIfEnabled on the handler, so two start calls made
        // before that task runs both post startIfEnabled.
        if (mStarted) {
            Log.info(TAG, "AndroidSsdpExplorer is already started, skip");
        } else {
            mProvider = provider;
            // The store now comes from the provider, replacing any store given to the package
            // constructor.
            mDiscoveryStore = mProvider.getDiscoveryStore();
            mHandler.post(new Runnable() {
                public void run() {
                    startIfEnabled(update);
                }
            });
        }
    }

    /**
     * When disabled this does nothing and mStarted stays false, so later search or
     * makeDiscoverable calls only log.
     */
    private void startIfEnabled(ServiceUpdate update) {
        if (mEnabled) {
            /* populate local snap hash in discoveryStore */
            mDiscoveryStore.addSelfToHashServiceMap();
            // start the service and bring up UPNP framework
            announceDiscoveryRecords(update);
            // mStarted must be true before makeDiscoverable and search, which return early
            // otherwise; throttleUpnp is called first so the allowed targets and passive mode are
            // requested before the device is published and searches go out.
            mStarted = true;
            throttleUpnp(true);
            makeDiscoverable();
            search(false);
            Log.debug(TAG, "SSDP Explorer Started");
        }
    }

    @Override
    public void stop(boolean keepDiscoverable) {
        Log.debug(TAG, "Stop called, stopping Ssdp explorer");
        // throttleUpnp runs now on the caller's thread, while stopSearch and stopDiscoverable only
        // post their work, so disableAllDevices and the cleared mStarted take effect before the
        // search and registry teardown run on the handler.
        if (!mStarted) {
            Log.info(TAG, "AndroidSsdpExplorer is already stopped, skip");
        } else {
            throttleUpnp(false);

            // will stop search if we were searching, and will stop discoverable
            // unless keepDiscoverable is true
            stopSearch();
            if (!keepDiscoverable) {
                stopDiscoverable();
            }
            mDiscoveryStore.disableAllDevices(this);
            mStarted = false;
        }
    }

    @Override
    public String getExplorerIdentifier() {
        return "ssdp";
    }

    @Override
    public String[] getAssociatedTransportIdentifiers() {
        return new String[] { "inet" };
    }

    /**
     * Adds the WhisperPlay types as allowed UPnP targets and sets passive reaction mode, or removes
     * them and sets active mode again.
     */
    private void throttleUpnp(boolean addWPToList) {
        mSearchAttempt = UPNP_SERVICE_BRINGUP_COUNT;
        synchronized (mUpnpLock) {
            // When unbound, bindService with BIND_AUTO_CREATE starts the connection and the retry
            // re-enters this method once the binder exists, so the targets are then applied on the
            // handler thread instead of the caller's.
            if (mUpnpServiceAccess == null) {
                mContext.bindService(mDialIntent, mServCnt, Context.BIND_AUTO_CREATE);
                delayedRetry(ExplorerFunction.THROTTLE, addWPToList);
                return;
            }
        }
        Log.info(TAG, "Throttling.  adding?" + addWPToList);
        if (addWPToList) {
            mUpnpServiceAccess.addAllowedTarget(WHISPERPLAY_DEVICE_TYPE);
            mUpnpServiceAccess.addAllowedTarget(WHISPERPLAY_SERVICE_TYPE);
        } else {
            mUpnpServiceAccess.removeAllowedTarget(WHISPERPLAY_DEVICE_TYPE);
            mUpnpServiceAccess.removeAllowedTarget(WHISPERPLAY_SERVICE_TYPE);
        }
        mUpnpServiceAccess.setReactionMode(addWPToList ? AmazonUpnpService.ReactionMode.Passive
                : AmazonUpnpService.ReactionMode.Active);
    }

    /**
     * Become a visible service side WP device so SP Clients can find us.
     */
    @Override
    public synchronized void makeDiscoverable() {
        Log.debug(TAG, "Make Discoverable Called");
        // Posting only while no request is pending collapses repeated calls into one handler task.
        if (!mStarted) {
            Log.debug(TAG, "Not Started, Cannot Make Discoverable");
        } else if (!mDiscoveryPosted) {
            mHandler.post(new Runnable() {
                public void run() {
                    try {
                        makeDiscoverableWhenUpnpAvailable();
                    } catch (Exception e) {
                        Log.error(TAG, "Exception making  discoverable over ssdp", e);
                    }
                }
            });
            mDiscoveryPosted = true;
        }
    }

    private void makeDiscoverableWhenUpnpAvailable() {
        Log.debug(TAG, "Make DiscoverableWhenUpnpAvailable Called");
        // A device already in the registry ends the request here; onNetworkConnected clears
        // mDiscoverable first so a republish does not stop at this check.
        if (isDiscoverable()) {
            Log.debug(TAG, "Already Discoverable");
            mDiscoveryPosted = false;
            return;
        }
        mSearchAttempt = UPNP_SERVICE_BRINGUP_COUNT;
        final Registry reg;
        synchronized (mUpnpLock) {
            if (mUpnpServiceAccess == null) {
                mContext.bindService(mDialIntent, mServCnt, Context.BIND_AUTO_CREATE);
                delayedRetry(ExplorerFunction.MAKE_DISCOVERABLE, null);
                return;
            }
            reg = mUpnpServiceAccess.getRegistry();
        }
        // A bound service that has no registry yet is retried the same way as an unbound one.
        if (reg == null) {
            delayedRetry(ExplorerFunction.MAKE_DISCOVERABLE, null);
        } else {
            Log.info(TAG, "Starting Discoverable");
            // The device is built once and reused; if building throws, for example when the local
            // device has no inet route, the pending flag is cleared so a later makeDiscoverable
            // can try again.
            if (mLocalUpnpDevice == null) {
                try {
                    mLocalUpnpDevice = createLocalUpnpDevice();
                } catch (Exception e) {
                    Log.error(TAG, "Cannot make discoverable", e);
                    mDiscoveryPosted = false;
                    return;
                }
            }
            reg.addDevice(mLocalUpnpDevice);
            mDiscoverable = true;
            mDiscoveryPosted = false;
        }
    }

    /**
     * No longer be visible to new connections from SP Clients.
     */
    @Override
    public void stopDiscoverable() {
        // Only posts when enabled and currently discoverable; otherwise nothing runs and
        // discoverableComplete is not reported.
        if (isEnabled()&& isDiscoverable()){
            mHandler.post(new Runnable() {
            public void run() {
                stopDiscoverableSync();
            }
            });
        }
    }

    private void stopDiscoverableSync() {
        try {
            synchronized(mUpnpLock){
                if (mUpnpServiceAccess != null && mUpnpServiceAccess.getRegistry() != null) {
                    mUpnpServiceAccess.getRegistry().removeDevice(mLocalUpnpDevice);
                }
            }
        } catch (Exception e) {
            Log.error(TAG, "Exception making  discoverable over ssdp", e);
        }
        mDiscoverable = false;
        // Search and discoverable share one binding, so it is released here only when the Searcher
        // is no longer alive; stopSearchSync makes the reverse check.
        if (!isSearching()) {
            mContext.unbindService(mServCnt);
        }
        mProvider.discoverableComplete(this);
    }

    @Override
    public synchronized boolean isDiscoverable() {
        return mDiscoverable;
    }

    /**
     * A Searcher that has returned from run counts as not searching.
     */
    protected synchronized boolean isSearching() {
        return (mSearcher != null && mSearcher.isAlive());
    }

    /**
     * Tells delayedRetry which step to re-enter once a registry is available.
     */
    private static enum ExplorerFunction {
        SEARCH, MAKE_DISCOVERABLE, THROTTLE
    };

    /**
     * Reschedules func every UPNP_SERVICE_BRINGUP_TIME ms while the budget lasts. The
     * post-decrement allows exactly the number of tries the budget held, and at zero it logs a
     * timeout and lets a later search or discoverable request be posted again.
     */
    private void delayedRetry(final ExplorerFunction func, final Object data) {
        // In the delayed task a still-unbound service makes the handler thread wait on mUpnpLock
        // until onServiceConnected, which runs on the main thread, calls notifyAll; an interrupt
        // restores the flag and drops the chain. A null registry spends another unit of budget;
        // otherwise the original step runs again and resets the budget itself. Example: from 100,
        // calls seeing 100 down to 1 each schedule a try and the call seeing 0 times out, so 100
        // tries.
        if (mSearchAttempt-- > 0) {
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    final Registry reg;
                    synchronized (mUpnpLock) {
                        if (mUpnpServiceAccess == null) {
                            try {
                                mUpnpLock.wait();
                            } catch (InterruptedException ignore) {
                                Thread.currentThread().interrupt();
                                return;
                            }
                        }
                        reg = mUpnpServiceAccess.getRegistry();
                    }
                    if (reg == null) {
                        delayedRetry(func, data);
                        return;
                    }
                    // data carries a Boolean for SEARCH and THROTTLE and is null for
                    // MAKE_DISCOVERABLE, which takes no argument.
                    switch (func) {
                    case SEARCH:
                        searchWhenUpnpAvailable((Boolean) data);
                        break;
                    case MAKE_DISCOVERABLE:
                        makeDiscoverableWhenUpnpAvailable();
                        break;
                    case THROTTLE:
                        throttleUpnp((Boolean) data);
                        break;
                    }
                }
            }, UPNP_SERVICE_BRINGUP_TIME);
        } else {
            // THROTTLE has no pending flag, so only SEARCH and MAKE_DISCOVERABLE need theirs
            // cleared for a later call to post again.
            Log.error(TAG, "Function Attempt Timeout - UPnP not ready.  Func=" + func);
            if (func == ExplorerFunction.SEARCH) {
                mSearchPosted = false;
            } else if (func == ExplorerFunction.MAKE_DISCOVERABLE) {
                mDiscoveryPosted = false;
            }
        }
    }

    @Override
    public synchronized void search(final boolean accountOnly) {
        Log.debug(TAG, "Search Called");
        // While a search request is pending, further calls are dropped, including one with a
        // different accountOnly value.
        if (!mStarted) {
            Log.debug(TAG, "Not Started, Cannot Search");
        } else if (!mSearchPosted) {
            mHandler.post(new Runnable() {
                public void run() {
                    try {
                        searchWhenUpnpAvailable(accountOnly);
                    } catch (Exception e) {
                        Log.error(TAG, "Exception making device discoverable over ssdp", e);
                    }
                }
            });
            mSearchPosted = true;
        }
    }


    private void searchWhenUpnpAvailable(boolean accountOnly) {
        Log.debug(TAG, "SearchWhenUpnpAvailable Called");
        // A live Searcher means a search is already running, so this request just ends.
        if (isSearching()) {
            Log.debug(TAG, "SearchAlive, skipping");
            mSearchPosted = false;
            return;
        }
        mSearchAttempt = UPNP_SERVICE_BRINGUP_COUNT;
        final Registry reg;
        synchronized (mUpnpLock) {
            if (mUpnpServiceAccess == null) {
                mContext.bindService(mDialIntent, mServCnt, Context.BIND_AUTO_CREATE);
                delayedRetry(ExplorerFunction.SEARCH, accountOnly);
                return;
            }
            reg = mUpnpServiceAccess.getRegistry();
        }
        if (reg == null) {
            delayedRetry(ExplorerFunction.SEARCH, accountOnly);
        } else {
            Log.info(TAG, "Starting Search");
            // Zeroing the shared budget makes any retry chain still pending for another function
            // time out at its next delayedRetry call.
            mSearchAttempt = 0;
            // The listener is added before the replay and before any search goes out, so devices
            // already cached in the registry are replayed below and later answers arrive through
            // callbacks; each replayed device is posted by remoteDeviceAdded, so it is processed
            // after this method returns.
            reg.addListener(mRegListener);
            for (RemoteDevice remoteUpnpDevice : reg.getRemoteDevices()) {
                Log.debug(TAG, "Adding Known UPnP Device: "
                        + remoteUpnpDevice.getDetails().getFriendlyName());
                mRegListener.remoteDeviceAdded(reg, remoteUpnpDevice);
            }
            mSearcher = new Searcher();
            mSearcher.start();
            mSearchPosted = false;
        }
    }

    @Override
    public synchronized void stopSearch() {
        Log.info(TAG, "Stopping Search");
        // Only posts when enabled; stop relies on this to tear down the Searcher and listener on
        // the handler thread.
        if (isEnabled()){
            mHandler.post(new Runnable() {
            public void run() {
                stopSearchSync();
            }
        });
        }
        
    }

    private void stopSearchSync() {
        try {
            // Interrupting wakes the Searcher from its sleep so it exits; the listener is then
            // removed so no new device callbacks are posted, and the binding is released unless
            // the local device is still published.
            if (mSearcher != null) {
                mSearcher.interrupt();
            }
            mSearcher = null;
            Registry reg = null;
            synchronized (mUpnpLock) {
                if (mUpnpServiceAccess != null) {
                    reg = mUpnpServiceAccess.getRegistry();
                }
            }
            if (reg != null) {
                reg.removeListener(mRegListener);
            }
            if (!isDiscoverable()) {
                mContext.unbindService(mServCnt);
            }
        } catch (Exception e) {
            Log.error(TAG, "Exception making  discoverable over ssdp", e);
        }
    }

    @Override
    public void addDiscoveryRecord(Description description) {
        if (!mStarted) {
            return;
        }
        // Only the device manager description matters, since the published device's text record is
        // built from that description and the local snapshot hash.
        if (WhisperLinkUtil.isDeviceManagerService(description)) {
            String snapshot = mDiscoveryStore.getLocalSnapshotHash();
            Device localWpDevice = WhisperLinkUtil.getLocalDevice(true);
            // changed stays true unless the snapshot hash is unchanged and an earlier device is
            // known; then hasDeviceChanged decides, given a copy of that earlier device. On the
            // first call mLastUpdatedWpDevice is null, so changed is true.
            boolean changed = true;
            if (StringUtil.sameString(mLastUpdatedSnapshot, snapshot) && mLastUpdatedWpDevice != null) {
                changed = DeviceServicesRecord.hasDeviceChanged(this, mLastUpdatedWpDevice.deepCopy(), localWpDevice);
            }
            Log.debug(TAG, "exporting service=" + description + ", hash=" + snapshot + "changed="
                    + changed);
            // Only an already built device is rebuilt: it is removed from the registry, rebuilt
            // with the new hash and text fields, and added back. With no device yet,
            // makeDiscoverable later builds one from current values anyway.
            if (changed && mLocalUpnpDevice != null) {
                Registry reg = null;
                synchronized (mUpnpLock) {
                    if (mUpnpServiceAccess != null) {
                        reg = mUpnpServiceAccess.getRegistry();
                    }
                }
                if (reg != null) {
                    reg.removeDevice(mLocalUpnpDevice);
                }
                try {
                    mLocalUpnpDevice = createLocalUpnpDevice();
                } catch (Exception e) {
                    Log.error(TAG, "Error creating UPNP device", e);
                    // Returning here skips recording the new snapshot, so the next call sees the
                    // change again and retries the rebuild.
                    return;
                }
                if (reg != null) {
                    reg.addDevice(mLocalUpnpDevice);
                }
            }
            mLastUpdatedSnapshot = snapshot;
            mLastUpdatedWpDevice = localWpDevice;
            /* populate local snap hash in discoveryStore */
            mDiscoveryStore.addSelfToHashServiceMap();
        }
    }

    @Override
    public void removeDiscoveryRecord(Description description) {
    }

    @Override
    public boolean isExplorerPrivate() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return mEnabled;
    }

    @Override
    public void announceDiscoveryRecords(ServiceUpdate update) {
        if (isEnabled()){
            addDiscoveryRecord(WhisperLinkUtil.getDeviceManagerServiceDescription());
        }
    }

    @Override
    public void reAnnounceDiscoveryRecords(ServiceUpdate update, boolean force) {
        if (mStarted) {
            if (force) {
                // Clearing the stored hash makes the sameString check fail for any non-null local
                // hash, so addDiscoveryRecord treats the record as changed and rebuilds the
                // published device.
                mLastUpdatedSnapshot = null;
            }
            addDiscoveryRecord(WhisperLinkUtil.getDeviceManagerServiceDescription());
        }
    }

    @Override
    public void clearDiscoveredCache() {
        // Drops every remote device the registry holds; nothing happens when unbound or when there
        // is no registry.
        synchronized(mUpnpLock) {
        if (mUpnpServiceAccess != null) {
            Registry reg = mUpnpServiceAccess.getRegistry();
            if (reg != null) {
                reg.removeAllRemoteDevices();
            }
        }
        }
    }

    @Override
    public void onNetworkConnected(final String transportIdentifier) {
        if (mStarted) {
            // Only the inet transport matters, as listed by getAssociatedTransportIdentifiers.
            final List<String> transportIds = Arrays.asList(getAssociatedTransportIdentifiers());
            final boolean affected = transportIds.contains(transportIdentifier);
            Log.debug(TAG, "NetworkConnect " + transportIdentifier + " affected? " + affected);
            if (affected) {
                // If set, the device was published before; after a disconnect it is no longer in
                // the registry, and clearing the flag lets makeDiscoverableWhenUpnpAvailable get
                // past its already-discoverable check and publish a rebuilt device. throttleUpnp
                // runs on the caller's thread here.
                if (mDiscoverable) {
                    mDiscoverable = false;
                    throttleUpnp(true);
                    makeDiscoverable();
                }
                // search(true) is dropped if a request is already pending, and the posted step
                // ends at once if a Searcher is still alive.
                search(true);
            }
        }
    }

    @Override
    public void onNetworkDisconnected(final String transportIdentifier) {
        if (mStarted) {
            boolean affected = false;
            final String[] transportIds = getAssociatedTransportIdentifiers();
            for (final String ti : transportIds) {
                if (ti.equals(transportIdentifier)) {
                    affected = true;
                    break;
                }
            }
            Log.debug(TAG, "NetworkDisConnect " + transportIdentifier + " affected? " + affected);
            // The published device is removed synchronously while stopSearch only posts, and
            // mDiscoverable is kept so onNetworkConnected republishes; failures are only logged,
            // so mLocalUpnpDevice is nulled either way and the republished device is rebuilt from
            // current data.
            if (affected) {
                try {
                    if (isSearching()) {
                        stopSearch();
                    }
                    if (mDiscoverable) {
                        synchronized(mUpnpLock){
                            if (mUpnpServiceAccess != null && mUpnpServiceAccess.getRegistry() != null) {
                                mUpnpServiceAccess.getRegistry().removeDevice(mLocalUpnpDevice);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.warning(TAG, "Error at net disconnect: ", e);
                }
                mLocalUpnpDevice = null;
            }
        }
    }

    /**
     * Resolves the host of the description URL to an IP string; an unresolvable host yields null,
     * which createWpDeviceFromUpnpDevice treats as no usable device.
     */
    private String getDiscoveredAddress(RemoteDevice remoteUpnpDevice) {
        final RemoteDeviceIdentity devId = remoteUpnpDevice.getIdentity();
        final URL descUrl = devId.getDescriptorURL();
        try {
            final InetAddress addr = InetAddress.getByName(descUrl.getHost());
            if (addr != null) {
                return addr.getHostAddress();
            }
        } catch (UnknownHostException e) {
            Log.warning(TAG, "Cannot find Host address for:" + descUrl.getHost());
        }
        return null;
    }

    /**
     * Runs on the handler thread, posted by the listener; remoteDeviceDiscoveryStarted and
     * remoteDeviceAdded both post it, so one device can pass through twice. Devices of another
     * type, or without a getDraroRaInfo text record, are ignored.
     */
    protected synchronized void upnpDeviceAdded(Registry registry, RemoteDevice remoteUpnpDevice) {
        Log.debug(TAG, "Attempting to add SSDP device.  URL="
                + remoteUpnpDevice.getIdentity().getDescriptorURL() + "  type:"
                + remoteUpnpDevice.getType());
        if (!remoteUpnpDevice.getType().equals(WHISPERPLAY_DEVICE_TYPE)) {
            Log.info(TAG, "Non-Whisperplay UPnP Device Found.  ID="
                    + remoteUpnpDevice.getIdentity().getUdn().getIdentifierString() + " Name:"
                    + remoteUpnpDevice.getDetails().getFriendlyName());
            return;
        }
        String devInfo = remoteUpnpDevice.getDetails().getDraroRaInfo();
        if (devInfo == null) {
            Log.info(TAG, "Whisperplay UPnP Device Found with no DevInfo.  ID="
                    + remoteUpnpDevice.getIdentity().getUdn().getIdentifierString() + " Name:"
                    + remoteUpnpDevice.getDetails().getFriendlyName());
            return;
        }
        final Map<String, String> txtFields = AndroidMdnsUtil.parseTxtFields(devInfo);
        final Device wpDevice = createWpDeviceFromUpnpDevice(remoteUpnpDevice, txtFields);
        if (wpDevice == null) {
            Log.info(TAG, "Unable to create Device from text record, bailing");
            return;
        }

        Log.debug(TAG, "Giving device to Registrar (Discovery Manager):" + wpDevice);
        mProvider.deviceFound(this, wpDevice);

        // A known sh hash lets the services stored for that hash be reported without contacting
        // the device; publishKnownServices returns false when that list is empty, which falls
        // through to a live exchange.
        final String servicesHash = txtFields.get("sh");
        if (mDiscoveryStore.hasHash(servicesHash)) {
            Log.debug(TAG, "Discovered device has known service hash");
            if (publishKnownServices(wpDevice, servicesHash)) {
                return;
            }
        }

        // Service hash unknown, or no services known for it
        Log.debug(TAG, "Need to exchange services with Discovered device");
        // The description comes from the text fields alone, and exchangeAndPublishService acts
        // only on a device manager description.
        final Description description = AndroidMdnsUtil.populateService(txtFields, null);
        if (description == null) {
            Log.info(TAG, "Unable to create Description from text record, bailing");
            return;
        }
        exchangeAndPublishService(wpDevice, description);
    }
    
    private Device createWpDeviceFromUpnpDevice(RemoteDevice remoteUpnpDevice, Map<String, String> txtFields){
        Device device;
        String devAddr = getDiscoveredAddress(remoteUpnpDevice);
        if (devAddr == null) {
            Log.error(TAG, "Cannot find ip address of remote UPnP device");
            device = null;
        } else {
            String uuid = txtFields.get("u");        
            if (StringUtil.isEmpty(uuid)) {
                // Fall back to the UPnP UUID, since it's the closest thing we have, in the WP form
                // that upnpDeviceRemoved looks it up by
                uuid = genWpUuidFromUpnp(remoteUpnpDevice.getIdentity().getUdn().getIdentifierString());
                // Writing the derived uuid back makes populateDevice build the device with it.
                txtFields.put("u", uuid);
            }
            Route route = RouteUtil.createRoute(devAddr);
            // up holds the remote unsecure port; a missing or non-numeric value throws
            // NumberFormatException, which the listener's posted task catches and logs, so the
            // device is skipped.
            int port = Integer.parseInt(txtFields.get("up"));
            route.setUnsecurePort(port);

            device = AndroidMdnsUtil.populateDevice(txtFields, "inet", route, null);
        }
        return device;
    }

    protected void exchangeAndPublishService(final Device wpDevice,
            Description serviceDescription) {
        if (!WhisperLinkUtil.isDeviceManagerService(serviceDescription)) {
            return;
        }
        // Services known before the exchange are read first so diffServices can report what was
        // found and lost.
        final List<Description> oldServices = mDiscoveryStore.getServices(wpDevice.getUuid());
        // Up to MAX_RETRIES exchanges; the first non-null result records the services for the
        // device's uuid, diffs them against the old list and stops. After three failures no
        // services are reported beyond the earlier deviceFound.
        for (int counter = 0; counter < MAX_RETRIES; counter++) {
            Log.debug(TAG, "before exchange services, attempt=" + counter);
            final DeviceServices deviceServices = DiscoveryUtil.exchangeServicesAndGetDeviceServices(
                    "inet", wpDevice, this);
            if (deviceServices != null) {
                DiscoveryStore.addToHashServiceMap(wpDevice.getUuid(),
                        deviceServices.getServices());
                DiscoveryUtil.diffServices(mProvider, this, wpDevice,
                        oldServices, deviceServices.getServices());
                String remoteUuid = deviceServices.getDevice().getUuid();
                Log.debug(TAG, "Succeed in exchanging services, remote device="
                        + WhisperLinkUtil.getFormattedDeviceUuid(wpDevice) + ", returned uuid=" + remoteUuid
                        + ", new services=" + deviceServices.getServices());
                break;
            } else {
                Log.debug(TAG, "Fail to exchange services, attempt=" + counter);
            }
        }
    }

    protected boolean publishKnownServices(Device wpDevice, String hash) {
        boolean exchangedServices = true;
        List<Description> newServices = mDiscoveryStore.getServicesByHash(hash);
        // Returns false only when the hash maps to no services, sending upnpDeviceAdded to a live
        // exchange; otherwise services are reported and true is returned.
        if (newServices.isEmpty()) {
            Log.warning(TAG, "New device has no services, even when hash known");
            exchangedServices = false;
        } else {
            List<Description> oldServices = mDiscoveryStore.getServices(wpDevice.getUuid());
            // List equals is order-sensitive, so the old list is sorted before the comparison.
            DiscoveryStore.sortServices(oldServices);
            // Unchanged services are all reported again as found.
            if (oldServices.equals(newServices)) {
                Log.debug(TAG, "Device found with services, service count=" + oldServices.size());
                for (Description service : oldServices) {
                    mProvider.serviceFound(this, service, wpDevice);
                }
            } else {
                // Otherwise each old service missing from the new list is lost and every new
                // service is found. Example: old {A, B}, new {B, C}: A is lost, then B and C are
                // found.
                Set<Description> toRemove = new HashSet<Description>();
                if (!oldServices.isEmpty()) {
                    toRemove.addAll(oldServices);
                    if (!newServices.isEmpty()) {
                        toRemove.removeAll(newServices);
                    }
                    Log.debug(TAG, "toRemove size=" + toRemove.size());
                    for (Description service : toRemove) {
                        mProvider.serviceLost(this, service, wpDevice);
                    }
                }
                for (Description service : newServices) {
                    mProvider.serviceFound(this, service, wpDevice);
                }
            }
        }
        return exchangedServices;
    }

    protected void upnpDeviceRemoved(Registry registry, RemoteDevice remoteUpnpDevice) {
        if (!remoteUpnpDevice.getType().equals(WHISPERPLAY_DEVICE_TYPE)) {
            Log.debug(TAG, "Non-Whisperplay UPnP Device lost.  ID="
                    + remoteUpnpDevice.getIdentity().getUdn().getIdentifierString() + " Name:"
                    + remoteUpnpDevice.getDetails().getFriendlyName());
            return;
        }

        // Convert UPNP UUID into WP UUID.
        String uuid = null;
        // The uuid is derived as in createWpDeviceFromUpnpDevice so the lookup finds the device
        // reported when it was added; with no text record uuid stays null.
        String devInfo = remoteUpnpDevice.getDetails().getDraroRaInfo();
        if (devInfo != null) {
            Map<String, String> nameValuePairs = AndroidMdnsUtil.parseTxtFields(devInfo);
            uuid = nameValuePairs.get("u");
            if (StringUtil.isEmpty(uuid)) {
                uuid = genWpUuidFromUpnp(remoteUpnpDevice.getIdentity().getUdn()
                        .getIdentifierString());
            }
        }
        // deviceLost is reported only if the provider still knows that uuid.
        Device wpDev = getWpDeviceFromRegistrar(uuid);
        if (wpDev != null) {
            Log.info(TAG, "Removing device:" + WhisperLinkUtil.getFormattedDeviceUuid(wpDev));
            mProvider.deviceLost(this, wpDev);
        } else {
            Log.warning(TAG, "Device removed, but not known: uuid=" + uuid + " name:"
                    + remoteUpnpDevice.getDetails().getFriendlyName());
        }
    }

    /**
     * A TException from the provider is swallowed and reads as an unknown device.
     */
    private Device getWpDeviceFromRegistrar(String uuid) {
        Device device = null;
        try {
            device = mProvider.getDevice(uuid);
        } catch (TException ignore) {
        }
        return device;
    }

    private LocalDevice createLocalUpnpDevice() throws ValidationException, LocalServiceBindingException, IOException{
        UUID uuid;
        // The UDN comes from the local uuid put in dashed form. UUID.fromString rejects a string
        // not in that form with IllegalArgumentException; the fallback then takes the high half
        // from the low 64 bits of the MD5 digest of the uuid bytes, read as a negative number, and
        // the device type as the low half.
        Device wpDevice = WhisperLinkUtil.getLocalDevice(false);
        try {
            String devUuid = genUpnpUuidFromWp(wpDevice.getUuid());
            uuid = UUID.fromString(devUuid);
        } catch (IllegalArgumentException e) {
            Log.warning(TAG, "Device uuid in bad format: " + wpDevice.getUuid());
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] hash = md.digest(wpDevice.getUuid().getBytes());
                uuid = new UUID(new BigInteger(-1, hash).longValue(), wpDevice.getDeviceType());
            } catch (NoSuchAlgorithmException e1) {
                throw new IllegalStateException("LocalDevice invalid");
            }
        }

        DeviceIdentity identity = new DeviceIdentity(new UDN(uuid));
        
        // The text record carries the device manager fields plus i, sh and up, the keys
        // upnpDeviceAdded and createWpDeviceFromUpnpDevice read from a remote record; it is null
        // when the protocol version is NO_DISCOVERY_VERSION.
        String devInfo = compileWpDeviceInfo_v1(AndroidMdnsUtil.DISCOVERY_PROTOCOL_VERSION,
                WhisperLinkUtil.getLocalDevice(true),
                WhisperLinkUtil.getDeviceManagerServiceDescription());
        Log.debug(TAG, "Creating LocalDevice, devInfo=" + devInfo);
        // Only the friendly name and devInfo are set; every other detail is null.
        DeviceDetails details = new DeviceDetails(
                null,
                wpDevice.getFriendlyName(),
                null,
                null,
                null,
                null,
                null,
                null,
                devInfo, //Amazon
                null,
                null,
                null);
        Log.debug(TAG, "createDevice, ident=" + identity);
        // The single service has null actions and state variables.
        LocalService<Object> service = new LocalService<Object>(WHISPERPLAY_SERVICE_TYPE,
                WHISPERPLAY_SERVICE_ID, null, null);
        LocalDevice device = new LocalDevice(identity, WHISPERPLAY_DEVICE_TYPE, details,
                new LocalService[] {service});
        return device;
    }


    // Helper methods

    private String genWpUuidFromUpnp(String uuid) {
        // Only a 36-character 8-4-4-4-12 dashed string is compacted; anything else is returned
        // unchanged. Example: 12345678-9abc-def0-1234-56789abcdef0 becomes
        // 123456789abcdef0123456789abcdef0.
        if (uuid.length() == 36 && uuid.charAt(8) == '-' && uuid.charAt(13) == '-'
                && uuid.charAt(18) == '-' && uuid.charAt(23) == '-') {
            StringBuilder sb = new StringBuilder(uuid.substring(0,8));
            sb.append(uuid.substring(9, 13));
            sb.append(uuid.substring(14, 18));
            sb.append(uuid.substring(19, 23));
            sb.append(uuid.substring(24));
            uuid = sb.toString();
        }
        return uuid;
    }

    private String genUpnpUuidFromWp(String uuid) {
        // Inverse of genWpUuidFromUpnp for 32-character strings: dashes go after characters 8, 12,
        // 16 and 20. Other lengths pass through unchanged, leaving UUID.fromString in
        // createLocalUpnpDevice to reject them.
        if (uuid.length() == 32) {
            StringBuilder sb = new StringBuilder(uuid.substring(0,8));
            sb.append('-').append(uuid.substring(8, 12));
            sb.append('-').append(uuid.substring(12, 16));
            sb.append('-').append(uuid.substring(16, 20));
            sb.append('-').append(uuid.substring(20));
            uuid = sb.toString();
        }
        return uuid;
    }

    private String compileWpDeviceInfo_v1(int discoveryVersion, Device wpDevice, Description service) {
        if (discoveryVersion == AndroidMdnsUtil.NO_DISCOVERY_VERSION) {
            return null;
        }
        final Map<String, String> nameValuePairs = AndroidMdnsUtil.compileAvahiTxtRecordPairs_v1(
                "tcp", discoveryVersion, wpDevice, service);
        // i holds the service id, sh the local snapshot hash, and up the unsecure port of the inet
        // route, which must exist or a NullPointerException reaches the caller.
        nameValuePairs.put("i", service.getSid());
        
        // add the hash of services
        nameValuePairs.put("sh", mDiscoveryStore.getLocalSnapshotHash());
        // Add the unsecure port
        nameValuePairs.put("up",
                String.valueOf(wpDevice.getRoutes().get("inet").getUnsecurePort()));
        return AndroidMdnsUtil.compileTxtFields(nameValuePairs);
    }
    
    private ServiceConnection mServCnt = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName comp, IBinder bind) {
            // Service callbacks arrive on the main thread, so a handler-thread task blocked in
            // mUpnpLock.wait inside delayedRetry is woken here by notifyAll.
            synchronized (mUpnpLock) {
                mUpnpServiceAccess = (AmazonUpnpService) bind;
                mUpnpLock.notifyAll();
                // throttleUpnp and makeDiscoverable are called while mUpnpLock is held;
                // throttleUpnp enters the same lock again, which Java monitors allow.
                if (mDiscoverable) {
                    throttleUpnp(true);
                    makeDiscoverable();
                }
            }
            Log.debug(TAG, "Bound to dial UPnP service");
        }

        @Override
        public void onServiceDisconnected(ComponentName comp) {
            Log.debug(TAG, "UNBound to dial UPnP service");
            // The Searcher is interrupted before the binder is cleared; later steps see null and
            // bind again.
            if (mSearcher != null) {
                mSearcher.interrupt();
            }
            synchronized (mUpnpLock) {
                mUpnpServiceAccess = null;
            }
        }
    };
    
    /**
     * Relevant callbacks are posted to the handler instead of running on the calling thread, so
     * device handling is serialized with the rest of the explorer; the remaining callbacks do
     * nothing.
     */
    class SsdpDeviceListener implements RegistryListener{

        @Override
        public void afterShutdown() {
        }

        @Override
        public void beforeShutdown(Registry registry) {
        }

        @Override
        public void localDeviceAdded(Registry registry, LocalDevice device) {
        }

        @Override
        public void localDeviceRemoved(Registry registry, LocalDevice device) {
        }

        @Override
        public void remoteDeviceAdded(final Registry registry, final RemoteDevice device) {
            Log.debug(TAG, "UPnP Device added: " + device.getDetails().getFriendlyName());
            mHandler.post(new Runnable() {
                public void run() {
                    try {
                        upnpDeviceAdded(registry, device);
                    } catch (Exception e) {
                        Log.error(TAG, "Error adding device via SSDP", e);
                    }
                }
            });
        }

        @Override
        public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception e) {
            Log.warning(TAG, "Discovery failed on device: " + device.getDetails().getFriendlyName(), e);
        }

        @Override
        public void remoteDeviceDiscoveryStarted(final Registry registry, final RemoteDevice device) {
            // A device whose discovery has just started is handled like an added one.
            Log.debug(TAG, "UPnP Discovery Started: " + device.getDetails().getFriendlyName());
            mHandler.post(new Runnable() {
                public void run() {
                    try {
                        upnpDeviceAdded(registry, device);
                    } catch (Exception e) {
                        Log.error(TAG, "Error adding device via SSDP", e);
                    }
                }
            });
        }

        @Override
        public void remoteDeviceRemoved(final Registry registry, final RemoteDevice device) {
            Log.debug(TAG, "UPnP Device removed: " + device.getDetails().getFriendlyName());
            mHandler.post(new Runnable() {
                public void run() {
                    try {
                        upnpDeviceRemoved(registry, device);
                    } catch (Exception e) {
                        Log.error(TAG, "Error removing device via SSDP", e);
                    }
                }
            });
        }

        @Override
        public void remoteDeviceUpdated(Registry registry, RemoteDevice device) {
        }
        
    }


    private class Searcher extends Thread{
        public Searcher(){
            super();
        }
        public void run(){
            // count starts at SSDP_SEARCH_SPACING_SEC and the post-decrement allows that many
            // searches before the else branch ends the thread.
            long count = SSDP_SEARCH_SPACING_SEC;
            while (true) {
                try {
                    // The local copy only checks that a binder exists; the search itself reads the
                    // field again under mUpnpLock.
                    AmazonUpnpService access = mUpnpServiceAccess;
                    if (access != null && count-- > 0) {
                        synchronized (mUpnpLock) {
                            ControlPoint ctrlPt = mUpnpServiceAccess.getControlPoint();
                            // With no control point the search ends at once.
                            if (ctrlPt != null) {
                                Log.debug(TAG, "Searching for:" + WHISPERPLAY_DEVICE_TYPE);
                                mUpnpServiceAccess.getControlPoint().search(
                                        new ServiceTypeHeader(WHISPERPLAY_SERVICE_TYPE));
                            } else {
                                Log.info(TAG, "Search Timed Out");
                                return;
                            }
                        }
                        // Sleeping outside the lock keeps mUpnpLock free between searches.
                        // stopSearchSync and onServiceDisconnected interrupt this thread; an
                        // interrupt that lands while searching leaves the flag set, so this sleep
                        // throws at once.
                        Thread.sleep(TimeUnit.SECONDS.toMillis(SSDP_SEARCH_SPACING_SEC));
                    } else {
                        Log.info(TAG, "Search Timed Out");
                        return;
                    }
                } catch (InterruptedException e) {
                    // Interruption breaks out to the Terminating Search log; any other exception
                    // ends the thread after logging.
                    break;
                } catch (Exception e) {
                    Log.info(TAG, "Error, Terminating Search", e);
                    return;
                }
            }
            Log.info(TAG, "Terminating Search");
        }
        
    }
    
}
