/*
 * Finds Wi-Fi Direct peers that report a display-sink device type and publishes them to a
 * DescriptionProvider as devices offering the amzn.wcast service. initialize prepares a handler
 * thread and the WifiP2pManager, and start then opens a P2P channel and registers
 * WFDBroadcastReceiver on that thread. The receiver tracks the enabled and connected state. When
 * peers change, it requests the peer list, and peersAvailable reconciles that list against the
 * registrar's known devices, reporting found and lost devices and services. makeDiscoverable and
 * search start a peer scan that is retried after generic failures. Volatile flags are shared
 * between the handler thread, the retry worker and outside callers.
 */
package com.amazon.whisperlink.cds.android.explorers;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.AuthenticationData;
import com.amazon.whisperlink.internal.DescriptionProvider;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.internal.ServiceUpdate;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceType;
import com.amazon.whisperlink.service.Dictionary;
import com.amazon.whisperlink.service.ExtendedInfo;
import com.amazon.whisperlink.service.Flags;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.service.Security;
import com.amazon.whisperlink.util.SimpleFilter;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WPDeviceUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Explorer that listens for Wifi-Display peers and announces sink devices as CDS WhisperCast
 * AKA WhisperPlay Sinks.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class WhisperCastExplorer implements Explorer, WifiP2pManager.ChannelListener {

    /**
     * Set by initialize, so initialize must run before start, which uses it to create the channel
     * and register the receiver.
     */
    protected Context mContext;

    /**
     * Assigned in start; peersAvailable dereferences it, so peer broadcasts are only handled after
     * start.
     */
    protected Registrar.Iface mRegistrar;

    /**
     * Assigned in start; every discovery-completion and found or lost report goes through it.
     */
    protected DescriptionProvider mProvider;

    private static final String TAG = "WhisperCastExplorer";

    /**
     * Replaced by onChannelDisconnected, so code must read the field each time rather than keep
     * its own reference.
     */
    protected WifiP2pManager.Channel mP2pChannel;

    protected WifiP2pManager mP2pManager;

    private WFDBroadcastReceiver mReceiver;

    /**
     * Both the channel callbacks and the receiver run on this thread's looper, so onReceive and
     * the requestPeers callback that calls peersAvailable never run concurrently with each other.
     */
    private HandlerThread mHandlerThread;

    private Handler mHandler;

    /**
     * The class and capability constants are written into the ExtendedInfo of each device this
     * explorer creates.
     */
    private static final String CLASS_MAJOR_WFD = "CE";

    private static final String CLASS_MINOR_WFD = "VIDEO";

    private static final String CDS_SUPPORT_TYPE = "video,audio,image";

    private static final String CDS_SUPPORT_VIDEO_TYPE = "whispercast";

    private static final String CDS_SUPPORT = "sink";

    /**
     * Keeps the low two bits of the parsed type field. For example, a type field of "0011" parses
     * to 17, and 17 & 3 gives 1, a primary sink.
     */
    private static final int DEVICETYPE_MASK = 0x03;

    private static final int DEVICETYPE_SOURCE = 0;

    private static final int DEVICETYPE_PRIMARYSINK = 1;

    private static final int DEVICETYPE_SECONDARYSINK = 2;

    private static final int DEVICETYPE_SOURCE_PRIMARYSINK = 3;

    /**
     * Its service id "amzn.wcast" is the same id peersAvailable filters on to find devices that
     * already carry this service, so found and lost reports stay paired.
     */
    private static final Description CDS_WHISPERCAST_SERVICE_DESCRIPTION = new Description(
            "amzn.wcast", "WhisperCast Service", AccessLevel.LOCAL.getValue(),
            Security.NO_ENCRYPTION.getValue(), Flags.REQUIRE_DEVICE.getValue(), (short) 1);

    /**
     * Updated from connection broadcasts; makeDiscoverable refuses to scan while it is true.
     */
    private volatile boolean mIsConnected;

    /**
     * True from makeDiscoverable until a scan succeeds or finally fails; the retry worker rechecks
     * it after sleeping, so clearing it stops further retries.
     */
    private volatile boolean mIsDiscovering;

    /**
     * Set only after discoverPeers reports success, and cleared on final failure.
     */
    private volatile boolean mIsDiscoverable;

    private volatile int mDiscoveryRetries;

    /**
     * Follows the P2P enabled state rather than search calls; stopSearch acts only when this is
     * true.
     */
    private volatile boolean mIsSearching;

    /**
     * Stays false until the first P2P state broadcast reports the radio as enabled.
     */
    private volatile boolean mIsEnabled;

    private static final int MAX_DISCOVER_RETRIES = 10; // * 500ms - 5s total

    private static final int RETRY_DELAY_MS = 500;

    @Override
    public synchronized void initialize(Object ctx) {
        mContext = (Context) ctx;
        // Gives P2P work its own looper instead of the caller's thread; later calls pass this
        // looper to the channel and this handler to the receiver.
        mHandlerThread = new HandlerThread("Whispercast Explorer Wifi p2p Handler");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        Intent ourService = new Intent();
        ourService.setAction("com.amzn.startCDS");
        // Asks the system to start whichever service handles this action, before any discovery
        // happens.
        mContext.startService(ourService);
        mIsDiscoverable = false;
        mIsSearching = false;
        mP2pManager = (WifiP2pManager) mContext
                .getSystemService(mContext.WIFI_P2P_SERVICE);
    }

    @Override
    public synchronized void onChannelDisconnected() {
        Log.d(TAG, "Wifi P2P Channel disconnected, reconnecting...");
        // Reuses the same looper and passes this object as the listener again, so every later
        // channel loss triggers another reconnect.
        mP2pChannel = mP2pManager.initialize(mContext, mHandlerThread.getLooper(), this);
    }

    /**
     * Read and written only inside the synchronized start and stop methods, which makes repeated
     * start or stop calls no-ops.
     */
    private boolean started;

    @Override
    public synchronized void start(DescriptionProvider provider, Registrar.Iface registrar,
            ServiceUpdate concurrentUpdate) {
        if (started) {
            Log.d(TAG, "WhisperCastExplorer is already started, skip");
            return;
        }
        Log.i(TAG, "Starting WhisperCastExplorer");
        started = true;
        mProvider = provider;
        mRegistrar = registrar;
        // Binding the channel to the handler looper makes the discoverPeers and requestPeers
        // callbacks run on the handler thread.
        mP2pChannel = mP2pManager.initialize(mContext, mHandlerThread.getLooper(), this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        mReceiver = new WFDBroadcastReceiver();
        // Passing mHandler makes onReceive run on the handler thread rather than the main thread.
        mContext.registerReceiver(mReceiver, intentFilter, null, mHandler);

    }

    @Override
    public synchronized void stop(boolean isAppBackground) {
        if (!started) {
            Log.d(TAG, "WhisperCastExplorer is already stopped, skip");
            return;
        }
        Log.i(TAG, "Stopping WhisperCastExplorer");
        started = false;
        // Only the receiver is released; the channel and thread stay, and the next start opens a
        // fresh channel.
        mContext.unregisterReceiver(mReceiver);
    }

    @Override
    public String getExplorerIdentifier() {
        return "cds";
    }

    @Override
    public String[] getAssociatedTransportIdentifiers() {
        // "wfd" is also the key of the route given to each created device, which links those
        // routes to this explorer's transport.
        return new String[] {
            "wfd"
        };
    }

    /**
     * Each attempt issues one discoverPeers call. A generic ERROR failure schedules another
     * attempt after RETRY_DELAY_MS while retries remain, and any other final failure reports
     * completion to the provider.
     */
    private void tryDiscovery() {
        Log.d(TAG, "About to discover peers");
        mP2pManager.discoverPeers(mP2pChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "discoverPeers onSuccess");
                synchronized (WhisperCastExplorer.this) {
                    // Success does not notify the provider; completion is reported only on final
                    // failure or through stopDiscoverable.
                    mIsDiscoverable = true;
                    mIsDiscovering = false;
                }
            }

            @Override
            public void onFailure(final int reason) {
                Log.d(TAG, "discoverPeers onFailure:" + reason);
                // If discovery was already ended, the failure is ignored.
                if (mIsDiscovering) {
                    // Only the generic ERROR reason is retried. With retries at 10, a BUSY failure
                    // ends at once, while an ERROR failure sleeps 500 ms, drops the counter to 9
                    // and tries again.
                    if (reason == WifiP2pManager.ERROR && mDiscoveryRetries > 0) {
                        ThreadUtils.runInWorker(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The sleep runs on a worker thread, so the handler thread
                                    // keeps serving broadcasts during the delay.
                                    ThreadUtils.sleepQuietly(RETRY_DELAY_MS);
                                    if (mIsDiscovering) {
                                        // Rechecked after the sleep because makeDiscoverable may
                                        // have reset the counter or discovery may have ended
                                        // meanwhile.
                                        if (mDiscoveryRetries > 0) {
                                            mDiscoveryRetries--;
                                            tryDiscovery();
                                        } else {
                                            synchronized (WhisperCastExplorer.this) {
                                                mIsDiscoverable = false;
                                                mIsDiscovering = false;
                                            }
                                            mProvider.discoverableComplete(WhisperCastExplorer.this);
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "Exception in discovery retry", e);
                                }
                            }
                        });
                    } else {
                        synchronized (WhisperCastExplorer.this) {
                            mIsDiscoverable = false;
                            mIsDiscovering = false;
                        }
                        mProvider.discoverableComplete(WhisperCastExplorer.this);
                    }
                }
            }
        });
    }

    @Override
    public void makeDiscoverable() {
        Log.i(TAG, "Discovery / Search beginning");

        // A scan is started only while no P2P connection is up; otherwise nothing is attempted and
        // the provider gets no completion call.
        if (!mIsConnected) {
            // Resetting the counter on each call gives every new scan its full budget of retries.
            mDiscoveryRetries = MAX_DISCOVER_RETRIES;
            mIsDiscovering = true;
            tryDiscovery();
        } else {
            Log.e(TAG, "Connection manager is not connected");
        }
    }

    /**
     * Only reports completion to the provider; p2p discovery itself is not stopped.
     */
    @Override
    public void stopDiscoverable() {
        mProvider.discoverableComplete(this);
    }

    @Override
    public synchronized boolean isDiscoverable() {
        return mIsDiscoverable;
    }

    @Override
    public void search(boolean includePrivateFeed) {
        // Search is the same peer scan; includePrivateFeed has no effect.
        makeDiscoverable();
    }

    @Override
    public void stopSearch() {
        Log.i(TAG, "Search stopped");
        // The flag check and the completion report happen under the lock, but searchComplete is
        // sent after the lock is released.
        synchronized (this) {
            if (!mIsSearching) {
                return;
            }
            stopDiscoverable();
        }
        mProvider.searchComplete(this);
    }

    @Override
    public void announceDiscoveryRecords(ServiceUpdate update) {
        // We don't do this
    }

    @Override
    public void reAnnounceDiscoveryRecords(ServiceUpdate update, boolean clearCache) {
        // We don't do this
    }

    @Override
    public void addDiscoveryRecord(Description description) {
        // We don't do this
    }

    @Override
    public void removeDiscoveryRecord(Description description) {
        // We don't do this
    }

    @Override
    public boolean isExplorerPrivate() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return mIsEnabled;
    }

    /**
     * Reconciles one peer list against the registrar. Known devices that may have come from this
     * explorer are first collected as obsolete. Each qualifying peer either removes its match from
     * that list or is reported as found. Whatever is still on the list afterwards is reported
     * lost.
     */
    public void peersAvailable(WifiP2pDeviceList peers) {

        Log.d(TAG, "peersAvailable");

        try {
            // wfdInfo is read reflectively from each peer because the code does not reference it
            // as a field.
            Field fld = WifiP2pDevice.class.getField("wfdInfo");
            if (fld == null) {
                Log.w(TAG, "WifiP2pDevice class missing wfdInfo field. Bailing early.");
            } else {
                List<Device> devices = mRegistrar.getKnownDevices(null);
                List<Device> obsoleteDevices = new ArrayList<Device>();
                // Two kinds of device count as obsolete: all WHISPERCAST_DISPLAY devices, and
                // remote devices already offering amzn.wcast.
                for (Device ce : devices) {
                    if (ce.getDeviceType() == DeviceType.WHISPERCAST_DISPLAY.getValue()) {
                        Log.d(TAG, "Existing WhisperCast Device: " + ce.getFriendlyName() + " "
                                + ce.getCdsId());
                        obsoleteDevices.add(ce); // add to obsolete so as to
                                                 // remove
                    } else if (!WhisperLinkUtil.isLocalDevice(ce)) {
                        DescriptionFilter filter = new SimpleFilter.ServiceIdDeviceFilter(
                                "amzn.wcast", ce);
                        List<Description> dlist = mRegistrar.getFilteredServices(filter);
                        if (dlist != null && dlist.size() > 0 && dlist.get(0) != null) {
                            Log.d(TAG, "Existing WP Device: " + ce.getFriendlyName() + " "
                                    + ce.getCdsId());
                            obsoleteDevices.add(ce); // add to obsolete list
                                                     // since it is a device
                                                     // with CDS service
                        }
                    }
                }
                // Fetched once per pass and used to create an auth record for each newly created
                // device.
                AuthenticationData authData = PlatformCoreManager.getPlatform().getAuthData();
                for (final WifiP2pDevice qcDev : peers.getDeviceList()) {
                    Log.d(TAG, "Found device:" + qcDev.deviceName + " " + qcDev.deviceAddress);
                    Object info = fld.get(qcDev);
                    // Peers without display info are not candidates and are skipped.
                    if (info == null) {
                        Log.d(TAG, "  wfdinfo is null:" + qcDev.deviceName + " "
                                + qcDev.deviceAddress);
                        continue;
                    }
                    Method m = info.getClass().getMethod("getDeviceInfoHex", new Class[] {});
                    if (m == null) {
                        Log.d(TAG, "  getDeviceInfoHex is null:" + qcDev.deviceName + " "
                                + qcDev.deviceAddress);
                        continue;
                    }
                    String infoStr = (String) m.invoke(info, new Object[] {});
                    // A string shorter than 8 characters makes substring throw, which aborts the
                    // whole pass through the outer catch, so later peers and the removal loop are
                    // not processed.
                    String headerStr = infoStr.substring(0, 4);
                    String typeStr = infoStr.substring(4, 8);
                    if (!headerStr.equals("0006")) {
                        Log.d(TAG, "  header missing correct type (0006):" + qcDev.deviceName
                                + " " + qcDev.deviceAddress + " instead has " + headerStr);
                        continue;
                    }
                    // Parsed as hex and masked. For example, "0010" gives 16 & 3 = 0, a source, so
                    // the peer is skipped, while "0013" gives 3, a source and primary sink, so it
                    // is kept.
                    int type = Integer.parseInt(typeStr, 16) & DEVICETYPE_MASK;
                    // add to devices if primary sink or source/primary sink
                    if (type != DEVICETYPE_PRIMARYSINK && type != DEVICETYPE_SOURCE_PRIMARYSINK) {
                        continue;
                    }
                    // dev searches all known devices and obDev only the obsolete ones, both
                    // matched by the peer's MAC address as the CDS id.
                    Device dev = WPDeviceUtil.findDeviceByCdsId(devices, qcDev.deviceAddress);
                    Device obDev = WPDeviceUtil.findDeviceByCdsId(obsoleteDevices,
                            qcDev.deviceAddress);
                    // A peer that is already obsolete was reported in an earlier pass, so it is
                    // simply kept alive by taking it off the removal list.
                    if (obDev != null) {
                        // Device was discovered previously, can safely remove
                        // from obsolete list, but no other update is necessary
                        Log.d(TAG, "Device already known, continue. Device:" + qcDev.deviceName
                                + " " + qcDev.deviceAddress);
                        obsoleteDevices.remove(obDev);
                        continue; // no need to proceed
                    }
                    // Add the Device and/or the CDS Service to the device
                    if (dev == null) {
                        // Device was not previously discovered
                        dev = new Device();
                        // A device created from a peer gets its MAC address as CDS id, as UUID
                        // (via genUuid) and as its "wfd" route hardware address, plus fixed sink
                        // capabilities.
                        Dictionary capabilities = new Dictionary();
                        dev.setDeviceType(DeviceType.WHISPERCAST_DISPLAY.getValue());
                        dev.setFriendlyName(qcDev.deviceName);
                        dev.setUuid(genUuid(qcDev));
                        dev.setCdsId(qcDev.deviceAddress);
                        HashMap<String, Route> routes = new HashMap<String, Route>();
                        Route route = new Route();
                        route.setHardwareAddr(qcDev.deviceAddress);
                        routes.put("wfd", route);
                        dev.setRoutes(routes);
                        ExtendedInfo exInfo = new ExtendedInfo();
                        exInfo.setDeviceClassMajor(CLASS_MAJOR_WFD);
                        exInfo.setDeviceClassMinor(CLASS_MINOR_WFD);
                        capabilities = new Dictionary();
                        capabilities.putToEntries("dev.cds.support", CDS_SUPPORT);
                        capabilities.putToEntries("dev.cds.types", CDS_SUPPORT_TYPE);
                        capabilities.putToEntries("dev.cds.video.protocols",
                                CDS_SUPPORT_VIDEO_TYPE);
                        capabilities.putToEntries("dev.cds.audio.protocols",
                                CDS_SUPPORT_VIDEO_TYPE);
                        capabilities.putToEntries("dev.cds.image.protocols",
                                CDS_SUPPORT_VIDEO_TYPE);
                        exInfo.setCapabilities(capabilities);
                        dev.setExInfo(exInfo);
                        // The peer proved no account, so its record grants no level (amzn.wcast needs none)
                        authData.createTrustedAuthRecord(WhisperLinkUtil.AUTH_LEVEL_NONE, dev);
                        Log.i(TAG, "Adding device as WhisperCast Display device");
                        // The device is reported before the service, so the serviceFound call
                        // below refers to a device the provider already knows.
                        mProvider.deviceFound(this, dev);
                    }
                    Log.d(TAG, "Adding CDS Service to device:" + qcDev.deviceName + " "
                            + qcDev.deviceAddress);
                    // Reaching this point with a non-display type means a known device with the
                    // same CDS id that does not yet offer amzn.wcast; that device gains the
                    // service.
                    if (dev.getDeviceType() != DeviceType.WHISPERCAST_DISPLAY.getValue()) {
                        Log.i(TAG, "Adding CDS Servce to device: "
                                + WhisperLinkUtil.getFormattedDeviceUuid(dev));
                    }
                    mProvider.serviceFound(this, CDS_WHISPERCAST_SERVICE_DESCRIPTION, dev);
                }
                // Since the Device didn't exist in the discovered list remove
                // it
                for (Device obDev : obsoleteDevices) {
                    // Display devices created here are dropped entirely, while other devices lose
                    // only the amzn.wcast service.
                    if (obDev != null) { // null check for sanity
                        if (obDev.getDeviceType() == DeviceType.WHISPERCAST_DISPLAY.getValue()) {
                            Log.d(TAG, "Removing device as WhisperCast device with CDS Service:"
                                    + obDev.getFriendlyName() + " " + obDev.getCdsId());
                            mProvider.deviceLost(this, obDev);
                        } else {
                            Log.d(TAG, "Removing CDS Service from WP Device:"
                                    + obDev.getFriendlyName() + " " + obDev.getCdsId());
                            // found a regular device with CDS service
                            mProvider.serviceLost(this, CDS_WHISPERCAST_SERVICE_DESCRIPTION, obDev);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any reflection, parsing or registrar failure ends the pass here, with no partial
            // rollback of the reports already sent.
            Log.e(TAG, "Exception:", e);
        }
    }

    /**
     * Registered with mHandler, so every callback runs on the handler thread.
     */
    private class WFDBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "intent received=" + action);
            if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                // Determine if Wifi P2P mode is enabled or not
                int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED);
                // A missing state extra falls back to disabled, so it is treated like P2P being
                // turned off.
                if (state == WifiP2pManager.WIFI_P2P_STATE_DISABLED) {
                    mIsEnabled = false;
                    // stopSearch runs before mIsSearching is cleared below, so it still sees the
                    // previous state; stopDiscoverable then reports completion a second time.
                    stopSearch();
                    stopDiscoverable();
                } else if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                    mIsEnabled = true;
                }
                // mIsSearching follows the enabled state; other state values leave both flags
                // unchanged.
                if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                    mIsSearching = true;
                } else if (state == WifiP2pManager.WIFI_P2P_STATE_DISABLED) {
                    mIsSearching = false;
                }
            } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                // requestPeers answers asynchronously on the channel's looper, where
                // peersAvailable then runs.
                mP2pManager.requestPeers(mP2pChannel, new WifiP2pManager.PeerListListener() {
                    @Override
                    public void onPeersAvailable(WifiP2pDeviceList peers) {
                        peersAvailable(peers);
                    }
                });
            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                NetworkInfo networkInfo = intent
                        .getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                // Connected and still-connecting both count, and either one blocks
                // makeDiscoverable.
                mIsConnected = networkInfo.isConnectedOrConnecting();
            }
        }
    }

    @Override
    public void onNetworkConnected(String type) {

    }

    @Override
    public void onNetworkDisconnected(String type) {

    }

    private String genUuid(WifiP2pDevice dev) {
        // Because the UUID is the MAC address, the same peer gets the same UUID and CDS id on
        // every pass.
        return dev.deviceAddress;
    }

    @Override
    public void clearDiscoveredCache() {
    }

}
