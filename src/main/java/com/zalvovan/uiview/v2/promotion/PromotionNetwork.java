/*
 * Issues the promotion HTTP GET requests: fetching popup information for a user and reporting an
 * app click for attribution. Each builds its query string by appending the values as given and
 * runs an HttpAsyncTask that delivers the response to the caller's listener.
 */
package com.zalvovan.uiview.v2.promotion;

import android.content.Context;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.util.Utils;

import java.util.HashMap;

public class PromotionNetwork {

    private static final String TAG = PromotionNetwork.class.getCanonicalName();

    private static String APP_CLICK = "/ver1/app/click";


    /**
     * Fields appClick sends: gameCode goes out as targetGameCode, and channelUserId fills both
     * channelUserId and userId.
     */
    public static class AttributionData {

        public String gameCode;
        public int adKey;
        public String deviceKey;
        public String platformAdId;
        public String channelUserId;
    }

    public static void requestPromotionViewInfo(Context context, String url, String userId, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "Request popupInfo");

        // With url "base", game code "g", version "1.0", market "m" and user "u" the request is
        // "base?gameCode=g&version=1.0&market=m&userId=u&platform=NMP".
        StringBuffer buffer = new StringBuffer();
        buffer.append(url);
        buffer.append("?");
        buffer.append("gameCode=" + Configuration.getGameCode());
        buffer.append("&");
        buffer.append("version=" + Utils.getAppVersion(context));
        buffer.append("&");
        buffer.append("market=" + Configuration.getMarket());
        buffer.append("&");
        buffer.append("userId=" + userId);
        buffer.append("&");
        buffer.append("platform=NMP");

        HttpAsyncTask task = new HttpAsyncTask(buffer.toString(), "GET");
        // An empty header map goes with the listener here, while appClick passes the listener
        // alone.
        task.execute(new HashMap<String, String>(), listener);
    }


    public static void appClick(String url, AttributionData data, HttpAsyncTask.HttpAsyncTaskListener listener) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(url);
        buffer.append(APP_CLICK);
        buffer.append("?");
        buffer.append("targetGameCode=" + data.gameCode);
        buffer.append("&");
        buffer.append("adKey=" + data.adKey);
        buffer.append("&");
        buffer.append("deviceKey=" + data.deviceKey);
        buffer.append("&");
        buffer.append("platformAdId=" + data.platformAdId);
        buffer.append("&");
        buffer.append("channelUserId=" + data.channelUserId);
        buffer.append("&");
        buffer.append("userId=" + data.channelUserId);

        HttpAsyncTask task = new HttpAsyncTask(buffer.toString(), "GET");
        task.execute(listener);

        Log.v(TAG, "appClick");
    }
}
