/*
 * Stores notice state in one private SharedPreferences file. The skip counter is kept there
 * directly, under a key suffixed with the player id. The not-today records and the version go
 * through CommonWebViewDataManager with this file's name.
 */
package com.zalvovan.uiview.notice;

import android.content.Context;

import com.zalvovan.uiview.common.CommonWebViewDataManager;

import org.json.JSONObject;

/**
 * The notice's "not today" date (keyed by the session's noticeUrl), its version and the per-player
 * skip counter, in the file "ZalvovanS.Notice". Dates and version are kept as
 * CommonWebViewDataManager keeps them.
 */
public class NoticeDataManager {

    public static final String SETTING_FILENAME = "ZalvovanS.Notice";
    public static final String KEY_VERSION = "ZalvovanS.NoticeVersion";
    /**
     * Stored as KEY_SKIP_COUNT + "_" + playerId, so each player has a separate counter. A null
     * playerId yields the suffix "null".
     */
    private static final String KEY_SKIP_COUNT = "ZalvovanS.NoticeSkipCount";

    /**
     * Returns 0 for a player with no stored counter.
     */
    public static long getSkipCount(Context context, String playerId) {
        return context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE)
                .getLong(KEY_SKIP_COUNT + "_" + playerId, 0);
    }

    public static void setSkipCount(Context context, String playerId, long count) {
        // commit() writes synchronously on the calling thread, and its boolean result is ignored.
        context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE).edit()
                .putLong(KEY_SKIP_COUNT + "_" + playerId, count).commit();
    }

    public static String loadTransactions(Context context, String url) {
        return CommonWebViewDataManager.loadTransactions(context, SETTING_FILENAME, url);
    }

    public static void saveTransaction(Context context, JSONObject data) {
        CommonWebViewDataManager.saveTransaction(context, SETTING_FILENAME, data);
    }

    public static String getVersion(Context context) {
        return CommonWebViewDataManager.getVersion(context, SETTING_FILENAME, KEY_VERSION);
    }

    public static void setVersion(Context context, String version) {
        CommonWebViewDataManager.setVersion(context, SETTING_FILENAME, KEY_VERSION, version);
    }
}
