package com.amazon.whisperlink.core.android.dial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import com.amazon.whisperlink.android.upnp.DialCompatibleUpnpServiceImpl;
import com.amazon.whisperlink.android.util.DeviceUtil;
import com.amazon.whisperlink.android.upnp.DraroRaConfiguration;
import com.amazon.whisperlink.dial.DialRestServices;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.DeviceIdentity;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.LocalService;
import org.fourthline.cling.model.meta.ManufacturerDetails;
import org.fourthline.cling.model.meta.ModelDetails;
import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.model.types.ServiceId;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.transport.spi.NetworkAddressFactory;

/**
 * The service that hosts this device's DIAL server (action com.amzn.dialService). It publishes
 * the device as a DIAL device over UPnP and serves the DIAL REST API at the device's
 * Application-URL, http://&lt;inet host&gt;:&lt;DIAL port&gt;/apps/. The core starts it when the
 * platform offers the DialServer feature; the explorers bind it for its UPnP stack.
 */
public class DialUpnpManager extends DialCompatibleUpnpServiceImpl {
    private static final String TAG = "DialUpnpManager";
    /**
     * The DIAL REST server's port, from core_config (a system property of the same name
     * overrides it).
     */
    public static final String DIAL_PORT_PROPERTY = "wp.property.dial.port";
    private static final int DEFAULT_DIAL_PORT = 8008;
    private static final String APPS_PATH = "/apps/";
    private static final String DIAL_NAMESPACE = "dial-multiscreen-org";
    private static final String DIAL_NAME = "dial";
    private static final DeviceType DIAL_DEVICE_TYPE = new DeviceType(DIAL_NAMESPACE, DIAL_NAME, 1);
    private static final ServiceType DIAL_SERVICE_TYPE = new ServiceType(DIAL_NAMESPACE, DIAL_NAME, 1);
    private static final ServiceId DIAL_SERVICE_ID = new ServiceId(DIAL_NAMESPACE, DIAL_NAME);

    private DialRestServices mRestServer;
    private LocalDevice mDialDevice;
    private String mAppUrl;

    private final BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isInitialStickyBroadcast()) {
                publish();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        createServiceProxy();
        // A search for DIAL servers is answered also while the SSDP explorer keeps the stack passive.
        mBinder.addAllowedTarget(DIAL_SERVICE_TYPE);
        publish();
        registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mNetworkReceiver);
        if (mRestServer != null) {
            mRestServer.stop();
        }
        super.onDestroy();
    }

    /**
     * The UPnP stack runs on the core's inet address.
     */
    @Override
    protected AndroidUpnpServiceConfiguration createConfiguration() {
        return new DraroRaConfiguration() {
            @Override
            public NetworkAddressFactory createNetworkAddressFactory() {
                InetAddress address = inetAddress();
                return address == null ? super.createNetworkAddressFactory() : new NetworkAddressFactory(address, 0);
            }
        };
    }

    /**
     * Serves DIAL at the current Application-URL and publishes the DIAL device with it; after an
     * address change, moves both to the new URL.
     */
    private synchronized void publish() {
        InetAddress address = inetAddress();
        if (mUpnpService == null || address == null) {
            return;
        }
        Object port = PlatformManager.getPlatform().getProperties().get(DIAL_PORT_PROPERTY);
        URL appUrl;
        try {
            appUrl = new URL("http", address.getHostAddress(),
                    port == null ? DEFAULT_DIAL_PORT : Integer.parseInt(port.toString()), APPS_PATH);
            if (appUrl.toExternalForm().equals(mAppUrl)) {
                return;
            }
            if (mRestServer == null) {
                mRestServer = new DialRestServices(this, appUrl);
                mRestServer.start();
            } else {
                mRestServer.onAppUrlChange(appUrl);
            }
        } catch (IOException | NumberFormatException e) {
            Log.error(TAG, "Cannot serve DIAL on " + address, e);
            mRestServer = null;
            return;
        }
        if (mDialDevice != null) {
            mUpnpService.getRegistry().removeDevice(mDialDevice);
        }
        mDialDevice = createDialDevice(appUrl);
        mUpnpService.getRegistry().addDevice(mDialDevice);
        mAppUrl = appUrl.toExternalForm();
        Log.info(TAG, "DIAL server at " + mAppUrl);
    }

    /**
     * The DIAL device: this device's name, with a UDN made from its uuid.
     */
    private LocalDevice createDialDevice(URL appUrl) {
        Device local = WhisperLinkUtil.getLocalDevice(false);
        UDN udn = new UDN(UUID.nameUUIDFromBytes(local.getUuid().getBytes(StandardCharsets.UTF_8)));
        DeviceDetails details = new DeviceDetails(null, local.getFriendlyName(),
                new ManufacturerDetails(Build.MANUFACTURER), new ModelDetails(Build.MODEL, null, null),
                null, null, null, appUrl, null, null, null, null);
        LocalService<Object> dial = new LocalService<Object>(DIAL_SERVICE_TYPE, DIAL_SERVICE_ID, null, null);
        return new LocalDevice(new DeviceIdentity(udn), DIAL_DEVICE_TYPE, details, new LocalService[] { dial });
    }

    /**
     * The address at which other devices reach the core's inet channel; null without one.
     */
    private static InetAddress inetAddress() {
        String ip = DeviceUtil.getLocalWlanOrEthernetIPAddress();
        try {
            return ip == null ? null : InetAddress.getByName(ip);
        } catch (UnknownHostException e) {
            Log.error(TAG, "Bad inet address " + ip, e);
            return null;
        }
    }
}
