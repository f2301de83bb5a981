/*
 * Listens for package added and removed broadcasts to keep the registrar's startable services in
 * step with installed apps. On install, it reads the new package's metadata for the foreground
 * profile, parses its WhisperLink config, and registers the listed services and DIAL services with
 * the registrar. On removal, it keeps only the startable services that installed apps still
 * configure. Any other action is ignored.
 */
package com.amazon.whisperlink.core.android;

import amazon.content.pm.AmazonPackageManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.amazon.android.os.MultipleProfileHelper;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.RegistrarService;
import com.amazon.whisperlink.util.Log;

public class InstallBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "InstallBroadcastReceiver";

    @Override
    public void onReceive(final Context context, Intent intent) {
        // The package name is the scheme-specific part of the package URI, so
        // "package:com.example.app" gives "com.example.app".
        String packageName = intent.getData().getSchemeSpecificPart();
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
            handleAppInstall(packageName, context);
        } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
            handleAppUnInstall(packageName, context);
        }
    }

    private void handleAppUnInstall(String packageName, final Context context) {
        Log.debug(TAG, "Handle uninstall for package: " + packageName);
        // Keep only the startable services that are still configured by installed apps
        WhisperlinkConfigUtil.retainStartableServices(context.getApplicationContext());
    }

    private void handleAppInstall(String packageName, final Context context) {
        try {
            Log.debug(TAG, "Handle install for package: " + packageName);

            // The double cast through Object lets the PackageManager be used as the Amazon type,
            // so the lookup is done for the foreground user profile. GET_META_DATA asks for the
            // metadata that the config parser reads.
            final PackageInfo packageInfo = ((AmazonPackageManager) (Object) context.getPackageManager()).getPackageInfoForUser(
                    packageName, PackageManager.GET_META_DATA,
                    MultipleProfileHelper.getForegroundProfileId());
            // Without applicationInfo, there is nothing to parse, so the install is only logged.
            if (packageInfo.applicationInfo == null) {
                Log.warning(TAG, "Application Info is not present for package: " + packageName);
            } else {
                final PlatformCoreManager pMgr = PlatformCoreManager.getPlatformManager();
                // A null manager or registrar means the install is logged and dropped; it is not
                // retried later.
                if (pMgr == null) {
                    Log.warning(TAG, "PlaformCoreManager is null");
                } else {
                    final RegistrarService registrar = pMgr.getRegistrar();
                    if (registrar == null) {
                        Log.warning(TAG, "Registrar is null");
                    } else {
                        final WhisperlinkConfig config =
                                WhisperlinkConfigUtil.processWpConfigXML(context.getApplicationContext(), packageInfo.applicationInfo);
                        registrar.addStartableServices(config.services, config.dialServices);
                    }
                }
            }

        } catch(Exception e) {
            // Every failure, including an unknown package or a parse error, is logged here and not
            // rethrown from the receiver.
            Log.error(TAG, "Could not parse installed app", e);
        }
    }
}
