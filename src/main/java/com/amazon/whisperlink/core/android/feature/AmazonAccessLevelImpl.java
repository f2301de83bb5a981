/*
 * Decides whether a package counts as an Amazon application. The package running this code always
 * qualifies. Any other package qualifies only when its single signing certificate, looked up for
 * the foreground user profile, matches this package's certificate. isAmazonApplication drives the
 * check and calls getPackageSignature for both packages.
 */
package com.amazon.whisperlink.core.android.feature;

import amazon.content.pm.AmazonPackageManager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.amazon.android.os.MultipleProfileHelper;
import com.amazon.whisperlink.annotation.NotNull;
import com.amazon.whisperlink.annotation.Nullable;
import com.amazon.whisperlink.platform.feature.AmazonAccessLevel;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;

/**
 * An implementation of AmazonAccessLevel suitable for Android.
 */
public class AmazonAccessLevelImpl implements AmazonAccessLevel {
    private static final String TAG = "AmazonAccessLevelImpl";

    private final Context ctx;

    public AmazonAccessLevelImpl(@NotNull Context ctx) {
        this.ctx = ctx;
    }

    @Override
    public boolean isAmazonApplication(@Nullable String appId) {
        boolean isAmazonApp = false;
        // Null and empty ids both return false without any package lookup.
        if (StringUtil.isEmpty(appId)) {
            Log.error(TAG, "Attempting to check Amazon app against a null package name");
        } else {
            // Check to see if we match the core app directly
            String corePackageName = ctx.getPackageName();
            if (appId.equals(corePackageName)) {
                isAmazonApp = true;
            } else {
                // Check to see we match the core apps signature
                String corePackageSignature = getPackageSignature(corePackageName);
                // If this package's own signature can't be read, no other package can match, so
                // the result stays false.
                if (!StringUtil.isEmpty(corePackageSignature)) {
                    String appPackageSignature = getPackageSignature(appId);
                    // A null signature for appId (unknown package, or not exactly one signer)
                    // makes equals return false.
                    isAmazonApp = corePackageSignature.equals(appPackageSignature);
                }
            }
        }
        return isAmazonApp;
    }

    /**
     * Returns the single signature as a char string, or null for an empty name, an unknown
     * package, or a package with zero or several signatures.
     */
    private String getPackageSignature(@Nullable String packageName) {
        String signatureText = null;
        if (!StringUtil.isEmpty(packageName)) {
            try {
                AmazonPackageManager packageManager = (AmazonPackageManager) (Object) ctx.getPackageManager();
                final PackageInfo packageInfo = packageManager.getPackageInfoForUser(
                                                                    packageName, PackageManager.GET_SIGNATURES,
                                                                    MultipleProfileHelper.getForegroundProfileId());
                final Signature[] signatures = packageInfo.signatures;
                // A package signed with two certificates yields null here rather than either
                // certificate, so it can never match.
                if (signatures != null && signatures.length == 1) {
                    signatureText = signatures[0].toCharsString();
                } else {
                    Log.error(TAG, "No package signature or expected only one signature " + "for the package with name=" + packageName);
                }
            } catch (PackageManager.NameNotFoundException nnfe) {
                Log.error(TAG, "Unable to find package with name=" + packageName + ", message=" + nnfe.getMessage());
            }
        }
        return signatureText;
    }
}
