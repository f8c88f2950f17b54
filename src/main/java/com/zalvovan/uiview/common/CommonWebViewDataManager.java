package com.zalvovan.uiview.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * The "not today" dates by URL and the kit version, in the file "ZalvovanS.CommonWebView". Other
 * kits read the version for their user agent (CustomerSupportDataManager, TosDataManager, the v2
 * PromotionDataManager), so saving a date never drops it. NoticeDataManager keeps its own file
 * through the methods that take a file name.
 */
public class CommonWebViewDataManager {

    public static final String SETTING_FILENAME = "ZalvovanS.CommonWebView";
    public static final String KEY_VERSION = "ZalvovanS.CommonWebViewVersion";

    /** A "not today" entry's value: yyyyMMdd. */
    private static final Pattern DATE = Pattern.compile("\\d{8}");

    public static String getVersion(Context context) {
        return getVersion(context, SETTING_FILENAME, KEY_VERSION);
    }

    public static void setVersion(Context context, String version) {
        setVersion(context, SETTING_FILENAME, KEY_VERSION, version);
    }

    public static String loadTransactions(Context context, String url) {
        return loadTransactions(context, SETTING_FILENAME, url);
    }

    public static void saveTransaction(Context context, JSONObject data) {
        saveTransaction(context, SETTING_FILENAME, data);
    }

    /** The stored version, "" when none is stored. */
    public static String getVersion(Context context, String file, String key) {
        return preferences(context, file).getString(key, "");
    }

    public static void setVersion(Context context, String file, String key, String version) {
        SharedPreferences.Editor editor = preferences(context, file).edit();
        if (TextUtils.isEmpty(version)) {
            editor.remove(key);
        } else {
            editor.putString(key, version);
        }
        editor.commit();
    }

    /** The yyyyMMdd date "not today" was chosen on for this URL, "" when none. */
    public static String loadTransactions(Context context, String file, String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        return preferences(context, file).getString(url, "");
    }

    /**
     * Keeps data {date, url}. The dates of earlier days are dropped first; entries that are not
     * dates, such as the version, stay.
     */
    public static void saveTransaction(Context context, String file, JSONObject data) {
        if (context == null || data == null || data.length() <= 0) {
            return;
        }
        SharedPreferences preferences = preferences(context, file);
        SharedPreferences.Editor editor = preferences.edit();
        String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String && DATE.matcher((String) value).matches() && !today.equals(value)) {
                editor.remove(entry.getKey());
            }
        }
        editor.putString(data.optString("url"), data.optString("date"));
        editor.commit();
    }

    private static SharedPreferences preferences(Context context, String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }
}
