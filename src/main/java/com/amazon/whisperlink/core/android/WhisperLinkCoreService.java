/*
 * Android service that hosts the WhisperLink core. On first creation it initializes the core
 * platform, registers receivers for package installs and removals and for a stop-self broadcast,
 * and loads startable services from the WhisperPlay XML of every installed app into the registrar.
 * The DIAL server starts only if that load succeeds. Every onCreate starts the platform and
 * schedules a daily wake-up alarm whose broadcast makes the process destroy itself and exit.
 * onDestroy unregisters the receivers, stops the platform on a worker thread, and cancels the
 * alarm.
 */
package com.amazon.whisperlink.core.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Binder;
import android.os.IBinder;

import com.amazon.whisperlink.core.android.dial.DialUpnpManager;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.LazyDialStartable;
import com.amazon.whisperlink.internal.LazyStartableDescription;
import com.amazon.whisperlink.internal.RegistrarService;
import com.amazon.whisperlink.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class WhisperLinkCoreService extends Service {

    private static final String INSTALL_INTENT = "android.intent.action.PACKAGE_ADDED";
    private static final String UNINSTALL_INTENT = "android.intent.action.PACKAGE_REMOVED";
    private static final String STOP_SELF_INTENT = "android.intent.action.whisperlink.core.STOP_SELF";
    private static final String PACKAGE_DATASCHEME = "package";

    private static final String TAG = "WhisperLinkCoreService";
    /**
     * Only the initial capacity of the startable-service lists; they grow beyond it as needed.
     */
    public static final int DEFAULT_WP_APPS_SIZE = 128; 
    /**
     * The Binder is shared across all clients.
     * 
     */
    private final Binder binder = new Binder();

    private BroadcastReceiver installReceiver;
    private StopSelfBroadcastReceiver stopSelfReceiver;
    private AlarmManager alarmMgr;
    private PendingIntent alarmIntent;

    /**
     * Meta-data key whose integer value is the resource id of an app's WhisperPlay configuration
     * XML.
     */
    private static String WP_METADATA_TAG = "whisperplay";

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        Log.info(TAG, "WP Core service onCreate");
        super.onCreate();
        Log.metric(null, "CORE_START_TIME", Log.LogHandler.Metrics.START_TIMER, 0);
        // The one-time setup runs only while PlatformCoreManager has no platform; the install
        // receiver needs the registrar, so it must come after initialization.
        if (!isWPCorePlatformInitialized()) {
            initializeWPCorePlatform();
            createAndRegisterPackageInstallReceiver();
            createAndRegisterStopSelfReceiver();
            boolean success = parseWPConfigXMLFromInstalledApps();
            if(success) {
                startDialUpnpServer();
            }
        }

        // Runs even when the platform already existed; a failure here throws after the start timer
        // has been removed and the failure counter has been incremented.
        startWPCorePlatform();
        Log.metric(null, "CORE_START_TIME", Log.LogHandler.Metrics.STOP_TIMER, 0);
        setAlarmToStopSelf();
        Log.info(TAG, "WP Core service created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.info(TAG, "WP Core service onStart");
        super.onStartCommand(intent, flags, startId);
        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.info(TAG, "WP Core service onDestroy");
        // The receivers are null if onCreate skipped setup because the platform was already
        // initialized, so each is unregistered only when it was created.
        if (installReceiver != null) {
            unregisterReceiver(installReceiver);
        }
        if(stopSelfReceiver != null) {
            unregisterReceiver(stopSelfReceiver);
        }
        stopWPCorePlatform();
        cancelAlarmToStopSelf();
        super.onDestroy();
        Log.info(TAG, "WP Core service destroyed");
    }

    /**
     * onDestroy blocks until the platform's stop() finishes on its own thread. If the join is
     * interrupted, that is only logged, and destruction continues while the platform may still be
     * stopping.
     */
    private void stopWPCorePlatform() {
        // Stop platform operations in a separate thread and wait for it
        Thread platformStopThread = new Thread(new Runnable() {
            @Override
            public void run() {
                PlatformCoreManager.getPlatform().stop();
            }
        });
        platformStopThread.start();
        try {
            platformStopThread.join();
        } 
        catch(InterruptedException e) {
            Log.debug(TAG, "Joining platform stop thread interrupted");
        }
    }

    private boolean isWPCorePlatformInitialized() {
        return PlatformCoreManager.getPlatform() != null;
    }

    private void initializeWPCorePlatform() {
        try {
            PlatformCoreManager.initialize(this,
                    GenericAndroidCoreProperties.getDefaultProperties(this));
        } catch (Throwable e) {
            throw new RuntimeException("Fail to initialize WhisperPlay core");
        }
    }

    private void createAndRegisterStopSelfReceiver() {
        stopSelfReceiver = new StopSelfBroadcastReceiver(this);
        registerReceiver(stopSelfReceiver, stopSelfReceiver.getIntentFilter());
    }

    private void createAndRegisterPackageInstallReceiver() {
        IntentFilter installIntentFilter = new IntentFilter();
        installIntentFilter.addAction(INSTALL_INTENT);
        installIntentFilter.addAction(UNINSTALL_INTENT);
        installIntentFilter.addDataScheme(PACKAGE_DATASCHEME);
        installReceiver = new InstallBroadcastReceiver(getPackageManager(),
                PlatformCoreManager.getPlatform().getRegistrar());
        registerReceiver(installReceiver, installIntentFilter);
    }

    /**
     * A bad config in one app is logged and that app is skipped. The result is true only when
     * listing installed apps and the registrar update both succeed, and false otherwise.
     */
    private boolean parseWPConfigXMLFromInstalledApps() {
        final PackageManager packageManager = getPackageManager();
        boolean result = false;
        try {
            List<ApplicationInfo> appInfo = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            List<LazyStartableDescription> startableApps = new ArrayList<LazyStartableDescription>(DEFAULT_WP_APPS_SIZE);
            List<LazyDialStartable> startableDialApps = new LinkedList<LazyDialStartable>();
            for (ApplicationInfo info : appInfo) {
                try {
                    WhisperlinkConfig parsedConfig = processWpConfigXML(info);
                    startableApps.addAll(parsedConfig.services);
                    startableDialApps.addAll(parsedConfig.dialServices);
                } catch (Exception e) {
                    Log.error(TAG, "Failed to load XML services of " + info.packageName, e);
                }
            }

            PlatformCoreManager.getPlatform().getRegistrar()
                    .addStartableServices(startableApps, startableDialApps);
            result = true;
        } catch (Exception e) {
            Log.error(TAG, "Failed to load XML services", e);
        }

        return result;
    }

    /**
     * Apps without the WhisperPlay meta-data key yield an empty config, so callers can add its
     * lists without a null check.
     */
    private WhisperlinkConfig processWpConfigXML(ApplicationInfo info)
            throws Resources.NotFoundException, PackageManager.NameNotFoundException,
            XmlPullParserException, IOException {
        WhisperlinkConfig config = new WhisperlinkConfig();
        if (info.metaData != null && info.metaData.containsKey(WP_METADATA_TAG)) {
            config.processConfigs(getPackageManager()
                    .getResourcesForApplication(info).getXml(
                            info.metaData.getInt(WP_METADATA_TAG)),
                            info.packageName, this);
            Log.debug(TAG, "Found " + config.services.size() + " services, and "
                    + config.dialServices.size() + " dial services in "
                    + info.packageName + " xml");
        }

        return config;
    }

    private void startDialUpnpServer() {
        // Asks the platform whether DIAL is supported before starting DialUpnpManager as a
        // separate service.
        if (PlatformCoreManager.getPlatform().supportsDialServices()) {
            Intent intent = new Intent(this, DialUpnpManager.class);
            startService(intent);
        }
    }

    private void startWPCorePlatform() {
        try {
            PlatformCoreManager.getPlatform().start();
        } catch (Exception e) {
            Log.metric(null, "CORE_START_TIME", Log.LogHandler.Metrics.REMOVE_TIMER, 0);
            Log.metric(null, "CORE_START_FAILURE", Log.LogHandler.Metrics.COUNTER, 1);
            throw new RuntimeException("Failed to start core!", e);
        }
    }

    /**
     * Handles the alarm broadcast. The first STOP_SELF broadcast after creation is ignored; each
     * later one calls onDestroy directly and then kills this process. synchronized keeps the
     * first-time flag consistent across deliveries.
     */
    private final class StopSelfBroadcastReceiver extends BroadcastReceiver {
        private Service service;
        private boolean intentReceivedFirstTime = true;
        private static final String TAG = "StopSelfBroadcastReceiver";
        public StopSelfBroadcastReceiver(Service service) {
            this.service = service;
        }

        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.info(TAG, "Intent: " + action);
            if (STOP_SELF_INTENT.equals(action)) {
                // Skip the broadcast the first time when service just starts.
                if(intentReceivedFirstTime) {
                    intentReceivedFirstTime = false;
                } else {
                    service.onDestroy();
                    int processId = android.os.Process.myPid();
                    Log.info(TAG, "Stopping the process: " + processId);
                    android.os.Process.killProcess(processId);
                }
            }
        }

        public IntentFilter getIntentFilter() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(STOP_SELF_INTENT);
            return intentFilter;
        }
    }

    private final class InstallBroadcastReceiver extends BroadcastReceiver {
        PackageManager pm;
        RegistrarService registrar;

        public InstallBroadcastReceiver(PackageManager pm,
                RegistrarService registrar) {
            this.registrar = registrar;
            this.pm = pm;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The data URI has the form package:com.example.app, so the scheme-specific part is
            // the bare package name com.example.app.
            final String packageName = intent.getData()
                    .getSchemeSpecificPart();
            if (intent.getAction().equals(INSTALL_INTENT)) {
                handleAppInstall(packageName);
            } else if (intent.getAction().equals(UNINSTALL_INTENT)) {
                handleAppUnInstall(packageName);
            }
        }

        /**
         * Removal is handled by rescanning every installed app and keeping only the service and
         * DIAL ids still declared. Registrar entries not found in any remaining config are
         * dropped, whichever package was removed.
         */
        private void handleAppUnInstall(String packageName) {

            final PackageManager packageManager = getPackageManager();
            try {
                List<ApplicationInfo> appInfo = packageManager
                        .getInstalledApplications(PackageManager.GET_META_DATA);
                List<String> startableAppIds = new ArrayList<String>(DEFAULT_WP_APPS_SIZE);
                List<String> startableDialAppIds = new LinkedList<String>();
                // Collect all the installed application and their associated
                // services
                // which can be started using intents.
                for (ApplicationInfo info : appInfo) {
                    try {
                        WhisperlinkConfig parsedConfig = processWpConfigXML(info);
                        for (WhisperlinkConfig.ServiceDescription desc : parsedConfig.services) {
                            startableAppIds.add(desc.getDescription().getSid());
                        }
                        for (WhisperlinkConfig.DialApplicationDescription desc : parsedConfig.dialServices) {
                            startableDialAppIds.add(desc.getId());
                        }
                    } catch (Exception e) {
                        Log.error(TAG, "Failed to load XML services of " + info.packageName, e);
                    }
                }

                registrar.retainStartableServices(startableAppIds, startableDialAppIds);
            } catch (Exception e) {
                Log.error(TAG, "Failed to load XML services", e);
            }
        }

        /**
         * An install parses only the new package and adds its services; lookup or parse errors are
         * logged and nothing is added.
         */
        private void handleAppInstall(String packageName) {
            try {
                ApplicationInfo info = pm.getApplicationInfo(packageName,
                        PackageManager.GET_META_DATA);
                WhisperlinkConfig parsedConfig = processWpConfigXML(info);
                registrar.addStartableServices(parsedConfig.services,
                        parsedConfig.dialServices);
            } catch (Exception e) {
                Log.error(TAG, "Could not parse installed app", e);
            }
        }

    }

    /**
     * The first trigger is today at hour 4, keeping the current minutes and seconds, and it then
     * repeats daily. For example, at 15:27:10 the trigger is 04:27:10 today, which has already
     * passed, and AlarmManager fires a past trigger at once. That first broadcast is the one the
     * receiver skips.
     */
    private void setAlarmToStopSelf() {
        alarmMgr = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Intent stopSelfIntent = new Intent(STOP_SELF_INTENT);
        alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, stopSelfIntent, 0); 
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 4);
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 
                AlarmManager.INTERVAL_DAY, alarmIntent);
    }

    /**
     * alarmMgr is null if onCreate threw before scheduling, so there is nothing to cancel then.
     */
    private void cancelAlarmToStopSelf() {
        if(alarmMgr != null) {
            alarmMgr.cancel(alarmIntent);
        }
    }

}
