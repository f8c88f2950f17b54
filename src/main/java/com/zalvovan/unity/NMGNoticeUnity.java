/*
 * Static bridge methods that expose notice settings as plain ints, booleans and JSON strings. The
 * location getters return Notice constants, and the rotation check reads the session's
 * noticeRotation value. The default configuration comes from an empty builder serialized to JSON.
 * A JSON string supplied by the caller is parsed, built and applied through
 * Notice.setViewConfiguration.
 */
package com.zalvovan.unity;

import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.Notice;
import com.zalvovan.uiview.NoticeViewConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

public class NMGNoticeUnity {
    private static final String TAG = NMGNoticeUnity.class.getSimpleName();

    public static final String VERSION = "1.4.1.4100.1";

    public static int nmg_notice_get_ingame() {
        return Notice.INGAME;
    }

    public static int nmg_notice_get_intro() {
        return Notice.INTRO;
    }

    public static boolean nmg_notice_getGmc2Rotation() {
        String rotation = SessionImpl.getInstance().getUrl("noticeRotation");
        // Returns false when the session holds no noticeRotation value or only an empty string.
        if (TextUtils.isEmpty(rotation)) {
            return false;
        }
        return rotation.equalsIgnoreCase("true") || rotation.equalsIgnoreCase("false");
    }

    public static String nmg_notice_getDefaultValue() {
        // No builder setters are called, so this returns the builder's default values, serialized.
        String json = new NoticeViewConfiguration.Builder().build().toJSONObject().toString();
        Log.i(TAG, "nmg_notice_getDefaultValue " + " (configuration: " + json + ")");
        return json;
    }

    public static void nmg_notice_setViewConfiguration(String configurationJSON) {
        Log.i(TAG, "nmg_notice_setViewConfiguration " + " (configuration: " + configurationJSON + ")");
        JSONObject configurationJSONObj = null;
        try {
            // If parsing fails, the exception is printed and configurationJSONObj stays null, and
            // that null is still passed to the builder below.
            configurationJSONObj = new JSONObject(configurationJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NoticeViewConfiguration configuration = new NoticeViewConfiguration.Builder()
                .setJSONObject(configurationJSONObj).build();
        Notice.setViewConfiguration(configuration);
    }
}
