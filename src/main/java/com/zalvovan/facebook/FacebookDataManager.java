package com.zalvovan.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Stores the Facebook kit's last reported version in its own preferences file, like
 * GooglePlusDataManager and EveryZalvovanDataManager.
 */
public class FacebookDataManager {
    public static final String SETTING_FILENAME = "ZalvovanS.Facebook";
    public static final String KEY_VERSION = "ZalvovanS.FacebookVersion";

    private static SharedPreferences preferences;

    private FacebookDataManager() {}

    private static void createPreference(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        }
    }

    /** "1.0.0" when nothing is stored; null only for a null context. */
    public static String getVersion(Context context) {
        if (context == null) {
            return null;
        }
        createPreference(context);
        return preferences.getString(KEY_VERSION, "1.0.0");
    }

    /** Null or empty removes the stored version. */
    public static void setVersion(Context context, String version) {
        if (context == null) {
            return;
        }
        createPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        if (TextUtils.isEmpty(version)) {
            editor.remove(KEY_VERSION);
        } else {
            editor.putString(KEY_VERSION, version);
        }
        editor.commit();
    }
}
