package com.zalvovan;

import android.content.Context;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.util.Utils;

/**
 * 기기의 정보(기기 고유 값, 타임 존 등)를 가져올 수 있습니다.
 */
public class Util {

    private static final String TAG = Util.class.getName();

    /**
     * device 고유 값을 가져온다.<br>
     * @return String type 의 기기 고유 값
     */
    public static String getNMDeviceKey() {

        Log.APICalled("String Util.getNMDeviceKey()", null);

        Context context = ActivityManager.getInstance().getApplicationContext();

        if (null == context) {
            Log.e(TAG, "context is null");
            Log.w(TAG, "Maybe Session.createSession(Activity activity) not called");

            Log.APIReturn("String Util.getNMDeviceKey()", null);

            return null;
        }

        // Same value that LoginActivity sends as nmDeviceKey.
        String nmDeviceKey = Utils.getAndroidID(context);

        String value = "NMDeviceKey : " + nmDeviceKey;
        Log.d(TAG, value);

        Log.APIReturn("String Util.getNMDeviceKey()", value);

        return nmDeviceKey;
    }

    /**
     * 기기에 설정된 타임 존 정보를 가져온다.<br>
     * @return String type 의 타임 존 정보
     */
    public static String getTimeZone() {

        Log.APICalled("String Util.getTimeZone()", null);

        String timezone = Utils.getTimeZoneOnLog();

        String value = "timeZone : " + timezone;
        Log.d(TAG, value);

        Log.APIReturn("String Util.getTimeZone()", value);

        return timezone;
    }

}
