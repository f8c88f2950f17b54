/*
 * Sends a POST to the base URL plus "/google/mapping" with the player ID, game code, local token
 * and two scope keys, asking for a JSON reply. The outcome goes to the listener through
 * HttpAsyncTask.
 */
package com.zalvovan.googleplus;

import com.zalvovan.Log;
import com.zalvovan.network.HttpAsyncTask;

import java.util.HashMap;
import java.util.Map;

public class GooglePlusNetworkManager {
    private static final String TAG = GooglePlusNetworkManager.class.getName();

    private final static String GOOGLE_MAPPING = "/google/mapping";

    /**
     * Arguments go into the map unchecked, nulls included; HttpAsyncTask decides how they are
     * encoded and sent.
     */
    public static void googleMapping(String baseUrl, String playerid, String gameCode, String localToken, String plusScopeKey, String gameScopeKey, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "Request googleMapping");
        HttpAsyncTask googleMappingAsyncTask = new HttpAsyncTask(baseUrl + GOOGLE_MAPPING, "POST");
        googleMappingAsyncTask.addHeader("Accept", "application/json");

        Map<String, String> params = new HashMap<>();
        params.put("gameCode", gameCode);
        params.put("playerId", playerid);
        params.put("gameToken", localToken);
        params.put("plusScopeKey", plusScopeKey);
        params.put("gameScopeKey", gameScopeKey);
        googleMappingAsyncTask.execute(params, listener);
    }
}
