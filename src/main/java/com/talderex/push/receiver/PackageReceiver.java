/*
 * Keeps the push settings in step with app installs. When a package is fully removed, its records
 * are dropped from Settings. When a package is updated, the stored max-SDK package info is
 * refreshed and a service check is sent. An update of this app itself also triggers a service
 * check. Package names come from the scheme-specific part of the intent's package: data URI.
 */
package com.talderex.push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.talderex.push.DebugConfig;
import com.talderex.push.internal.IntentHandler;
import com.talderex.push.internal.Logger;
import com.talderex.push.internal.Settings;
import com.talderex.push.internal.util.PackageUtils;

public class PackageReceiver extends BroadcastReceiver {

    public static final String TAG = "DPush-v201:" + PackageReceiver.class.getSimpleName();


    @Override
    public void onReceive(Context ctx, Intent intent) {

        if (intent == null) {
            return;
        }

        Uri data = intent.getData();
        String action = intent.getAction();
        Context context = ctx.getApplicationContext();

        Logger.v(TAG, "onReceive() package " + action + " " + data);

        if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            // EXTRA_REPLACING is true when a removal is part of an update, so only real uninstalls
            // clear records here; the update itself arrives through the PACKAGE_REPLACED branch.
            if (data != null && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                // package:xxx
                String packageName = data.getSchemeSpecificPart();
                if (!TextUtils.isEmpty(packageName)) {
                    Settings settings = Settings.getInstance(context);

                    settings.removeAppPackage(packageName);
                    settings.removeNoDisturbing(packageName);
                    // Read after the removals so the max-SDK record can be cleared when it points
                    // at the uninstalled package.
                    String maxSdkPkg = settings.getMaxSdkPackage();

                    // if uninstall max sdk package
                    if (packageName.equals(maxSdkPkg)) {
                        Logger.v(TAG, "onReceive() package removed:" + packageName);
                        settings.clearMaxSdkPackage();
                    }
                }
            }
        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            // update
            if (data != null) {
                // package:xxx
                String packageName = data.getSchemeSpecificPart();
                if (!TextUtils.isEmpty(packageName)) {
                    Settings settings = Settings.getInstance(context);
                    String maxSdkPkg = settings.getMaxSdkPackage();

                    // Only when the updated app is the stored max-SDK package is its new version
                    // code re-read and saved; if its PackageInfo cannot be fetched, the old record
                    // stays.
                    if (packageName.equals(maxSdkPkg)) {
                        PackageInfo info = PackageUtils.getPackageInfo(context, packageName);
                        if (info != null) {
                            settings.saveMaxSdkInfo(info.packageName, info.versionCode);
                            Logger.v(TAG, "onReceive() package added:" + info.packageName + "-v" + info.versionCode);
                        }
                    }

                    // Sent for every updated package that has a name, whether or not it is the
                    // max-SDK package.
                    IntentHandler.sendCheckService(context);
                }
            }
        } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            // This app's own update skips the settings work and only requests a service check.
            IntentHandler.sendCheckService(context);

            if (DebugConfig.DEBUG) {
                Logger.d(TAG, "package receiver, my package replaced:" + context.getPackageName());
            }
        }
    }
}
