/*
 * Keeps per-player boolean markers in one private preferences file: a mapping flag keyed by a
 * given player ID, and an auto sign-in check keyed by the current Session player. Saves only ever
 * write true, and loads return false for a missing key or a null context. The preferences object
 * is opened by the first call with a non-null context and cached statically.
 */
package com.zalvovan.googleplus;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvovan.Session;

public class GoogleMappingDataManager {

    public static final String SETTING_FILENAME = "ZalvovanS.GoogleMapping";
    private static SharedPreferences preference = null;

    private static void createPreference(Context context){
        if(null == preference) {
            preference = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        }
    }

    /**
     * For player "p1" the key is "p1_mapped"; a null ID gives "null_mapped".
     */
    private static String getMappingKey(String playerId) {
        return playerId + "_mapped";
    }

    public static boolean loadAutoSignCheck(Context context) {
        if(null == context) return false;

        createPreference(context);

        String playerId = Session.getInstance().getPlayerID();
        // The key follows the Session's current player, so the answer can change after the player
        // changes.
        String key = "checkAutoSignIn_" + playerId;
        return preference.getBoolean(key, false);
    }

    public static boolean loadMapping(Context context, String playerId) {
        if(null == context) return false;

        createPreference(context);

        String key = getMappingKey(playerId);
        return preference.getBoolean(key, false);
    }

    public static void saveAutoSignCheck(Context context) {
        if(null == context) return;

        createPreference(context);

        String playerId = Session.getInstance().getPlayerID();
        String key = "checkAutoSignIn_" + playerId;
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(key, true);
        editor.commit();
    }
    public static void saveMapping(Context context, String playerId) {
        if(null == context) return;

        createPreference(context);

        String key = getMappingKey(playerId);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(key, true);
        editor.commit();
    }
}
