/*
 * Both calls build a query map of the shared AttributionData fields through params, add their own
 * fields, and start a GET HttpAsyncTask. The task goes to the attribution URL plus a fixed path,
 * and the listener is handed to it.
 */
package com.zalvovan.network;

import android.content.Context;

import com.zalvovan.Configuration;
import com.zalvovan.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Attribution server calls: the app launch (sent once, on the first start) and the click on a
 * promoted game. GET &lt;attributionUrl&gt;/ver1/app/launch or /ver1/app/click.
 */
public class AttributionNetwork {
    private static final String TAG = AttributionNetwork.class.getSimpleName();

    private static final String APP_LAUNCH = "/ver1/app/launch";
    private static final String APP_CLICK = "/ver1/app/click";

    public static class AttributionData {
        public String gameCode;
        public int adKey;
        public String deviceKey;
        public String platformAdId;
        public String channelUserId;
    }

    public static void launch(Context context, String attributionUrl, AttributionData data, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "launch");
        Map<String, String> params = params(data);
        // A launch also carries the game code and the market from Configuration.
        params.put("gameCode", data.gameCode);
        params.put("market", Configuration.getMarket());
        new HttpAsyncTask(attributionUrl + APP_LAUNCH, HttpAsyncTask.GET).execute(params, listener);
    }

    public static void appClick(Context context, String attributionUrl, AttributionData data, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "appClick");
        Map<String, String> params = params(data);
        // For a click, the data's gameCode is sent as targetGameCode, and adKey as decimal text,
        // e.g. 42 becomes "42".
        params.put("targetGameCode", data.gameCode);
        params.put("adKey", String.valueOf(data.adKey));
        new HttpAsyncTask(attributionUrl + APP_CLICK, HttpAsyncTask.GET).execute(params, listener);
    }

    /**
     * Returns a fresh map on each call, so one request's additions never reach another. The
     * channel user ID goes out twice, as channelUserId and as userId, and an unset field goes in
     * as a null value.
     */
    private static Map<String, String> params(AttributionData data) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("deviceKey", data.deviceKey);
        params.put("platformAdId", data.platformAdId);
        params.put("channelUserId", data.channelUserId);
        params.put("userId", data.channelUserId);
        return params;
    }
}
