/*
 * Sends the terms-of-service HTTP requests through HttpAsyncTask and hands each response to a
 * caller's listener. There are GETs for buy-limit level, COPPA status and LBS agreement, and a
 * JSON POST for the LBS agreement. registerLBSAgreement wraps the POST with its own listener,
 * which records a server-side agreement through TosDataManager on success. For two specific result
 * codes it retries after a minute on a new thread, as long as the session keeps the same game
 * token.
 */
package com.zalvovan.uiview.tos;

import android.app.Activity;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TosNetwork {
  private static final String TAG = TosNetwork.class.getName();

  /**
   * The templates take the host as their only argument, so host H gives H/v1/coppa/status.
   */
  static final String COPPA_STATUS = "%s/v1/coppa/status";
  static final String BUY_LIMIT_USER = "%s/v1/buylimit/user";

  public static void requestBuyLimitLevel(final String host, final String bundleID, final String gameCode, HttpAsyncTask.HttpAsyncTaskListener listener) {
    Log.d(TAG, "requestBuyLimitLevel");

    String url = String.format(Locale.US, BUY_LIMIT_USER, host);

    HttpAsyncTask task = new HttpAsyncTask(url, "GET");
    task.addHeader("Accept", "application/json");

    Map<String, String> params = new HashMap<>();
    // The value passed as bundleID is sent under the name playerId.
    params.put("playerId", bundleID);
    params.put("gameCode", gameCode);
    task.execute(params, listener);
  }

  public static void requestCoppaStatus(final String host, final String bundleID, final String gameCode, HttpAsyncTask.HttpAsyncTaskListener listener) {
    Log.d(TAG, "requestCoppaStatus");

    String url = String.format(Locale.US, COPPA_STATUS, host);

    HttpAsyncTask task = new HttpAsyncTask(url, "GET");
    task.addHeader("Accept", "application/json");

    Map<String, String> params = new HashMap<>();
    params.put("playerId", bundleID);
    params.put("gameCode", gameCode);
    task.execute(params, listener);
  }

  public static final String LBS_AGREEMENT = "/lbs/agreement";

  public static void postLBSAgreement(final String host, final String playerId, final String gameCode, final String gameToken, HttpAsyncTask.HttpAsyncTaskListener listener){
    Log.d(TAG, "post LBS Agreement");
    // Joined by plain concatenation, so host H gives H/lbs/agreement.
    String url = host + LBS_AGREEMENT;
    JSONObject body = new JSONObject();

    try {
      body.put("playerId", playerId);
      body.put("gameToken", gameToken);
      body.put("gameCode", gameCode);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    // request
    HttpAsyncTask task = new HttpAsyncTask(url, "POST");
    task.addHeader("Accept", "application/json");
    task.addHeader("Content-Type", "application/json");
    task.execute(body, listener);
  }

  public static void registerLBSAgreement(final String host, final String playerId, final String gameCode, final String gameToken) {

    TosNetwork.postLBSAgreement(host, playerId, gameCode, gameToken, new HttpAsyncTask.HttpAsyncTaskListener() {
      // Captured when the listener is created, at the time of the call, and used later to write
      // the stored flag.
      final Activity activity = ActivityManager.getInstance().getActivity();

      @Override
      public void onReceive(Result result, String body) {
        Log.v(TAG, "registerLBSAgreement response : " + body);

        // Failed results other than the two retried codes are dropped with no further action.
        if (result.isSuccess()) {
          try {
            JSONObject response = new JSONObject(body);
            // A missing errorCode reads as -1 and is logged as a server error; only 0 records the
            // agreement.
            int errorCode = response.optInt("errorCode", -1);

            if (errorCode != 0) {
              String log = String.format(Locale.US, "ZalvovanS.Tag Server error(%d) : %s",
                      errorCode, response.optString("errorMessage"));
              Log.w(TAG, log);
            } else {
              // Stores the flag for the session's current player id, not for the playerId
              // argument.
              TosDataManager.setServerLBSAgreement(activity, SessionImpl.getInstance().getPlayerID());
            }

          } catch (JSONException e) {
            e.printStackTrace();
          }
        } else if (65540 == result.getCode() || 65539 == result.getCode()) {
          // retry after a minute while the session keeps the same game token
          new Thread(new Runnable() {
            @Override
            public void run() {
              try {
                // If the sleep is interrupted, the exception is printed and the token check runs
                // at once.
                Thread.sleep(1000 * 60); // 60 second
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
              Log.d(TAG, "retry registerLBSAgreement");

              // A changed token ends the retry chain. Otherwise each retry can schedule another
              // one-minute retry for the same two codes, with no limit on attempts.
              if(TextUtils.equals(SessionImpl.getInstance().getGameToken(), gameToken)) {
                registerLBSAgreement(host, playerId, gameCode, gameToken);
              } else {
                Log.d(TAG, "retry registerLBSAgreement stopped");
              }
            }
          }).start();
        }
      }
    });
  }

  public static void requestLBSAgreement(final String host, final String playerId, final String gameCode, final String gameToken, HttpAsyncTask.HttpAsyncTaskListener listener) {
    Log.d(TAG, "request LBS Agreement");

    String url = host + LBS_AGREEMENT;

    // Uses the same endpoint as the POST but with GET, and sends gameToken among the parameters.
    HttpAsyncTask task = new HttpAsyncTask(url, "GET");
    task.addHeader("Accept", "application/json");
    task.addHeader("Content-Type", "application/json");


    // request
    Map<String, String> params = new HashMap<>();
    params.put("playerId", playerId);
    params.put("gameToken", gameToken);
    params.put("gameCode", gameCode);
    task.execute(params, listener);
  }

}
