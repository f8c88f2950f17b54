package com.zalvovan.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The string reads and writes the storage managers share: a null context reads null and writes
 * nothing; a null or empty value removes the key; writes commit at once.
 */
final class DataManagers {
    private DataManagers() {}

    static SharedPreferences prefs(Context context, String file) {
        return context == null ? null : context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    static String get(Context context, String file, String key) {
        SharedPreferences preferences = prefs(context, file);
        return preferences == null ? null : preferences.getString(key, null);
    }

    static void set(Context context, String file, String key, String value) {
        SharedPreferences preferences = prefs(context, file);
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor edit = preferences.edit();
        if (TextUtils.isEmpty(value)) {
            edit.remove(key);
        } else {
            edit.putString(key, value);
        }
        edit.commit();
    }
}
