/*
 * Keeps push settings in one private SharedPreferences file whose name joins a fixed prefix with
 * Configuration.getZone(), so each zone keeps its own values. Every load method returns a fixed
 * default when preference is null or the key is absent. Every save method writes through its own
 * editor and a synchronous commit. Allow flags are ints under "pushAllowFlag_" + key, or
 * "pushAllowFlag_" + key + "_" + sub, and the contains methods test those same keys. Local
 * notification usage is a JSON array string of {notificationID, isUse} objects, which
 * saveUseLocalNotifications reads, merges and writes back whole.
 */
package com.zalvovan.push.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushDataManager {
    /**
     * Tag passed to every Log call in checkExistNotificationID and makeJSonArray.
     */
    private final String TAG = "PushDataManager";
    private SharedPreferences preference;

    public PushDataManager(Context context) {
        String name = "marblePush." + "ko_Kr" + "." + Configuration.getZone();
        preference = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Reports only whether the key exists, whatever its value. This lets a caller tell a stored
     * flag apart from the 1000110 default that loadPushAllowFlag returns for a missing key.
     */
    public boolean isContainPushAllowFlag(String key) {
        return preference.contains("pushAllowFlag_" + key);
    }

    public boolean isContainPushAllowFlag(String key, String sub) {
        return preference.contains("pushAllowFlag_" + key + "_" + sub);
    }

    /**
     * Reads true until saveIsFirstPushRegistration(false) has been stored.
     */
    public boolean isFirstPushRegistration() {
        if(null == preference)
            return true;

        return preference.getBoolean("isFirstPushRegistration", true);
    }

    public int loadCurrentLocalNotificationID() {
        if(null == preference)
            return 0;

        return preference.getInt("localNotificationID", 0);
    }

    public boolean loadMigrate() {
        if(null == preference)
            return false;

        return preference.getBoolean("gcmMigration", false);
    }

    /**
     * Returns 1000110 both when preference is null and when the key is missing, so use
     * isContainPushAllowFlag to tell "never set" from a stored 1000110.
     */
    public int loadPushAllowFlag(String key) {
        if(null == preference)
            return 1000110;

        return preference.getInt("pushAllowFlag_" + key, 1000110);
    }

    public int loadPushAllowFlag(String key, String sub) {
        if(null == preference)
            return 1000110;

        return preference.getInt("pushAllowFlag_" + key + "_" + sub, 1000110);
    }

    public String loadPushInfo() {
        if (null == preference)
            return null;

        return preference.getString("pushInfo", null);
    }

    public String loadRegistrationId() {
        if(null == preference)
            return null;

        return preference.getString("gcmRegistrationId", null);
    }

    public String loadUseLocalNotifications() {
        if(null == preference)
            return null;

        return preference.getString("useNotificationIDs", null);
    }

    /**
     * commit() writes to disk before returning, and its boolean result is ignored here and in
     * every other save method.
     */
    public void saveCurrentLocalNotificationID(int notificationID) {
        if(null == preference)
            return;

        SharedPreferences.Editor editor = preference.edit();
        editor.putInt("localNotificationID", notificationID);
        editor.commit();
    }

    public void saveIsFirstPushRegistration(boolean isFirstPushRegistration) {
        if(null == preference)
            return;

        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean("isFirstPushRegistration", isFirstPushRegistration);
        editor.commit();
    }

    public void saveMigrate(boolean migrate) {
        if(null == preference)
            return;

        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean("gcmMigration", migrate);
        editor.commit();
    }

    public void savePushAllowFlag(String key, int flag) {
        if(null == preference)
            return;

        SharedPreferences.Editor editor = preference.edit();
        editor.putInt("pushAllowFlag_" + key, flag);
        editor.commit();
    }

    /**
     * A negative flag removes the key instead of storing it. For example, ("a", "b", -1) deletes
     * "pushAllowFlag_a_b", after which loadPushAllowFlag returns the default and
     * isContainPushAllowFlag returns false.
     */
    public void savePushAllowFlag(String key, String sub, int flag) {
        if(null == preference)
            return;

        SharedPreferences.Editor editor = preference.edit();
        if ( flag < 0 )
            editor.remove("pushAllowFlag_" + key + "_" + sub);
        else
            editor.putInt("pushAllowFlag_" + key + "_" + sub, flag);

        editor.commit();
    }

    /**
     * All entries are written under "pushAllowFlag_" + key + "_" + subKey in one commit. Each
     * value must be an Integer for the cast to succeed. Unlike the three-argument overload,
     * negative values are stored rather than removed.
     */
    public void savePushAllowFlag(String key, Map<String, Object> map) {
        if(null == preference)
            return;

        SharedPreferences.Editor editor = preference.edit();
        for(String subKey : map.keySet()) {
            editor.putInt("pushAllowFlag_" + key + "_" + subKey, (Integer)map.get(subKey));
        }
        editor.commit();
    }

    public void savePushInfo(String pushInfo) {
        if (null == preference)
            return;

        SharedPreferences.Editor editor = preference.edit();
        editor.putString("pushInfo", pushInfo);
        editor.commit();
    }

    /**
     * A null id deletes the stored key, so loadRegistrationId goes back to returning null.
     */
    public void saveRegistrationId(String registrationId) {
        if(null == preference)
            return;

        SharedPreferences.Editor editor = preference.edit();
        if (null == registrationId)
            editor.remove("gcmRegistrationId");
        else
            editor.putString("gcmRegistrationId", registrationId);

        editor.commit();
    }

    /**
     * Works as a read-modify-write: it parses the current string, updates or appends this id, and
     * stores the whole array again.
     */
    public void saveUseLocalNotifications(boolean isUse, int notificationID) {
        if(null == preference)
            return;

        // A stored string that does not parse becomes an empty array, so the rewrite below drops
        // the old entries.
        JSONArray array = makeJSonArray(loadUseLocalNotifications());
        array = checkExistNotificationID(array, isUse, notificationID);

        SharedPreferences.Editor editor = preference.edit();
        editor.putString("useNotificationIDs", array.toString());
        editor.commit();
    }

    /**
     * Updates the array passed in and returns it. For [{"notificationID":3,"isUse":true}], the
     * call (false, 3) sets isUse to false in place, while (true, 5) appends
     * {"isUse":true,"notificationID":5}. If a JSONException is thrown partway, nothing is appended
     * and the array is returned as it stands.
     */
    private JSONArray checkExistNotificationID(JSONArray array, boolean isUse, int notificationID) {

        try {
            boolean isContains = false;

            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                if (json.getInt("notificationID") == notificationID) {
                    Log.v(TAG, "Already saved notifitionID : " + notificationID);

                    if (json.getBoolean("isUse") == isUse) {
                        Log.v(TAG, "Same value : " + isUse);
                    } else {
                        json.put("isUse", isUse);
                    }

                    isContains = true;
                    // Stops at the first match, so any later entry with the same id is left
                    // unchanged.
                    break;
                }
            }

            if (isContains == false) {
                JSONObject json = new JSONObject();
                json.put("isUse", isUse);
                json.put("notificationID", notificationID);
                array.put(json);

                Log.v(TAG, "New notificationID saved. notificationID : " + notificationID);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return array;
    }

    private JSONArray makeJSonArray(String jsonArray) {
        JSONArray array;
        // Both null and "" give an empty array. A malformed string is logged and also replaced by
        // an empty array.
        if (TextUtils.isEmpty(jsonArray)) {
            array = new JSONArray();
        } else {
            try {
                array = new JSONArray(jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "wrong data format delete data");
                array = new JSONArray();
            }
        }

        return array;
    }
}
