/*
 * Persists the session's values in one shared preferences file, each getter and setter going
 * through the package helpers below to DataManagers, so every string key shares its rules on a
 * null context and empty values. The launch flag bypasses those helpers to store a boolean, and
 * the terms-of-service pair forwards to TosDataManager, adding only a null-context guard. Server
 * constants are kept per service code, country and version under a composed key: saveConstants
 * stores the raw text, loadConstants parses it into a map and loadChecksum hashes that same stored
 * text.
 */
package com.zalvovan.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalvovan.uiview.tos.TosDataManager;
import com.zalvovan.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session's saved state: player, device key, region, world, geo data, attribution flags and
 * the GMC2 constants. A null context reads null (false) and writes nothing; a null or empty value
 * removes the key.
 */
public class SessionDataManager {

    /**
     * Every key of this class lives in this one file, and the constants share it under composed
     * keys.
     */
    public static final String SETTING_FILENAME = "ZalvovanS.Session";

    /**
     * Each key below holds a plain string entry except KEY_SEND_LAUNCH, which holds a boolean;
     * reading that one with getString would throw a ClassCastException.
     */
    private static final String KEY_PLAYER_ID = "ZalvovanS.PlayerID";
    private static final String KEY_DEVICE_KEY = "ZalvovanS.DeviceKey";
    private static final String KEY_TRACKING_ID = "ZalvovanS.TrackingID";
    private static final String KEY_REGION = "ZalvovanS.Region";
    private static final String KEY_WORLD = "ZalvovanS.World";
    private static final String KEY_COUNTRY_CODE = "ZalvovanS.CountryCode";
    private static final String KEY_JOINED_COUNTRY_CODE = "ZalvovanS.JoinedCountryCode";
    private static final String KEY_CLIENT_IP = "ZalvovanS.ClientIP";
    private static final String KEY_CITY = "ZalvovanS.City";
    private static final String KEY_CORE_VERSION = "ZalvovanS.CoreVersion";
    private static final String KEY_AD_KEY = "ZalvovanS.AdKey";
    private static final String KEY_SEND_LAUNCH = "ZalvovanS.SendLaunch";
    /**
     * Only a prefix: constantsKey appends the service code, country and version to it.
     */
    private static final String KEY_CONSTANTS = "ZalvovanS.Constants";

    /**
     * Package helpers that fix the file name, so the accessors below pass only a key.
     */
    static SharedPreferences prefs(Context context) {
        return DataManagers.prefs(context, SETTING_FILENAME);
    }

    static String get(Context context, String key) {
        return DataManagers.get(context, SETTING_FILENAME, key);
    }

    static void set(Context context, String key, String value) {
        DataManagers.set(context, SETTING_FILENAME, key, value);
    }

    public static String getPlayerID(Context context) { return get(context, KEY_PLAYER_ID); }
    public static void setPlayerID(Context context, String playerID) { set(context, KEY_PLAYER_ID, playerID); }

    public static String getDeviceKey(Context context) { return get(context, KEY_DEVICE_KEY); }
    public static void setDeviceKey(Context context, String deviceKey) { set(context, KEY_DEVICE_KEY, deviceKey); }

    public static String getTrackingID(Context context) { return get(context, KEY_TRACKING_ID); }
    public static void setTrackingID(Context context, String trackingID) { set(context, KEY_TRACKING_ID, trackingID); }

    /** An empty region (a player with none) reads back as "" once a sign-in stored it. */
    public static String getRegion(Context context) { return get(context, KEY_REGION); }
    public static void setRegion(Context context, String region) { set(context, KEY_REGION, region); }

    public static String getWorld(Context context) { return get(context, KEY_WORLD); }
    public static void setWorld(Context context, String world) { set(context, KEY_WORLD, world); }

    public static String getCountryCode(Context context) { return get(context, KEY_COUNTRY_CODE); }
    public static void setCountryCode(Context context, String countryCode) { set(context, KEY_COUNTRY_CODE, countryCode); }

    public static String getJoinedCountryCode(Context context) { return get(context, KEY_JOINED_COUNTRY_CODE); }
    public static void setJoinedCountryCode(Context context, String code) { set(context, KEY_JOINED_COUNTRY_CODE, code); }

    public static String getClientIP(Context context) { return get(context, KEY_CLIENT_IP); }
    public static void setClientIP(Context context, String clientIP) { set(context, KEY_CLIENT_IP, clientIP); }

    public static String getCity(Context context) { return get(context, KEY_CITY); }
    public static void setCity(Context context, String city) { set(context, KEY_CITY, city); }

    /** Never null: "" when no version was stored. */
    public static String getCoreVersion(Context context) {
        String version = get(context, KEY_CORE_VERSION);
        return version == null ? "" : version;
    }
    public static void setCoreVersion(Context context, String version) { set(context, KEY_CORE_VERSION, version); }

    public static String getAdKey(Context context) { return get(context, KEY_AD_KEY); }
    public static void setAdKey(Context context, String adKey) { set(context, KEY_AD_KEY, adKey); }

    /**
     * An absent key reads false, the same as a null context.
     */
    public static boolean getSendLaunch(Context context) {
        SharedPreferences preferences = prefs(context);
        return preferences != null && preferences.getBoolean(KEY_SEND_LAUNCH, false);
    }

    /**
     * Unlike the string values, false is stored rather than removed, and a null context drops the
     * write.
     */
    public static void setSendLaunch(Context context, boolean sent) {
        SharedPreferences preferences = prefs(context);
        if (preferences != null) {
            preferences.edit().putBoolean(KEY_SEND_LAUNCH, sent).commit();
        }
    }

    /**
     * The flag lives in TosDataManager's storage, keyed by player; this class adds only the
     * null-context guard, which returns false.
     */
    public static boolean getAgreeTermsOfService(Context context, String playerId) {
        return context != null && TosDataManager.getAgreeTermsOfServicePermission(context, playerId);
    }

    public static void setAgreeTermsOfService(Context context, String playerId) {
        if (context != null) {
            TosDataManager.setAgreeTermsOfServicePermission(context, playerId);
        }
    }

    /**
     * Null parts become the text "null" through concatenation. For service "svc", country "US" and
     * version "2" the key is ZalvovanS.Constants.svc.US.2, so each combination keeps its own
     * entry.
     */
    private static String constantsKey(String serviceCode, String country, String version) {
        return KEY_CONSTANTS + "." + serviceCode + "." + country + "." + version;
    }

    /** The raw `result` array text as the server sent it. */
    public static void saveConstants(Context context, String serviceCode, String country, String version, String constants) {
        set(context, constantsKey(serviceCode, country, version), constants);
    }

    /** Never null: the saved constants as key → value, empty when none are saved. */
    public static Map<String, String> loadConstants(Context context, String serviceCode, String country, String version) {
        // A new map on each call, returned even when nothing is stored.
        Map<String, String> map = new HashMap<String, String>();
        String text = get(context, constantsKey(serviceCode, country, version));
        // Absent or empty text, and a null context, give the empty map without parsing.
        if (TextUtils.isEmpty(text)) {
            return map;
        }
        try {
            // The text must be a JSON array; anything else throws here and ends in the empty map
            // below.
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                // Non-object items and objects with a missing or empty key are skipped, a missing
                // value becomes "", and a repeated key keeps its last value. For
                // [{"key":"a","value":"1"},{"key":""},7] the map is {a=1}.
                if (object != null && object.optString("key", "").length() > 0) {
                    map.put(object.optString("key"), object.optString("value", ""));
                }
            }
        } catch (JSONException e) {
            // Malformed text yields an empty map rather than a partial one.
            map.clear();
        }
        return map;
    }

    /** The upper-case MD5 of the saved constants text, which the server compares; null when none. */
    public static String loadChecksum(Context context, String serviceCode, String country, String version) {
        // Hashes the exact stored text, so the checksum changes with any character of what
        // saveConstants kept, whitespace included.
        return Utils.getMD5Digest(get(context, constantsKey(serviceCode, country, version)));
    }
}
