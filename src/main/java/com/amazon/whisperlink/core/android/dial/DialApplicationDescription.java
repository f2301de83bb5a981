/*
 * Starts a DIAL target application in the foreground user profile and, when the platform's
 * DialServer feature gives a details action, also broadcasts a history intent about that launch to
 * the same profile. Both startService variants go through the one-argument form. That form builds
 * the launch intent from the inherited action, targetPackage and baseContext, adds the optional
 * DIAL parameter, starts the activity, and only then sends the broadcast.
 */
package com.amazon.whisperlink.core.android.dial;

import amazon.content.pm.AmazonPackageManager;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Parcel;
import android.os.UserHandle;

import com.amazon.android.os.MultipleProfileHelper;
import com.amazon.whisperlink.core.android.feature.DialServer;
import com.amazon.whisperlink.platform.AbstractDialApplicationDescription;
import com.amazon.whisperlink.platform.DialApplicationDescriptionParameters;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;

public class DialApplicationDescription extends AbstractDialApplicationDescription {

    public DialApplicationDescription(DialApplicationDescriptionParameters params) {
        super(params);
    }

    @Override
    public void startService() {
        // A null parameter means neither intent gets a DIAL_PARAM extra.
        startService(null);
    }

    @Override
    public void startService(String param) {
        Intent launchIntent;
        Intent historyIntent = null;

        DialServer dialOptions = (DialServer) PlatformManager.getPlatformManager().getFeature(DialServer.class);
        String histAction = dialOptions.getDialServerDetailsAction();
        String histCat = dialOptions.getDialServerDetailsCategory();

        // With no custom action, the package's own launcher entry point for the foreground profile
        // is used; a package without one throws ActivityNotFoundException before anything is
        // started or broadcast.
        if (action == null) {
            Log.info("DialApplicationDescription", "Launching " + targetPackage + " with default launch intent");
            AmazonPackageManager packageManager = (AmazonPackageManager) (Object) baseContext.getPackageManager();
            int foreground = MultipleProfileHelper.getForegroundProfileId();
            launchIntent = packageManager.getLaunchIntentForPackageForUser(targetPackage, foreground);
            if (launchIntent == null) {
                throw new ActivityNotFoundException("No launch intent for " + targetPackage);
            }
        } else {
            Log.info("DialApplicationDescription", "Launching " + targetPackage + " with custom action launch " + action);
            // The custom action is bound to targetPackage so that only that package can resolve
            // it.
            launchIntent = new Intent(action);
            launchIntent.setPackage(targetPackage);
        }
        launchIntent.addFlags(0x30020000);
        
        if (!StringUtil.isEmpty(param)) {
            launchIntent.putExtra("com.amazon.extra.DIAL_PARAM", param);
        }

        if (!StringUtil.isEmpty(histAction)) {
            Log.info("DialApplicationDescription", "Building history intent " + histAction);
            historyIntent = new Intent(histAction);
            if (!StringUtil.isEmpty(histCat)) {
                historyIntent.addCategory(histCat);
            }
            historyIntent.putExtra("com.amazon.extra.DIAL_PACKAGE", targetPackage);
            // The launch intent skips an empty parameter, but the history intent carries any
            // non-null parameter, including an empty one.
            if (param != null) {
                historyIntent.putExtra("com.amazon.extra.DIAL_PARAM", param);
            }
        }

        // The same profile id is used both to start the activity and to address the broadcast.
        int profileId = MultipleProfileHelper.getForegroundProfileId();
        MultipleProfileHelper.startActivityForProfile(baseContext, launchIntent, null, profileId);
        if (historyIntent != null) {
            Log.debug("DialApplicationDescription", "Broadcasting history intent " + histAction + " " + histCat);
            // The profile id is written into a Parcel, and the Parcel is rewound to position 0 so
            // the UserHandle constructor reads that int back.
            Parcel data = Parcel.obtain();
            data.writeInt(profileId);
            data.setDataPosition(0);
            UserHandle target = new UserHandle(data);
            baseContext.sendBroadcastAsUser(historyIntent, target);
        }
    }

}
