/*
 * Discovers DIAL servers over UPnP and reports each one to the description provider as a device
 * with one "dial" route and a DIAL client service. initialize only starts the service named by the
 * intent action; the binding is made later by search. Once the binding delivers the UPnP service,
 * readyToSearch registers the registry listener, replays devices the registry already holds and
 * sends a search for the DIAL service type. The listener forwards additions and removals to
 * deviceAdded and deviceRemoved, which look up the provider's device by UDN to decide whether to
 * report, replace or drop it. start must run before any of this, since every path uses the stored
 * provider.
 */
package com.amazon.whisperlink.core.android.explorers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.amazon.whisperlink.android.util.DeviceUtil;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.AuthenticationData;
import com.amazon.whisperlink.internal.DescriptionProvider;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.internal.ServiceUpdate;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Dictionary;
import com.amazon.whisperlink.service.ExtendedInfo;
import com.amazon.whisperlink.service.Flags;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.service.Security;
import com.amazon.whisperlink.util.NotSupportedException;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TException;
import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.message.header.ServiceTypeHeader;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.registry.RegistryListener;

public class DialDeviceExplorer implements Explorer {

    private static final String DIAL_SERVICE_TYPE_NAMESPACE = "dial-multiscreen-org";
    private static final int DIAL_SERVICE_TYPE_VERSION = 1;
    /**
     * The name "dial" serves as the explorer identifier, the transport identifier and the key of
     * the route stored on each reported device.
     */
    private static final String DIAL_SERVICE_TYPE_NAME = "dial";
    private static final String TAG = "DialDeviceExplorer";
    private static final String CLASS_MAJOR_DIAL = "CE";
    private static final String CLASS_MINOR_DIAL = "DIAL";
    /**
     * The UPnP ServiceType associated with Dial
     */
    private static final ServiceType DIAL_SERVICE_TYPE =
            new ServiceType(DIAL_SERVICE_TYPE_NAMESPACE, DIAL_SERVICE_TYPE_NAME, DIAL_SERVICE_TYPE_VERSION);
    /**
     * The UPnP DeviceType associated with Dial
     */
    private static final DeviceType DIAL_DEVICE_TYPE =
            new DeviceType(DIAL_SERVICE_TYPE_NAMESPACE, DIAL_SERVICE_TYPE_NAME, DIAL_SERVICE_TYPE_VERSION);

    // Description of the Dial client service reported for every found Dial server device
    private static final Description DIAL_CLIENT_SERVICE_DESCRIPTION = new Description("amzn.dial.client",
            "DialControl",
            AccessLevel.LOCAL.getValue(),
            Security.NO_ENCRYPTION.getValue(),
            Flags.REQUIRE_DEVICE.getValue(), (short) 1);
    /**
     * The android context for this explorer
     */
    private Context mContext;

    /**
     * The Provider callback
     */
    private DescriptionProvider mProvider;
    /**
     * Save the registry listener
     */
    private RegistryListener mRegListener = new DialDeviceListener();

    /**
     * Save the UPnP service accessor
     */
    private AndroidUpnpService mUpnpServiceAccess;

    /**
     * Whether a binding to the service stands, connected or not yet
     */
    private boolean mBound;

    /**
     * The dial intent used to start the service
     */
    private Intent mDialIntent;


    /**
     * Casts the argument to an Android Context, so any other object throws ClassCastException;
     * mUpnpServiceAccess stays null here, which makes the first search bind.
     */
    @Override
    public void initialize(Object context) {
        mContext = (Context) context;

        Log.d(TAG, "Init Called, launching Dial");
        // Do service binding lazily.
        mDialIntent = new Intent("com.amzn.dialService");
        mContext.startService(mDialIntent);
    }

    /**
     * Only keeps the provider; registrar and serviceUpdate are not used. deviceAdded,
     * deviceRemoved, getDevice and stopSearch all dereference mProvider, so this must run before a
     * search.
     */
    @Override
    public void start(DescriptionProvider provider, Registrar.Iface registrar, ServiceUpdate serviceUpdate)
            throws NotSupportedException {
        mProvider = provider;
    }

    /**
     * explorerOnly is not read. The listener is removed before the accessor is cleared because the
     * accessor is the only handle to the registry.
     */
    @Override
    public void stop(boolean explorerOnly) {
        // Stop the UPnP support if it was started.  This should stop finding devices
        if (mUpnpServiceAccess != null) {
            mUpnpServiceAccess.getRegistry().removeListener(mRegListener);
            mUpnpServiceAccess = null;
        }
        // The mBound check matters because Android's unbindService throws IllegalArgumentException
        // for a connection that is not bound.
        if (mBound) {
            mContext.unbindService(mServCnt);
            mBound = false;
        }
    }

    @Override
    public String getExplorerIdentifier() {
        return DIAL_SERVICE_TYPE_NAME;
    }

    @Override
    public String[] getAssociatedTransportIdentifiers() {
        return new String[]{DIAL_SERVICE_TYPE_NAME};
    }

    @Override
    public boolean isExplorerPrivate() {
        return false;
    }

    /**
     * Advertising and discoverability calls from here down are no-ops, as this explorer only finds
     * devices and never announces any.
     */
    @Override
    public void announceDiscoveryRecords(ServiceUpdate update) {
    }

    @Override
    public void reAnnounceDiscoveryRecords(ServiceUpdate update, boolean restartNSAuth) {
    }

    @Override
    public void addDiscoveryRecord(Description description) {
    }

    @Override
    public void removeDiscoveryRecord(Description description) {
    }

    @Override
    public void makeDiscoverable() {
    }

    @Override
    public void stopDiscoverable() {
    }

    /**
     * accountOnly is ignored. The first call binds with flags 0, so no BIND_AUTO_CREATE, and the
     * search then starts from onServiceConnected rather than here; once connected, each call runs
     * readyToSearch directly.
     */
    @Override
    public void search(boolean accountOnly) {
        if (mUpnpServiceAccess == null) {
            mBound = mContext.bindService(mDialIntent, mServCnt, 0);
        } else {
            readyToSearch();
        }
    }

    /**
     * Requires mUpnpServiceAccess to be non-null. The listener is added before the replay, and
     * each cached remote device goes through remoteDeviceAdded into deviceAdded, so devices found
     * before this search are reported too.
     */
    protected void readyToSearch() {
        Log.d(TAG, "Starting Search");
        Registry reg = mUpnpServiceAccess.getRegistry();
        reg.addListener(mRegListener);

        // Add all the previously found UPnP Devices
        for (RemoteDevice device : reg.getRemoteDevices()) {
            Log.e(TAG, "Known UPnP Device: " + device.getDetails().getFriendlyName() + " mac");
            mRegListener.remoteDeviceAdded(reg, device);
        }

        // The search header asks only for the DIAL service type; deviceAdded still checks the
        // device type itself.
        mUpnpServiceAccess.getControlPoint().search(new ServiceTypeHeader(DIAL_SERVICE_TYPE));
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    /**
     * Shares the instance lock with deviceAdded and the ServiceConnection callbacks, so teardown
     * does not run in the middle of one of them.
     */
    @Override
    public synchronized void stopSearch() {
        Log.d(TAG, "Stopping Search");
        // Searching is all this explorer does, so a stopped search stops it
        stop(true);
        mProvider.searchComplete(this);
    }

    @Override
    public void onNetworkConnected(String transportIdentifier) {
    }

    @Override
    public void onNetworkDisconnected(String transportIdentifier) {
    }

    @Override
    public void clearDiscoveredCache() {
    }

    /**
     * Handles when a remote device has been added to the system
     *
     * @param registry The registry that is didcovering
     * @param device   The device that was added
     */
    protected synchronized void deviceAdded(Registry registry, RemoteDevice device) {
        // Runs under the instance lock, so concurrent registry callbacks for the same UDN are
        // handled one at a time.
        String udn;
        String macStr;
        URL appUrl;

        // Make sure it has an application URL
        macStr = DeviceUtil.getMacAddress(device.getIdentity().getInterfaceMacAddress());
        appUrl = device.getDetails().getApplicationURL();
        udn = device.getIdentity().getUdn().getIdentifierString();
        // A device without an application URL is skipped entirely: nothing is reported, and any
        // device already known under its UDN is left unchanged.
        if (appUrl != null) {
            Log.d(TAG, "Device Added.  Name:" + device.getDetails().getFriendlyName() +
                    " Uuid:" + udn + " Mac:" + macStr);

            // getDevice also returns null when the provider throws TException, so a failed lookup
            // is treated as an unknown device and it is reported again.
            Device wpDev = getDevice(udn);

            /*
            If the known Dial URL differs from the advertised application URL,
            replace the device so it is added again with the new URL.
             */
            if (wpDev != null) {
                // A known device with no "dial" route is kept as it is. If the port in the
                // advertised URL changes, the two external forms differ, so the old device is
                // reported lost and a new one is built below.
                Route r = wpDev.getRoutes().get(DIAL_SERVICE_TYPE_NAME);
                if (r != null) {
                    String extApp = r.getUri();
                    if (!appUrl.toExternalForm().equals(extApp)) {
                        Log.d(TAG, "Device updated with new app URL, replacing...");
                        mProvider.deviceLost(this, wpDev);
                        wpDev = null;
                    }
                }
            }

            if (wpDev != null) {
                Log.d(TAG, "Already know about " + device.getDetails().getFriendlyName());
            } else {
                AuthenticationData atd = PlatformCoreManager.getPlatform().getAuthData();
                Log.d(TAG, "  Dial Device name:" + device.getDetails().getFriendlyName() +
                        " Type:" + device.getType().getNamespace() + ":" + device.getType().getDisplayString());
                // Process the device if it is a dial-multiscreen-org dial device
                if (device.getType().equals(DIAL_DEVICE_TYPE)) {
                    // Only devices whose type equals DIAL_DEVICE_TYPE are built; any other type is
                    // skipped without a log, even with an application URL.
                    wpDev = new Device();
                    Dictionary dict = new Dictionary();
                    ExtendedInfo exInfo = new ExtendedInfo();

                    wpDev.setDeviceType(com.amazon.whisperlink.service.DeviceType.DIAL_SERVER.getValue());
                    wpDev.setFriendlyName(device.getDetails().getFriendlyName());
                    wpDev.setUuid(udn);
                    // The MAC string serves as both the CDS id and the route's hardware address.
                    wpDev.setCdsId(macStr);
                    Map<String, Route> routes = new HashMap<String, Route>();
                    Route r = new Route();
                    r.setUri(appUrl.toExternalForm());
                    r.setHardwareAddr(macStr);
                    // This key is what the check above reads back to spot a changed application
                    // URL.
                    routes.put(DIAL_SERVICE_TYPE_NAME, r);
                    wpDev.setRoutes(routes);
                    exInfo.setDeviceClassMajor(CLASS_MAJOR_DIAL);
                    exInfo.setDeviceClassMinor(CLASS_MINOR_DIAL);
                    dict.putToEntries("dev.dial.server", "true");
                    exInfo.setCapabilities(dict);

                    wpDev.setExInfo(exInfo);

                    // An account-level trusted auth record is created before the device is
                    // reported. serviceFound names wpDev, so it follows deviceFound; every DIAL
                    // server gets the same static client description.
                    atd.createTrustedAuthRecord(WhisperLinkUtil.AUTH_LEVEL_ACCOUNT, wpDev);
                    Log.i(TAG, "Adding device as Dial Server device");
                    mProvider.deviceFound(this, wpDev);
                    Log.i(TAG, "Adding Dial service to device: " + WhisperLinkUtil.printDeviceUuid(wpDev));
                    mProvider.serviceFound(this, DIAL_CLIENT_SERVICE_DESCRIPTION, wpDev);
                }
            }
        }
    }

    /**
     * Handles a device was removed from the local registry
     *
     * @param registry The registry that is didcovering
     * @param device   The device that was removed
     */
    protected void deviceRemoved(Registry registry, RemoteDevice device) {
        // Only the UDN is used, and the type is not checked, so whatever device the provider holds
        // under this UDN is reported lost.
        String udn = device.getIdentity().getUdn().getIdentifierString();
        Device wpDev = getDevice(udn);
        if (wpDev != null) {
            Log.i(TAG, "Removing device as Dial Server device with Dial client Service:" + WhisperLinkUtil.printDeviceUuid(wpDev));
            mProvider.deviceLost(this, wpDev);
        } else {
            Log.w(TAG, "Device removed, but not known: " + device.getDetails().getFriendlyName());
        }
    }

    /*
		ServiceConnection for binding to the service
		 */
    private ServiceConnection mServCnt = new ServiceConnection() {
        // The binder is cast to AndroidUpnpService, and readyToSearch runs under the instance
        // lock, completing the search that search() could only start by binding.
        @Override
        public void onServiceConnected(ComponentName comp, IBinder bind) {
            synchronized (DialDeviceExplorer.this) {
                mUpnpServiceAccess = (AndroidUpnpService) bind;
                Log.d(TAG, "Bound to dial UPnP service");

                readyToSearch();
            }
        }

        // Only the accessor is cleared; mBound stays set and the listener stays registered, and
        // the next search call binds again because the accessor is null.
        @Override
        public void onServiceDisconnected(ComponentName comp) {
            synchronized (DialDeviceExplorer.this) {
                Log.d(TAG, "UNBound to dial UPnP service");
                mUpnpServiceAccess = null;
            }
        }
    };

    /**
     * Get the Device for the UUID from the provider
     *
     * @param dialUuid The dial uuid of the device to get
     * @return the device or null if not found (or an error occured)
     */
    private Device getDevice(String dialUuid) {
        // A TException is swallowed, so null means either an unknown UDN or a failed lookup.
        Device dev = null;
        try {
            dev = mProvider.getDevice(dialUuid);
        } catch (TException e) {
        }
        return dev;
    }

    /**
     * Listens for UPnP registry changes
     */
    class DialDeviceListener implements RegistryListener {

        /**
         * Shutdown and local-device callbacks are ignored; only remote devices are relevant.
         */
        @Override
        public void afterShutdown() {
        }

        @Override
        public void beforeShutdown(Registry registry) {
        }

        @Override
        public void localDeviceAdded(Registry registry, LocalDevice localDevice) {
        }

        @Override
        public void localDeviceRemoved(Registry registry, LocalDevice localDevice) {
        }

        @Override
        public void remoteDeviceAdded(Registry registry, RemoteDevice remoteDevice) {
            Log.d(TAG, "UPnP Device added: " + remoteDevice.getDetails().getFriendlyName());
            DialDeviceExplorer.this.deviceAdded(registry, remoteDevice);
        }

        @Override
        public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice
                remoteDevice, Exception e) {
            Log.e(TAG, "Discovery failed on device: " + remoteDevice.getDetails().getFriendlyName(), e);
        }

        @Override
        public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice
                remoteDevice) {
            // deviceAdded can run both here and in remoteDeviceAdded for one device. A device with
            // no application URL yet is skipped now and handled on the later call; otherwise the
            // second call finds it already known and only logs.
            Log.d(TAG, "UPnP Device added (start): " + remoteDevice.getDetails().getFriendlyName());
            DialDeviceExplorer.this.deviceAdded(registry, remoteDevice);
        }

        @Override
        public void remoteDeviceRemoved(Registry registry, RemoteDevice remoteDevice) {
            Log.d(TAG, "UPnP Device removed: " + remoteDevice.getDetails().getFriendlyName());
            DialDeviceExplorer.this.deviceRemoved(registry, remoteDevice);
        }

        @Override
        public void remoteDeviceUpdated(Registry registry, RemoteDevice
                remoteDevice) {
            // Updates are only logged, so an application URL change is picked up only when
            // deviceAdded runs again.
            Log.d(TAG, "UPnP Device updated: " + remoteDevice.getDetails().getFriendlyName());
        }

    }

    /**
     * Stays false, matching makeDiscoverable being a no-op.
     */
    @Override
    public boolean isDiscoverable() {
        return false;
    }
}
