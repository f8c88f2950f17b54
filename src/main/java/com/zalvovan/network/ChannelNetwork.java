/*
 * Builds and sends three channel-related HTTP requests against a caller-supplied base URL. Each
 * method appends a fixed path, creates an HttpAsyncTask, asks for a JSON reply and passes a string
 * parameter map plus the caller's listener to execute. The methods share no state: each call
 * creates its own task, and the reply or failure reaches only the listener passed in.
 */
package com.zalvovan.network;

import com.zalvovan.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelNetwork {

    private static final String TAG = ChannelNetwork.class.getName();

    private static final String CHANNEL_GET         = "/channel/get";
    private static final String CHANNEL_SET         = "/channel/set";
    private static final String PROFILES            = "/profiles";

    /**
     * POSTs the player's profile query. channelCode is sent only when it is non-null, and the
     * country argument is sent under the gameCode key.
     */
    public static void profiles(String URL, String playerId, String channelCode, String country, List<String> channelKeys, String gameToken, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "Request profiles");

        HttpAsyncTask http = new HttpAsyncTask(URL + PROFILES, HttpAsyncTask.POST);
        http.addHeader("Accept", "application/json");

        HashMap<String, String> params = new HashMap<>();
        params.put("gameCode", country);
        params.put("playerId", playerId);
        if (channelCode != null) {
            params.put("channelCode", channelCode);
        }
        // Joins the keys with commas and no spaces, so ["a","b","c"] becomes "a,b,c". An empty
        // list gives an empty value that is still sent.
        StringBuffer channelKeystr = new StringBuffer();
        for(String channelKey: channelKeys) {
            if (channelKeystr.length() > 0) channelKeystr.append(",");
            channelKeystr.append(channelKey);
        }
        params.put("channelKeys", channelKeystr.toString());
        params.put("gameToken", gameToken);

        http.execute(params, listener);
    }

    public static void requestPlayerInfoByChannelID(String URL, String gameToken, String gameCode, String playerId, String channelCode, String channelUserKey, String deviceKey, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "Request PlayerInfoByChannelID");

        // Sent as GET, so execute encodes these parameters into the URL's query string rather than
        // a body.
        HttpAsyncTask http = new HttpAsyncTask(URL + CHANNEL_GET, HttpAsyncTask.GET);
        http.addHeader("Accept", "application/json");

        HashMap<String, String> params = new HashMap<>();
        params.put("gameToken", gameToken);
        params.put("gameCode", gameCode);
        params.put("playerId", playerId);
        params.put("channelCode", channelCode);
        params.put("channelUserKey", channelUserKey);
        params.put("deviceKey", deviceKey);

        http.execute(params, listener);
    }

    public static void setChannel(Map<String, String> extraHeaders, String URL, String channelCode, String gameToken, String gameCode, String playerId, String deviceKey, String targetPlayerId, String nmDeviceKey, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "Request setChannel");

        HttpAsyncTask http = new HttpAsyncTask(URL + CHANNEL_SET, HttpAsyncTask.POST);
        http.addHeader("Accept", "application/json");

        HashMap<String, String> params = new HashMap<>();
        params.put("channelCode", channelCode);
        params.put("gameToken", gameToken);
        params.put("gameCode", gameCode);
        params.put("playerId", playerId);
        params.put("deviceKey", deviceKey);
        params.put("targetPlayerId", targetPlayerId);
        params.put("nmDeviceKey", nmDeviceKey);
        // Each entry of extraHeaders is merged into the form parameters, not the HTTP headers, and
        // overwrites any fixed parameter with the same key.
        if (extraHeaders != null) {
            for(String key : extraHeaders.keySet()) {
                params.put(key, extraHeaders.get(key));
            }
        }
        http.execute(params, listener);
    }
}
