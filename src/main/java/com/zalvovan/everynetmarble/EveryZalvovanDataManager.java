/*
 * Keeps a persistent token and a version string in one private SharedPreferences file, cached in a
 * static field on first use. Every getter and setter returns early on a null Context, with getters
 * giving null. Setters remove the key for a null or empty value instead of storing it.
 */
package com.zalvovan.everynetmarble;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class EveryZalvovanDataManager {
    public static final String SETTING_FILENAME = "ZalvovanS.Auth";
    public static final String KEY_VERSION = "ZalvovanS.EveryZalvovanVersion";
    public static final String KEY_EMA_PERSISTENT_TOKEN = "ZalvovanS.EveryZalvovan.persistentToken";

    private static SharedPreferences preferences = null;

	/**
	 * The cache is built from whichever Context reaches it first, and later Contexts are ignored.
	 */
	public static void createPreference(Context c) {
        if (preferences == null)
            preferences = c.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
	}

    public static String getPersistentToken(Context c) {
        if (c == null)
            return null;
        createPreference(c);
        // Gives null when no token is stored, including after an empty value was set.
        return preferences.getString(KEY_EMA_PERSISTENT_TOKEN, null);
    }
    public static String getVersion(Context c) {
        if (c == null)
            return null;
        createPreference(c);
        // Falls back to "1.0.0" when nothing is stored, so clearing the version restores this
        // default.
        return preferences.getString(KEY_VERSION, "1.0.0"); // default value
    }

    public static void setPersistentToken(Context c, String value) {
        if (c == null)
            return;

        createPreference(c);
        SharedPreferences.Editor editor = preferences.edit();
        if (TextUtils.isEmpty(value))
            editor.remove(KEY_EMA_PERSISTENT_TOKEN);
        else
            editor.putString(KEY_EMA_PERSISTENT_TOKEN, value);
        // commit writes synchronously, so the change is on disk before the method returns.
        editor.commit();
    }
    public static void setVersion(Context c, String value) {
        if (c == null)
            return;

        createPreference(c);
        SharedPreferences.Editor editor = preferences.edit();
        if (TextUtils.isEmpty(value))
            editor.remove(KEY_VERSION);
        else
            editor.putString(KEY_VERSION, value);
        editor.commit();
    }
}
