/*
 * Stores one version string in a private preferences file that is opened lazily and cached
 * statically. getVersion returns "1.0.0" when nothing is stored, and null for a null context.
 */
package com.zalvovan.googleplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class GooglePlusDataManager {
    public static final String SETTING_FILENAME = "ZalvovanS.Google";
    public static final String KEY_VERSION = "ZalvovanS.GoogleVersion";

    private static SharedPreferences preferences;

    public GooglePlusDataManager() {
    }

    /**
     * Opens the file only once; contexts passed to later calls are ignored.
     */
    public static void createPreference(Context context) {
        if (null == preferences) {
            preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        }
    }

    public static String getVersion(Context context) {
        if(null == context) {
            return null;
        }

        createPreference(context);

        return preferences.getString(KEY_VERSION, "1.0.0");
    }

    public static void setVersion(Context context, String version) {
        if(null == context) {
            return;
        }

        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();
        // A null or empty version removes the key, so the next read gives "1.0.0" again.
        if(TextUtils.isEmpty(version)) {
            editor.remove(KEY_VERSION);
        } else {
            editor.putString(KEY_VERSION, version);
        }
        editor.commit();
    }
}
