// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: the router
// of an Android UPnP service, which binds its sockets again when the network changes.
package org.fourthline.cling.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.protocol.ProtocolFactory;
import org.fourthline.cling.transport.RouterImpl;

public class AndroidRouter extends RouterImpl {

    private final Context context;
    private BroadcastReceiver connectivityReceiver;

    public AndroidRouter(UpnpServiceConfiguration configuration, ProtocolFactory protocolFactory,
            Context context) {
        super(configuration, protocolFactory);
        this.context = context;
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // Unlike Cling, which rebinds only when the connected network type changes, this
                // stub rebinds on every connectivity broadcast after the sticky one.
                if (!isInitialStickyBroadcast()) {
                    disable();
                    enable();
                }
            }
        };
        context.registerReceiver(connectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public synchronized void unregisterBroadcastReceiver() {
        if (connectivityReceiver != null) {
            context.unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
    }
}
