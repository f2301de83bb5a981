package com.amazon.whisperlink.prv.service.wifi;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.Security;
import com.amazon.whisperlink.service.wifi.WifiCredential;
import com.amazon.whisperlink.services.DefaultService;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.Log;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;

/**
 * The service that the device's own UI talks to while this device shares its Wi-Fi networks: the
 * UI registers a callback to hear of sessions and events, names the network that the device
 * returns to, and supplies each session's PIN and, for the Manual method, the network to share.
 */
public class WifiCredSharingServerService extends DefaultService implements WifiCredSharingServer.Iface {
    private static final String TAG = "WifiCredSharingServerService";

    private static final Description DESCRIPTION = new Description("amzn.wifi.cred.ui", "WifiCredSharingServer",
            AccessLevel.HIDDEN.getValue() | AccessLevel.LOCAL.getValue(), Security.NO_ENCRYPTION.getValue(), 0,
            (short) 1);

    private WifiManager wifiManager;
    private WifiInfo currentWifi;
    private String pin;
    private WifiCredential userConfiguredWifi;

    public WifiCredSharingServerService() {
        super(new Description(DESCRIPTION));
    }

    @Override
    public void initialize(Object context) {
        wifiManager = (WifiManager) ((Context) context).getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public TProcessor createProcessor() {
        return new WifiCredSharingServer.Processor<WifiCredSharingServer.Iface>(this);
    }

    @Override
    public Object getProcessorImpl() {
        return this;
    }

    @Override
    protected Class<?>[] getCallbackInterfaces() {
        return new Class<?>[] { WifiCredSharingCallback.class };
    }

    @Override
    public void addCallback(DeviceCallback callback) throws TException {
        addListener(WifiCredSharingCallback.class, callback);
    }

    /**
     * The network the device is connected to now is the one it returns to after a challenge.
     */
    @Override
    public synchronized void updateCurrentWifi() {
        currentWifi = wifiManager.getConnectionInfo();
    }

    @Override
    public synchronized void setPin(String pin) {
        this.pin = pin;
        notifyAll();
    }

    @Override
    public synchronized void setUserConfiguredWifi(WifiCredential network) {
        this.userConfiguredWifi = network;
        notifyAll();
    }

    public synchronized WifiInfo getCurrentWifi() {
        return currentWifi;
    }

    /**
     * Waits up to the timeout for the UI to supply the session's PIN.
     */
    public synchronized String getPin(int timeoutMillis) throws TException {
        waitFor(timeoutMillis, true);
        return pin;
    }

    /**
     * Waits up to the timeout for the UI to supply the network to share.
     */
    public synchronized WifiCredential getUserConfiguredWifi(int timeoutMillis) throws TException {
        waitFor(timeoutMillis, false);
        return userConfiguredWifi;
    }

    private void waitFor(int timeoutMillis, boolean forPin) throws TException {
        long end = System.currentTimeMillis() + timeoutMillis;
        try {
            while ((forPin ? pin : userConfiguredWifi) == null) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new TException("The UI supplied no " + (forPin ? "PIN" : "network") + " in time");
                }
                wait(left);
            }
        } catch (InterruptedException e) {
            throw new TException(e);
        }
    }

    /**
     * A new session needs the UI's input afresh: its PIN and network are cleared, and the UI is told.
     */
    public void invokeSessionStartedCallback(final int sessionID, final Device client, final AuthMethod method) {
        synchronized (this) {
            pin = null;
            userConfiguredWifi = null;
        }
        invokeCallback(WifiCredSharingCallback.class, new WifiCredSharingCallback.Client.Factory(),
                new Handler() {
                    @Override
                    public void connectSuccess(WifiCredSharingCallback.Iface callback) throws TException {
                        callback.sessionStarted(sessionID, client, method);
                    }
                });
    }

    public void invokeEventCallback(final WifiCredSharingEvent event, final String message) {
        invokeCallback(WifiCredSharingCallback.class, new WifiCredSharingCallback.Client.Factory(),
                new Handler() {
                    @Override
                    public void connectSuccess(WifiCredSharingCallback.Iface callback) throws TException {
                        callback.onEvent(event, message);
                    }
                });
    }

    private abstract static class Handler implements Connection.ConnectCompleteHandler<WifiCredSharingCallback.Iface> {
        @Override
        public void connectFail(int reason) {
            Log.warning(TAG, "Could not reach the UI's callback: " + reason);
        }
    }
}
