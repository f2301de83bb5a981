/*
 * Broadcast receiver that launches a component of another package named by the intent extras. With
 * neither an action nor a service extra it starts the package's default launch activity. With an
 * action it starts that activity class in a new task, and with only a service it starts that
 * service class.
 */
package com.amazon.whisperlink.core.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class UserTargetReceiver extends BroadcastReceiver {
    public static final String TAG = "UserTargetReceiver";

    @Override
    public void onReceive(Context ctxt, Intent intent) {
        Log.i(TAG, "onReceive" + intent);
        String packageName = intent.getStringExtra("targetPackage");
        String action = intent.getStringExtra("action");
        String service = intent.getStringExtra("service");
        Log.i(TAG, "Package name: " + packageName 
                + " Action: " + action + " Service: " + service);
        // check to see if we'd like to start the main activity
        if((action == null) && (service == null)) {
            Log.i(TAG, "Launching " + packageName + " with default launch intent");
            Intent startServiceIntent = ctxt.getPackageManager()
                    .getLaunchIntentForPackage(packageName);
            ctxt.startActivity(startServiceIntent);
        } else if (action != null) {
            Log.i(TAG, "Launching " + packageName + " with custom action launch " + action);
            Intent startServiceIntent = new Intent();
            // A new-task flag is added because the activity is started from a receiver's Context
            // instead of an Activity.
            startServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startServiceIntent.setClassName(packageName, action);
            ctxt.startActivity(startServiceIntent);
        } else {
            Log.i(TAG, "Launching " + packageName + " with custom service launch " + service);
            Intent startServiceIntent = new Intent();
            startServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startServiceIntent.setClassName(packageName, service);
            ctxt.startService(startServiceIntent);
        }
        Log.d(TAG, "Done starting the service or activiy");
    }
}
