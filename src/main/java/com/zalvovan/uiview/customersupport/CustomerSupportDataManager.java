/*
 * Stores customer-support data in one private SharedPreferences file: a version string plus
 * entries that map a url key to a date string. Each method using that file calls createPreference
 * first, which caches the handle in a static field shared by all calls. Before saveTransaction
 * writes its own url and date, it purges every stored string entry whose value differs from
 * today's date. loadTransactions reads a date back by url. getCommonWebViewVersion reads a version
 * from a separate preferences file without touching the cached handle.
 */
package com.zalvovan.uiview.customersupport;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class CustomerSupportDataManager {

    final static String TAG = "CustomerSupportDataManager";

    public static final String SETTING_FILENAME = "ZalvovanS.CustomerSupport";
    /**
     * Lives in the same file as url entries, so removeNotUse skips it by name; without that, any
     * save would erase the version.
     */
    public static final String KEY_VERSION = "ZalvovanS.CustomerSupportVersion";

    /**
     * Only the first call opens the file; later contexts are ignored.
     */
    static void createPreference(Context context) {
        if( null == preferences ) {
            preferences = context.getSharedPreferences(SETTING_FILENAME,
                    Context.MODE_PRIVATE);
        }
    }

    private static SharedPreferences preferences;

    /**
     * Opens the other file on every call and never caches it; the local variable hides the static
     * field. Returns null for a null context and an empty string when nothing is stored.
     */
    public static String getCommonWebViewVersion(Context context) {

        if( null==context ) {
            return null;
        }

        SharedPreferences preferences = context.getSharedPreferences("ZalvovanS.CommonWebView",
                Context.MODE_PRIVATE);

        return preferences.getString("ZalvovanS.CommonWebViewVersion", "");
    }

    public static String getVersion(Context context) {

        if( null==context ) {
            return null;
        }

        createPreference(context);

        // Falls back to 1.0.0.4000 when no version was saved or setVersion cleared it.
        return preferences.getString(KEY_VERSION, "1.0.0.4000");
    }

    /**
     * Returns an empty string for an empty url or an unknown one. Dates are not checked here, so
     * an older entry is returned until a save purges it.
     */
    public static String loadTransactions(Context context, String url) {

        if (true == TextUtils.isEmpty(url)) {

            return "";
        }

        createPreference(context);

        String date = preferences.getString(url,"");

        return date;
    }

    /**
     * Needs preferences already set; saveTransaction calls createPreference just before this.
     */
    private static void removeNotUse() {

        Map<String, ?> list = preferences.getAll();
        Iterator<String> iterator = list.keySet().iterator();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        Date today = new Date();
        // Today as eight digits, year, month, day, in the default locale; stored values must equal
        // this text exactly.
        String _today = format.format(today);
        while(true == iterator.hasNext())
        {
            String candidate = iterator.next();
            Object value = list.get(candidate);
            // Non-string values and the version key are never removed.
            if( null != value && true == value instanceof String && !KEY_VERSION.equals(candidate) )
            {

                String date = (String)value;
                // Any other text is removed, including the same day written in another format.
                if( false == date.equals(_today) )
                {
                    System.out.println("Delete not use data");

                    SharedPreferences.Editor editor = preferences.edit();

                    editor.remove(candidate);

                    // One synchronous commit per removed key.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Requires a non-null data object; only the context is checked.
     */
    public static void saveTransaction(Context context, JSONObject data) {

        if( null==context ) {
            return;
        }

        // An empty object returns before the purge, so stale entries stay.
        if( data.length() <= 0 ) {
            return;
        }

        CustomerSupportDataManager.createPreference(context);

        // Purging first means the new pair survives even with a past date, until the next save.
        CustomerSupportDataManager.removeNotUse();

        String date = data.optString("date");
        // Missing fields become empty strings through optString, and the pair is still written.
        String url = data.optString("url");

        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(url, date);

        editor.commit();
    }

    public static void setVersion(Context context, String version) {

        if( null==context ) {
            return;
        }

        createPreference(context);

        SharedPreferences.Editor editor = preferences.edit();

        // Null or empty removes the key, so getVersion returns its default again.
        if( TextUtils.isEmpty(version) ) {
            editor.remove(KEY_VERSION);
        } else {
            editor.putString(KEY_VERSION, version);
        }

        editor.commit();
    }
}
