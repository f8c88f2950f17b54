/*
 * Stores per-player terms-of-service state on the device in Android SharedPreferences, split
 * across two stores. The terms-of-service and local and server LBS agreement flags go to the
 * default preferences, under a constant prefix joined directly to the player id, and their setters
 * can only write true. Version, COPPA status and age, and buy-limit level and expiry go to the
 * private "ZalvovanS.Tos" file. That file is reached through a static instance cached on first
 * use, with keys built as constant + "_" + playerId. A separate file is read only for the common
 * web view version.
 */
package com.zalvovan.uiview.tos;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class TosDataManager {

  static final String TAG = TosDataManager.class.getSimpleName();

  public static final String SETTING_FILENAME = "ZalvovanS.Tos";

  public static final String KEY_VERSION = "ZalvovanS.TosVersion";
  public static final String KEY_COPPA_STATUS = "ZalvovanS.Tos.Coppa.Status";
  public static final String KEY_COPPA_AGE = "ZalvovanS.Tos.Coppa.Age";
  public static final String KEY_BUY_LIMIT_LEVEL = "ZalvovanS.Tos.Buy.Limit.Level";
  public static final String KEY_BUY_LIMIT_EXPIRE = "ZalvovanS.Tos.Buy.Limit.Expire";

  /**
   * Cached once per process by createPreference. Every accessor for the ZalvovanS.Tos keys calls
   * createPreference first, so this is set before it is used.
   */
  private static SharedPreferences preferences = null;

  /**
   * Only the first call opens the file. Later calls ignore their context, so the instance stays
   * tied to whichever context arrived first.
   */
  static void createPreference(Context context) {
    if(preferences == null) {
      preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
    }
  }

  public static boolean getAgreeTermsOfServicePermission(Context context, String playerId) {
    final SharedPreferences sharedPrefrences = PreferenceManager.getDefaultSharedPreferences(context);
    // The key is the prefix plus the player id with no separator, so player "42" gives
    // TERMS_OF_SERVICE_PERMISSION42 and a null id yields the text null. A missing key reads as
    // false.
    final String sKeyTermsOfServicePermission = agreeTermsOfServicePermission + playerId;
    return sharedPrefrences.getBoolean(sKeyTermsOfServicePermission, false);
  }

  public static boolean setAgreeTermsOfServicePermission(Context context, String playerId) {
    final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    final String sKeyTermsOfServicePermission = agreeTermsOfServicePermission + playerId;
    SharedPreferences.Editor edit = sharedPreferences.edit();
    edit.putBoolean(sKeyTermsOfServicePermission, true);
    // commit writes synchronously and returns whether the write reached storage, and that becomes
    // this method's result.
    return edit.commit();
  }

  public static boolean getLocalLBSAgreement(Context context, String playerId) {
    final SharedPreferences sharedPrefrences = PreferenceManager.getDefaultSharedPreferences(context);
    final String sKeyLBS = sKeyLocalLBSAgreement + playerId;
    return sharedPrefrences.getBoolean(sKeyLBS, false);
  }

  public static boolean setLocalLBSAgreement(Context context, String playerId) {
    final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    final String sKeyLBS = sKeyLocalLBSAgreement + playerId;
    SharedPreferences.Editor edit = sharedPreferences.edit();
    edit.putBoolean(sKeyLBS, true);
    return edit.commit();
  }

  public static boolean getServerLBSAgreement(Context context, String playerId) {
    final SharedPreferences sharedPrefrences = PreferenceManager.getDefaultSharedPreferences(context);
    final String sKeyLBS = sKeyServerLBSAgreement + playerId;
    return sharedPrefrences.getBoolean(sKeyLBS, false);
  }

  public static boolean setServerLBSAgreement(Context context, String playerId) {
    final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    final String sKeyLBS = sKeyServerLBSAgreement + playerId;
    SharedPreferences.Editor edit = sharedPreferences.edit();
    edit.putBoolean(sKeyLBS, true);
    return edit.commit();
  }

  public static String getVersion(Context context) {
    if(context == null) {
      return null;
    }

    createPreference(context);
    // Falls back to the fixed default string when no version was stored, or when setVersion
    // removed it.
    return preferences.getString(KEY_VERSION, "1.0.0.4000");
  }

  public static void setVersion(Context context, String version) {
    if(context == null) {
      return;
    }

    createPreference(context);
    SharedPreferences.Editor edit = preferences.edit();
    // An empty or null version deletes the key, so the next getVersion returns the default rather
    // than an empty string.
    if(TextUtils.isEmpty(version)) {
      edit.remove(KEY_VERSION);
    } else {
      edit.putString(KEY_VERSION, version);
    }
    edit.commit();
  }

  public static int getCoppaStatus(Context context, String playerId) {
    createPreference(context);
    // A player with no stored status reads as 1. For example, player "42" reads
    // ZalvovanS.Tos.Coppa.Status_42.
    return preferences.getInt(KEY_COPPA_STATUS + "_" + playerId, 1);
  }

  public static boolean setCoppaStatus(Context context, String playerId, int status) {
    createPreference(context);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putInt(KEY_COPPA_STATUS + "_" + playerId, status);
    // apply queues the write asynchronously, so the returned true says nothing about whether it
    // was saved. Reads from the same preferences see the new value at once.
    editor.apply();
    return true;
  }

  public static int getCoppaAge(Context context, String playerId) {
    createPreference(context);
    // A player with no stored age reads as 16.
    return preferences.getInt(KEY_COPPA_AGE + "_" + playerId, 16);
  }

  public static boolean setCoppaAge(Context context, String playerId, int age) {
    createPreference(context);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putInt(KEY_COPPA_AGE + "_" + playerId, age);
    editor.apply();
    return true;
  }

  public static int getBuyLimitLevel(Context context, String playerId) {
    createPreference(context);
    // A player without a stored level reads as -1, and getBuyLimitExpire uses -1L the same way.
    return preferences.getInt(KEY_BUY_LIMIT_LEVEL + "_" + playerId, -1);
  }

  public static void setBuyLimitLevel(Context context, String playerId, int level) {
    createPreference(context);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putInt(KEY_BUY_LIMIT_LEVEL + "_" + playerId, level);
    editor.apply();
  }

  public static long getBuyLimitExpire(Context context, String playerId) {
    createPreference(context);
    return preferences.getLong(KEY_BUY_LIMIT_EXPIRE + "_" + playerId, -1L);
  }

  public static void setBuyLimitExpire(Context context, String playerId, long expire) {
    createPreference(context);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putLong(KEY_BUY_LIMIT_EXPIRE + "_" + playerId, expire);
    editor.apply();
  }

  public static String getCommonWebViewVersion(Context context) {
    if(context == null) {
      return null;
    }
    final String KEY_COMMON_WEBVIEW_PREFS = "ZalvovanS.CommonWebView";
    final String KEY_COMMON_WEBVIEW_VERSION = "ZalvovanS.CommonWebViewVersion";

    // Reads its own preferences file, not the cached one, and returns an empty string when no
    // version is stored.
    SharedPreferences preferences = context.getSharedPreferences(KEY_COMMON_WEBVIEW_PREFS, Context.MODE_PRIVATE);

    return preferences.getString(KEY_COMMON_WEBVIEW_VERSION, "");
  }

  /**
   * Prefixes for the agreement keys in the default preferences; each is concatenated with the
   * player id.
   */
  private static final String sKeyLocalLBSAgreement = "LOCAL_LBS_AGREEMENT";
  private static final String sKeyServerLBSAgreement = "SERVER_LBS_AGREEMENT";
  private static final String agreeTermsOfServicePermission = "TERMS_OF_SERVICE_PERMISSION";
}
