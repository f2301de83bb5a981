package com.amazon.whisperlink.core.android.dial;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.amazon.whisperlink.util.Log;

/**
 * The service that hosts this device's DIAL server. The core starts it only when the platform
 * offers the DialServer feature.
 */
public class DialUpnpManager extends Service {
    private static final String TAG = "DialUpnpManager";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.info(TAG, "DIAL server service started");
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
