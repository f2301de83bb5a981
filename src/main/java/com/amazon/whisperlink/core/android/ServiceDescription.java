/*
 * Launches the described target package in the foreground user profile. A custom action is started
 * as an activity by class name; otherwise a custom service class is started as a service. With
 * neither set, the package's default launch intent for that profile is used.
 */
package com.amazon.whisperlink.core.android;

import amazon.content.pm.AmazonPackageManager;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.amazon.android.os.MultipleProfileHelper;
import com.amazon.whisperlink.platform.AbstractServiceDescription;
import com.amazon.whisperlink.platform.ServiceDescriptionParameters;
import com.amazon.whisperlink.util.Log;

public class ServiceDescription extends AbstractServiceDescription {
  public ServiceDescription(ServiceDescriptionParameters params) {
    super(params);
  }

  public void startService() {

    // Read once at the start, so whichever component is chosen starts in the profile that is in
    // the foreground at call time.
    int profileId = MultipleProfileHelper.getForegroundProfileId();

    if (action != null || service != null) {

      Intent custom = new Intent();

      // When both action and service are set, the action wins and is treated as an activity class
      // name in the target package.
      if (action != null) {
        Log.info("ServiceDescription", "Launching " + targetPackage
            + " with custom action launch " + action);

        custom.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        custom.setClassName(targetPackage, action);

        MultipleProfileHelper.startActivityForProfile(baseContext, custom, null, profileId);
      } else {
        Log.info("ServiceDescription", "Launching " + targetPackage
            + " with custom service launch " + service);

        custom.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        custom.setClassName(targetPackage, service);

        MultipleProfileHelper.startServiceInProfile(baseContext, custom, profileId);
      }
    } else {
      Log.info("ServiceDescription", "Launching " + targetPackage
          + " with default launch intent");

      // Cast through `Object` to reach the per-user launch intent lookup.
      final AmazonPackageManager packageManager = (AmazonPackageManager) (Object) baseContext.getPackageManager();
      Intent intent = packageManager.getLaunchIntentForPackageForUser(targetPackage,
              profileId);
      // A package with no launchable activity for this profile raises `ActivityNotFoundException`
      // to the caller instead of launching nothing.
      if (intent == null) {
        throw new ActivityNotFoundException("No launch intent for " + targetPackage);
      }

      MultipleProfileHelper.startActivityForProfile(baseContext, intent, null, profileId);
    }
  }
}
