/*
 * Persists the advertising ID as a string through DataManagers, with its rules on a null context
 * and empty values. The limit-ad-tracking flag is a boolean, read and written directly on the same
 * file.
 */
package com.zalvovan.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The advertising ID last fetched and its limit-ad-tracking flag. A null context reads null
 * (false) and writes nothing.
 */
public class UtilsDataManager {

    public static final String SETTING_FILENAME = "ZalvovanS.Utils";

    private static final String KEY_ADVERTISING_ID = "ZalvovanS.AdvertisingId";
    private static final String KEY_LIMIT_AD_TRACKING = "ZalvovanS.IsLimitAdTrackingEnabled";

    public static String getAdvertisingId(Context context) {
        return DataManagers.get(context, SETTING_FILENAME, KEY_ADVERTISING_ID);
    }

    public static void setAdvertisingId(Context context, String advertisingId) {
        DataManagers.set(context, SETTING_FILENAME, KEY_ADVERTISING_ID, advertisingId);
    }

    /**
     * An absent flag reads false, the same as a null context.
     */
    public static boolean getIsLimitAdTrackingEnabled(Context context) {
        SharedPreferences preferences = DataManagers.prefs(context, SETTING_FILENAME);
        return preferences != null && preferences.getBoolean(KEY_LIMIT_AD_TRACKING, false);
    }

    /**
     * Stores false explicitly rather than removing the key, and the write is committed at once.
     */
    public static void setIsLimitAdTrackingEnabled(Context context, boolean enabled) {
        SharedPreferences preferences = DataManagers.prefs(context, SETTING_FILENAME);
        if (preferences != null) {
            preferences.edit().putBoolean(KEY_LIMIT_AD_TRACKING, enabled).commit();
        }
    }
}
