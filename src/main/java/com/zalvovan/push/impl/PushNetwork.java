/*
 * Builds requests to a push server and passes each one to HttpAsyncTask together with a caller
 * listener; results come back only through callbacks. Each request method forms the endpoint from
 * the given base url plus a fixed path, takes the game code from Configuration unless a caller
 * value is used, sets headers, logs the call and executes. Methods that build a JSON body inside a
 * try block report a JSONException to the listener and return without sending anything. GET
 * methods pass a String map to execute instead of a body. getBitmap caches images in the app files
 * directory under the last URL path segment: it decodes the file if it exists, and otherwise
 * downloads the image, saves it as PNG and then delivers it.
 */
package com.zalvovan.push.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Push;
import com.zalvovan.Result;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushNetwork {
    /**
     * Callback for getBitmap. Code 0 comes with a bitmap from the cache or a download, and -1 with
     * null after a failed download. A cached file that BitmapFactory cannot decode still reports
     * 0, but with a null bitmap.
     */
    public interface GetBitmapListener {
        void onGet(int code, Bitmap bitmap);
    }

    /**
     * Sends DELETE with a JSON body that nests serviceCode, channelCode 100 and deviceKey under
     * "pushInformation".
     */
    public static void deleteDevicesV3(final String url, final String deviceKey, final HttpAsyncTask.HttpAsyncTaskListener listener) {
        String clientUrl = String.format("%s/v3/devices", url);
        JSONObject body = new JSONObject();
        JSONObject pushInfo = new JSONObject();

        try {
            pushInfo.put("serviceCode", Configuration.getGameCode());
            pushInfo.put("channelCode", 100);
            pushInfo.put("deviceKey", deviceKey);

            body.put("pushInformation", pushInfo);

        } catch (JSONException e) {
            e.printStackTrace();

            // The listener is called at once on the caller's thread with a null second argument,
            // and no request is made.
            listener.onReceive(new Result(196613, e.getMessage()), null);
            return;
        }

        HttpAsyncTask task = new HttpAsyncTask(clientUrl, "DELETE");
        task.addHeader("Content-Type", "application/json");
        Log.d("ZalvovanS.Push", "deleteDevicesV3");
        task.execute(body, listener);
    }

    /**
     * Sends GET with the service code, registration id and user key in a map rather than a JSON
     * body.
     */
    public static void getAllowPush(final String url, final String registrationId, final String userKey, final HttpAsyncTask.HttpAsyncTaskListener listener) {
        String clientUrl = String.format("%s/v1/push/allow", url);
        Map<String, String> data = new HashMap<>();
        data.put("serviceCode", Configuration.getGameCode());
        data.put("registrationId", registrationId);
        data.put("userKey", userKey);

        HttpAsyncTask task = new HttpAsyncTask(clientUrl, "GET");
        task.addHeader("Accept", "application/json");
        Log.d("ZalvovanS.Push", "getAllowPush");
        task.execute(data, listener);
    }

    public static void getBitmap(final Context context, final String url, final GetBitmapListener getBitmapListener) {
        final String fileName;
        {
            final int index = url.lastIndexOf('/');
            fileName = url.substring(index + 1);
        }

        File existingFile = new File(context.getFilesDir(), fileName);
        if (existingFile.exists()) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            // This path string names the same file as existingFile, built from getFilesDir() and
            // fileName.
            Bitmap bitmap = BitmapFactory.decodeFile(context.getFilesDir() + "/" + fileName, options);

            getBitmapListener.onGet(0, bitmap);
        } else {
            requestBitmap(context, url, getBitmapListener);
        }
    }

    /**
     * channelCode is the string "100" here because the map holds only Strings, while the JSON
     * bodies elsewhere use the int 100.
     */
    public static void getDevicesV3(final String url, final String deviceKey, final HttpAsyncTask.HttpAsyncTaskListener listener) {
        String clientUrl = String.format("%s/v3/devices", url);
        Map<String, String> data = new HashMap<>();
        data.put("deviceKey", deviceKey);
        data.put("serviceCode", Configuration.getGameCode());
        data.put("channelCode", "100");

        HttpAsyncTask task = new HttpAsyncTask(clientUrl, "GET");
        task.addHeader("Accept", "application/json");
        Log.d("ZalvovanS.Push", "getDevicesV3");
        task.execute(data, listener);
    }

    /**
     * The game code goes into the URL path, and only registrationId and deviceOs "A" go in the
     * map.
     */
    public static void getWorldAllowPush(final String url, final String registrationId, final HttpAsyncTask.HttpAsyncTaskListener listener) {
        Map<String, String> data = new HashMap<>();
        data.put("registrationId", registrationId);
        data.put("deviceOs", "A");

        HttpAsyncTask task = new HttpAsyncTask(String.format("%s/device/v1/pushAllow/world/%s", url, Configuration.getGameCode()), "GET");
        task.addHeader("Accept", "application/json");
        Log.d("ZalvovanS.Push", "getWorldAllowPush");
        task.execute(data, listener);
    }

    /**
     * Each AllowPushNotification maps to one optional boolean field: NONE leaves the field out, ON
     * gives true, and any other value gives false. For example, allowGame = NONE means the body
     * has no "allowGamePush" key.
     */
    public static void postAllowPush(final String url, final String registrationId, final Push.AllowPushNotification allowNotice , final Push.AllowPushNotification allowGame, final Push.AllowPushNotification allowNightNotice, final String userKey, final String gameToken, final String gameVersion, final HttpAsyncTask.HttpAsyncTaskListener listener) {
        JSONObject body = new JSONObject();

        try {
            body.put("serviceCode", Configuration.getGameCode());
            body.put("registrationId", registrationId);
            body.put("userKey", userKey);

            if (Push.AllowPushNotification.NONE != allowNotice)
                body.put("allowNoticePush", allowNotice == Push.AllowPushNotification.ON);

            if (Push.AllowPushNotification.NONE != allowGame)
                body.put("allowGamePush", allowGame == Push.AllowPushNotification.ON);

            if (Push.AllowPushNotification.NONE != allowNightNotice)
                body.put("allowNightNoticePush", allowNightNotice == Push.AllowPushNotification.ON);

        } catch (JSONException e) {
            e.printStackTrace();

            // This Result carries an extra -110004 argument, unlike the error Results in
            // deleteDevicesV3 and postDevicesV3.
            listener.onReceive(new Result(196613, -110004, e.getMessage()), null);
            return;
        }

        HttpAsyncTask task = new HttpAsyncTask(String.format("%s/v1/push/allow", url), "POST");
        task.addHeader("Content-Type", "application/json");
        task.addHeader("gameToken", gameToken);
        task.addHeader("gameVersion", gameVersion);
        Log.d("ZalvovanS.Push", "postAllowPush");
        task.execute(body, listener);
    }

    /**
     * Posts to the v3.1 path with every field nested under "pushInformation". The NMWorld header
     * is added only when nmWorld is non-null.
     */
    public static void postDevicesV3(final String url, final String registrationId, final String deviceKey, final int allowPush, final String userKey, final String gameToken, final String gameVersion, final String operateType, final String nmWorld, final HttpAsyncTask.HttpAsyncTaskListener listener) {
        String clientUrl = String.format("%s/v3.1/devices", url);
        JSONObject body = new JSONObject();
        JSONObject pushInfo = new JSONObject();

        try {
            pushInfo.put("serviceCode", Configuration.getGameCode());
            pushInfo.put("channelCode", 100);
            pushInfo.put("deviceKey", deviceKey);
            pushInfo.put("pushServiceType", 0);
            pushInfo.put("pushAllowFlag", allowPush);
            pushInfo.put("pushRegistrationID", registrationId);
            pushInfo.put("userKey", userKey);
            pushInfo.put("operateType", operateType);

            body.put("pushInformation", pushInfo);

        } catch (JSONException e) {
            e.printStackTrace();

            listener.onReceive(new Result(196613, e.getMessage()), null);
            return;
        }

        HttpAsyncTask task = new HttpAsyncTask(clientUrl, "POST");
        task.addHeader("Content-Type", "application/json");
        task.addHeader("gameToken", gameToken);
        task.addHeader("gameVersion", gameVersion);
        if(null != nmWorld) {
            task.addHeader("NMWorld", nmWorld);
        }
        Log.d("ZalvovanS.Push", "postDevicesV3");
        task.execute(body, listener);
    }

    /**
     * serviceCode comes from the sender argument, not from Configuration. Only the keys present in
     * message are copied, so the body always has the three fixed fields plus any of payload,
     * targetUserList and reserveDate.
     */
    public static void postMessagesInGame(final String url, final String sender, final Map<String, String> message, final String gameToken, final HttpAsyncTask.HttpAsyncTaskListener listener) {
        JSONObject body = new JSONObject();

        try {
            body.put("senderType", 0);
            body.put("channelCode", 100);
            body.put("serviceCode", sender);

            if (message.containsKey("userKey"))
                body.put("userKey", message.get("userKey"));

            if (message.containsKey("message")) {
                // The "message" value must hold a JSON object. A parse failure reaches the catch
                // and is reported through the listener.
                JSONObject json = new JSONObject((String)message.get("message"));
                body.put("payload", json);
            }

            if (message.containsKey("to")) {
                // Spaces are removed and the text is split on commas. So "a, b,c" becomes
                // ["a","b","c"], "a,b," becomes ["a","b"] because split drops trailing empty
                // strings, and "" becomes [""].
                String to = ((String) message.get("to")).replace(" ", "");
                String[] list = to.split(",");
                JSONArray array = new JSONArray();
                for (String data : list) {
                    array.put(data);
                }
                body.put("targetUserList", array);
            }

            if (message.containsKey("reserveDate")) {
                body.put("reserveDate", message.get("reserveDate"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            listener.onReceive(new Result(196613, -109004, e.getMessage()), null);
            return;
        }

        HttpAsyncTask task = new HttpAsyncTask(String.format("%s/v2/messages/ingame", url), "POST");
        task.addHeader("Content-Type", "application/json");
        task.addHeader("gameToken", gameToken);
        Log.d("ZalvovanS.Push", "postMessagesInGame");
        task.execute(body, listener);
    }

    public static void postWorldsAllowPush(final String url, final String registrationId, final Map<String, Object> data, final HttpAsyncTask.HttpAsyncTaskListener listener) {
        // The map becomes the request body. registrationId and deviceOs=A are placed into the
        // query string by String.format.
        JSONObject body = (JSONObject) Utils.toJSON(data);

        HttpAsyncTask task = new HttpAsyncTask(String.format("%s/device/v1/pushAllow/world/%s?deviceOs=A&registrationId=%s", url, Configuration.getGameCode(), registrationId), "POST");
        task.addHeader("Accept", "application/json");
        Log.d("ZalvovanS.Push", "postWorldsAllowPush");
        task.execute(body, listener);
    }

    /**
     * Downloads the image and, on success, saves it under the same last-segment name that
     * getBitmap checks, so the next call for this url is served from disk.
     */
    private static void requestBitmap(final Context context, final String url, final GetBitmapListener getBitmapListener) {
        HttpAsyncTask task = new HttpAsyncTask(url, "GET");
        task.executeBitmap(new HttpAsyncTask.HttpAsyncTaskBitmapListener() {
            @Override
            public void onReceive(Result result, Bitmap bitmap) {
                if (result.isSuccess()) {
                    int index = url.lastIndexOf('/');
                    String fileName = url.substring(index + 1);

                    // The file is written before onGet runs. A failed write is only printed, so
                    // the caller still receives the downloaded bitmap.
                    saveBitmapToFile(context, fileName, bitmap);
                    getBitmapListener.onGet(0, bitmap);
                } else {
                    getBitmapListener.onGet(-1, null);
                }
            }
        });
    }

    /**
     * FileOutputStream replaces any existing file with this name. The quality value 100 has no
     * effect for PNG, which is lossless.
     */
    private static void saveBitmapToFile(Context context, final String fileName, final Bitmap bitmap) {
        try {
            File file = new File(context.getFilesDir(), fileName);
            OutputStream stream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
