/*
 * Persists promotion state on the device: a version string and per-cycle skip counts in the
 * "Promotion" preferences file, promotion entries keyed by URL with a date string as value, and
 * raw HTML in files under the app's files directory. It also reads values stored elsewhere, the
 * common web-view version and the in-app SKU list, from their own preferences files. The shared
 * preferences handle is created lazily by the first method that calls createPreference, and later
 * calls reuse it.
 */
package com.zalvovan.uiview.v2.promotion;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class PromotionDataManager {

    public static final String KEY_VERSION = "ZalvovanS.PromotionVersion";
    public static final String KEY_SKIP_COUNT = "ZalvovanS.PromotionSkipCount";
    public static final String SETTING_FILENAME = "Promotion";

    /**
     * Set once by createPreference; removeNotUse reads it directly, so createPreference must run
     * before it.
     */
    private static SharedPreferences preferences;


    private static void createPreference(Context context) {
        if(preferences == null) {
            preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        }
    }


    /**
     * Returns an empty string, not null, when a context is given but no version is stored.
     */
    public static String getCommonWebViewVersion(Context context) {
        if (context == null)
            return null;

        SharedPreferences pref = context.getSharedPreferences("ZalvovanS.CommonWebView", Context.MODE_PRIVATE);
        return pref.getString("ZalvovanS.CommonWebViewVersion", "");
    }


    public static String getFileData(Context context, String filename) {
        String output = null;
        // Returns null when the file is missing or reading throws; the file is read into a buffer
        // sized from file.length() and decoded with the platform default charset.
        File file = new File(context.getFilesDir(), filename);
        if (file.exists()) {
            try {
                FileInputStream stream = new FileInputStream(file);
                byte[] bytes = new byte[(int) file.length()];
                stream.read(bytes);
                stream.close();
                output = new String(bytes);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return output;
    }


    public static void insertHtmlToDB(Context context, String filename, String html) {
        try {
            // Overwrites any file of that name; a null html throws inside the try and is printed
            // and swallowed like any other failure.
            File file = new File(context.getFilesDir(), filename);
            FileOutputStream stream = new FileOutputStream(file);
            stream.write(html.getBytes());
            stream.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static long getSkipCount(Context context, String cycle) {
        if (context == null)
            return 0L;

        createPreference(context);
        // Each cycle has its own key; cycle "daily" reads "ZalvovanS.PromotionSkipCount_daily". A
        // missing entry reads as 0.
        return preferences.getLong(KEY_SKIP_COUNT + "_" + cycle, 0L);
    }


    public static void setSkipCount(Context context, String cycle, long count) {
        if (context == null)
            return;

        createPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        // An empty cycle removes the key instead of storing the count; a null cycle gives a key
        // ending in "_null".
        if (TextUtils.isEmpty(cycle)) {
            editor.remove(KEY_SKIP_COUNT + "_" + cycle);
        }
        else {
            editor.putLong(KEY_SKIP_COUNT + "_" + cycle, count);
        }
        // commit writes synchronously, blocking the calling thread until the file is written.
        editor.commit();
    }


    public static String getSkuList(Context context) {
        if (context == null)
            return null;

        SharedPreferences pref = context.getSharedPreferences("ZalvovanS.IAP", Context.MODE_PRIVATE);
        return pref.getString("NM_IAP_SKU_LIST", null);
    }

    public static String getVersion(Context context) {
        if (context == null)
            return null;

        createPreference(context);
        // Falls back to "1.0.0" when no version is stored.
        return preferences.getString(KEY_VERSION, "1.0.0");
    }

    public static void setVersion(Context context, String version) {
        if (context == null)
            return;

        createPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        // An empty or null version removes the key, so the next getVersion returns "1.0.0" again.
        if (TextUtils.isEmpty(version)) {
            editor.remove(KEY_VERSION);
        }
        else {
            editor.putString(KEY_VERSION, version);
        }
        editor.commit();
    }


    /**
     * Deletes every string entry but the version whose value is not today's date as yyyyMMdd in
     * the default locale. Non-string entries such as skip counts survive.
     */
    private static void removeNotUse(){
        // Each stale key gets its own edit and commit, so pruning five entries costs five
        // synchronous writes; a value equal to today's formatted string is kept.
        Map<String, ?> keys = preferences.getAll();

        Iterator<String> keysIterator = keys.keySet().iterator();
        SimpleDateFormat transFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String date = transFormat.format(new Date());


        while (keysIterator.hasNext()) {
            String key = keysIterator.next();

            Object values = keys.get(key);
            if (values != null && values instanceof String && !KEY_VERSION.equals(key)) {
                String storedDate = (String) values;
                if (!storedDate.equals(date)) {
                    System.out.println("Delete not use data");
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.remove(key);
                    editor.commit();
                }
            }
        }
    }


    public static void saveTransaction(Context context, JSONObject obj) {
        if (context == null)
            return;

        // An empty JSON object stores nothing and skips pruning as well.
        int totalLenght = obj.length();
        if(totalLenght <= 0) {
            return;
        }

        createPreference(context);
        // Pruning runs before the put, so besides the new entry and the version only string entries
        // dated today remain.
        removeNotUse();

        // The entry maps the promotion URL to this date string, which is what removeNotUse later
        // compares with today.
        String date = obj.optString("date");
        String promotionUrl = obj.optString("promotionUrl");

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(promotionUrl, date);
        editor.commit();
    }


    public static String loadTransactions(Context context, String key) {
        // An empty or null key returns an empty string without touching preferences; a missing key
        // also reads as empty.
        if(true == TextUtils.isEmpty(key)) {
            return "";
        }
        createPreference(context);
        return preferences.getString(key, "");
    }
}
