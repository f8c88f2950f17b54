/*
 * STAND-IN: the Facebook SDK (a sign-in service that is not to be had here): its initialisation,
 * reading the application ID from the manifest's com.facebook.sdk.ApplicationId meta-data, and
 * its version.
 */
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class FacebookSdk {
    /** The version of this stand-in, which plays the Facebook Android SDK's part. */
    private static final String SDK_VERSION = "local-stand-in";

    private static Context applicationContext;
    private static String applicationId;

    private FacebookSdk() {}

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                Object id = info.metaData.get("com.facebook.sdk.ApplicationId");
                applicationId = id == null ? null : String.valueOf(id);
            }
        } catch (PackageManager.NameNotFoundException e) {
            applicationId = null;
        }
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public static String getApplicationId() {
        return applicationId;
    }
}
