/*
 * Static bridge methods that expose promotion settings as plain ints, booleans and JSON strings.
 * Five getters return Promotion location constants, and the rotation check reads the session's
 * promotionRotation value. The default configuration is an empty builder serialized to JSON. A
 * JSON string supplied by the caller is parsed, built and applied through
 * Promotion.setViewConfiguration, and the orientation setter only logs.
 */
package com.zalvovan.unity;

import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.v2.Promotion;
import com.zalvovan.uiview.v2.PromotionViewConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

public class NMGPromotionUnity {
    private static final String TAG = NMGPromotionUnity.class.getSimpleName();

    public static final String VERSION = "2.0.1.4000.1";

    public static int nmg_promotion_get_base() {
        return Promotion.PROMOTION_BASE;
    }

    public static int nmg_promotion_get_upper() {
        return Promotion.PROMOTION_UPPER;
    }

    public static int nmg_promotion_get_main() {
        return Promotion.MAIN;
    }

    public static int nmg_promotion_get_event() {
        return Promotion.EVENT;
    }

    public static int nmg_promotion_get_etc() {
        return Promotion.ETC;
    }

    public static boolean nmg_promotion_getGmc2Rotation() {
        String rotation = SessionImpl.getInstance().getUrl("promotionRotation");
        // Returns false when the session holds no promotionRotation value or only an empty string.
        if (TextUtils.isEmpty(rotation)) {
            return false;
        }
        return rotation.equalsIgnoreCase("true") || rotation.equalsIgnoreCase("false");
    }

    public static String nmg_promotion_getDefaultValue() {
        // No builder setters are called, so the returned string holds the builder's default
        // values.
        String json = new PromotionViewConfiguration.Builder().build().toJSONObject().toString();
        Log.i(TAG, "nmg_promotion_getDefaultValue " + " (configuration: " + json + ")");
        return json;
    }

    public static void nmg_promotion_setViewConfiguration(String configurationJSON) {
        Log.i(TAG, "nmg_promotion_setViewConfiguration " + " (configuration: " + configurationJSON + ")");
        JSONObject configurationJSONObj = null;
        try {
            // If parsing fails, the exception is printed and configurationJSONObj stays null, and
            // that null still reaches setJSONObject and build, so a configuration is always
            // applied.
            configurationJSONObj = new JSONObject(configurationJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PromotionViewConfiguration configuration = new PromotionViewConfiguration.Builder()
                .setJSONObject(configurationJSONObj).build();
        Promotion.setViewConfiguration(configuration);
    }

    // Deprecated
    public static void nmg_promotion_setUseOrientation(boolean useOrientation) {
        // Only logs the call and a deprecation warning; the flag is not passed on or stored
        // anywhere.
        Log.i(TAG, "nmg_promotion_setUseOrientation" + " (useOrientation: " + useOrientation + ")");
        Log.w(TAG, "nmg_promotion_setUseOrientation deprecated");
    }
}
