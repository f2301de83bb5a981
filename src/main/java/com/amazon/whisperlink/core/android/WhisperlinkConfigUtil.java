/*
 * Scans the apps installed for the foreground profile and reads each app's "whisperplay" metadata
 * XML into a `WhisperlinkConfig`. The startable service descriptions and DIAL application
 * descriptions found there are collected and handed to the current `PlatformCoreManager`'s
 * registrar, which adds, updates or retains them. The three entry points share one guard: a
 * missing manager or registrar logs a warning and does nothing. Any exception from the scan or the
 * registrar call is logged and not rethrown. The class cannot be instantiated.
 */
package com.amazon.whisperlink.core.android;

import amazon.content.pm.AmazonPackageManager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.amazon.android.os.MultipleProfileHelper;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.LazyStartableDialApplicationDescription;
import com.amazon.whisperlink.internal.LazyStartableServiceDescription;
import com.amazon.whisperlink.internal.RegistrarService;
import com.amazon.whisperlink.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

class WhisperlinkConfigUtil {
  private static final String TAG = "WhisperlinkConfigUtil";
  /**
   * Initial capacity for the service id and description lists, not a limit on how many apps or
   * services are accepted.
   */
  private static final int DEFAULT_WP_APPS_SIZE = 128;
  
  private WhisperlinkConfigUtil() {
    throw new AssertionError();
  }
  
  /**
   * Returns true only when the registrar call finished without throwing. It returns false when the
   * manager or registrar is missing, or when scanning or registering failed.
   */
  static boolean addStartableServices(Context context) {
    boolean isStartableServiceAdded = false;
    PlatformCoreManager platformManager = PlatformCoreManager.getPlatformManager();
    if (platformManager == null) {
      Log.warning(TAG, "PlaformCoreManager is null");
    } else {
      RegistrarService registrar = platformManager.getRegistrar();
      if (registrar == null) {
        Log.warning(TAG, "Registrar is null");
      } else {
        try {
          Services services = getWhisperplayServicesFromInstalledApps(context);
          registrar.addStartableServices(services.startableServices, services.startableDialApplicationServices);
          isStartableServiceAdded = true;
        } catch (Exception e) {
          Log.error(TAG, "Failed to add startable services", e);
        }
      }
    }
    return isStartableServiceAdded;
  }
  
  /**
   * Same guard and scan as `addStartableServices`, but passes the lists to the registrar's update
   * call and reports no result.
   */
  static void updateStartableServices(Context context) {
    PlatformCoreManager platformManager = PlatformCoreManager.getPlatformManager();
    if (platformManager == null) {
      Log.warning(TAG, "PlaformCoreManager is null");
    } else {
      RegistrarService registrar = platformManager.getRegistrar();
      if (registrar == null) {
        Log.warning(TAG, "Registrar is null");
      } else {
        try {
          Services services = getWhisperplayServicesFromInstalledApps(context);
          registrar.updateStartableServices(services.startableServices, services.startableDialApplicationServices);
        } catch (Exception e) {
          Log.error(TAG, "Failed to add startable services", e);
        }
      }
    }
  }
  
  /**
   * Passes the registrar only identifiers, not descriptions. These are the service id of each
   * startable service and the id of each DIAL application, taken from the apps installed now.
   */
  static void retainStartableServices(Context context) {
    PlatformCoreManager platformManager = PlatformCoreManager.getPlatformManager();
    if (platformManager == null) {
      Log.warning(TAG, "PlaformCoreManager is null");
    } else {
      RegistrarService registrar = platformManager.getRegistrar();
      if (registrar == null) {
        Log.warning(TAG, "Registrar is null");
      } else {
        try {
          Services services = getWhisperplayServicesFromInstalledApps(context);
          List<String> serviceIds = new ArrayList<String>(DEFAULT_WP_APPS_SIZE);
          List<String> dialApplicationServiceIds = new LinkedList<String>();
          for (LazyStartableServiceDescription startableServiceDescription : services.startableServices) {
            serviceIds.add(startableServiceDescription.getDescription().getSid());
          }
          for (LazyStartableDialApplicationDescription startableDialApplicationServiceDescription : services.startableDialApplicationServices) {
            dialApplicationServiceIds.add(startableDialApplicationServiceDescription.getId());
          }
          registrar.retainStartableServices(serviceIds, dialApplicationServiceIds);
        } catch (Exception e) {
          Log.error(TAG, "Failed to retain startable services", e);
        }
      }
    }
  }
  
  /**
   * An app without metadata or without the "whisperplay" key yields the config as constructed,
   * with nothing parsed. Otherwise the metadata value is used as an XML resource id in that app's
   * resources and parsed under its package name. Resource, package and parse errors propagate to
   * the caller.
   */
  static WhisperlinkConfig processWpConfigXML(Context context, ApplicationInfo app) throws Resources.NotFoundException, PackageManager.NameNotFoundException, XmlPullParserException, IOException {
    WhisperlinkConfig config = new WhisperlinkConfig(context, new AmazonDescriptionFactoryImpl());
    if (app.metaData != null && app.metaData.containsKey("whisperplay")) {
      PackageManager pm = context.getPackageManager();
      Resources resources = pm.getResourcesForApplication(app);
      int id = app.metaData.getInt("whisperplay");
      XmlResourceParser xml = resources.getXml(id);
      config.processConfigs(xml, app.packageName);
      Log.debug(TAG, "Found " + config.services.size() + " services, and " + config.dialServices.size() + " dial services in " + app.packageName + " xml");
    }
    return config;
  }
  
  private static Services getWhisperplayServicesFromInstalledApps(Context context) {
    Services services = new Services();
    // `GET_META_DATA` is needed so that `metaData` is filled in. Without it, the check in
    // `processWpConfigXML` would see null and no app would contribute services.
    AmazonPackageManager pm = (AmazonPackageManager) (Object) context.getPackageManager();
    List<ApplicationInfo> apps = pm.getInstalledApplicationsForUser(PackageManager.GET_META_DATA,
            MultipleProfileHelper.getForegroundProfileId());
    for (ApplicationInfo app : apps) {
      WhisperlinkConfig config;
      // A failure in one app's XML skips only that app, and nothing from it is added because its
      // lists are copied only after parsing succeeds. The remaining apps are still scanned.
      try {
        config = processWpConfigXML(context, app);
      } catch (Exception e) {
        Log.debug(TAG, "Failed to process whisperplay xml");
        continue;
      }
      services.startableServices.addAll(config.services);
      services.startableDialApplicationServices.addAll(config.dialServices);
    }
    return services;
  }
  
  /**
   * Holds the two collected lists, which the outer class reads and fills directly. Both lists
   * start empty.
   */
  private static class Services {
    List<LazyStartableServiceDescription> startableServices;
    List<LazyStartableDialApplicationDescription> startableDialApplicationServices;
    
    private Services() {
      this.startableServices = new ArrayList<LazyStartableServiceDescription>(DEFAULT_WP_APPS_SIZE);
      this.startableDialApplicationServices = new LinkedList<LazyStartableDialApplicationDescription>();
    }
  }
}
