/*
 * Static bridge methods that turn plain ints and JSON strings into Push calls and report results
 * back as NMGMessage objects. Settings travel as ints (1 for ON, 2 for OFF, anything else for
 * NONE), and JSON input is parsed into lists or maps before the call. Every asynchronous method
 * follows one pattern: when handlerNum is 0, no listener is registered. Otherwise the listener
 * builds an NMGMessage that holds the same handlerNum and the Result, adds any data, and hands it
 * to NMGUnityPlayer.sendMessage. A parse failure is printed, and the call still goes ahead with
 * null or partial input.
 */
package com.zalvovan.unity;

import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Push;
import com.zalvovan.Result;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NMGPushUnity {
    private static final String TAG = NMGPushUnity.class.getSimpleName();

    /**
     * Maps 1 to ON and 2 to OFF; any other value, such as 0 or 7, falls through the switch and
     * stays NONE.
     */
    private static Push.AllowPushNotification getAllowPushNotification(int num) {
        Push.AllowPushNotification allowPushNotification = Push.AllowPushNotification.NONE;
        switch (num) {
            case 1:
                allowPushNotification = Push.AllowPushNotification.ON;
                break;
            case 2:
                allowPushNotification = Push.AllowPushNotification.OFF;
                break;
        }
        return allowPushNotification;
    }

    /**
     * Reverse of getAllowPushNotification: ON gives 1, OFF gives 2, and NONE or null gives 0. So 2
     * round-trips to OFF and back to 2, while 7 comes back as 0.
     */
    private static int getAllowPushNotificationNum(Push.AllowPushNotification allowPushNotification) {
        int num = 0;
        if (allowPushNotification == Push.AllowPushNotification.ON) {
            num = 1;
        } else if (allowPushNotification == Push.AllowPushNotification.OFF) {
            num = 2;
        }
        return num;
    }

    public static void nmg_push_getAllowPushNotification(final int handlerNum) {
        Log.i(TAG, "nmg_push_getAllowPushNotification");
        // A handlerNum of 0 means the caller wants no reply, so a null listener is passed and no
        // message is ever sent.
        if (handlerNum == 0) {
            Push.getAllowPushNotification(null);
        } else {
            Push.getAllowPushNotification(new Push.GetAllowPushNotificationListener() {
                @Override
                public void onGet(Result result, Push.AllowPushNotification notice, Push.AllowPushNotification game, Push.AllowPushNotification nightNotice) {
                    // The reply carries handlerNum, result, and the three settings as ints, for
                    // example notice=1, game=2, nightNotice=0.
                    NMGMessage msg = new NMGMessage(handlerNum, result);
                    msg.put("notice", getAllowPushNotificationNum(notice));
                    msg.put("game", getAllowPushNotificationNum(game));
                    msg.put("nightNotice", getAllowPushNotificationNum(nightNotice));
                    NMGUnityPlayer.sendMessage(msg);
                }
            });
        }
    }

    public static void nmg_push_getWorldsAllowPushNotification(final int handlerNum) {
        Log.i(TAG, "nmg_push_getWorldsAllowPushNotification");
        if (handlerNum == 0) {
            Push.getWorldsAllowPushNotification(null);
        } else {
            Push.getWorldsAllowPushNotification(new Push.GetWorldsAllowPushNotificationListener() {
                @Override
                public void onGet(Result result, List<Push.WorldAllowPushNotification> list) {
                    NMGMessage msg = new NMGMessage(handlerNum, result);
                    // If Push reports a null list, this stays null, put skips it, and the reply
                    // has no worldAllowPushNotificationList key. An empty list is sent as [].
                    List<Map> worldAllowPushNotificationList = null;
                    if (list != null) {
                        worldAllowPushNotificationList = new ArrayList<>();
                        for (Push.WorldAllowPushNotification worldAllowPushNotification : list) {
                            // Each world becomes a map with worldId and the three settings as
                            // ints, and NMGMessage.put converts the whole list into a JSON array
                            // of objects.
                            Map item = new HashMap<>();
                            item.put("worldId", worldAllowPushNotification.getWorldID());
                            item.put("notice", getAllowPushNotificationNum(worldAllowPushNotification.getNotice()));
                            item.put("game", getAllowPushNotificationNum(worldAllowPushNotification.getGame()));
                            item.put("nightNotice", getAllowPushNotificationNum(worldAllowPushNotification.getNightNotice()));
                            worldAllowPushNotificationList.add(item);
                        }
                    }
                    msg.put("worldAllowPushNotificationList", worldAllowPushNotificationList);
                    NMGUnityPlayer.sendMessage(msg);
                }
            });
        }
    }

    public static void nmg_push_sendPushNotification(String message, String playerListJsonString, final int handlerNum) {
        Log.i(TAG, "nmg_push_sendPushNotification" + " (message: " + message + ", playerIdJson: " + playerListJsonString + ")");
        List playerList = null;
        // An empty or null string leaves playerList null. Text that fails to parse is printed and
        // also leaves it null, and either way the send below still runs.
        if (!TextUtils.isEmpty(playerListJsonString)) {
            try {
                JSONArray playerListJsonArray = new JSONArray(playerListJsonString);
                playerList = Utils.toList(playerListJsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (handlerNum == 0) {
            Push.sendPushNotification(message, playerList, null);
        } else {
            Push.sendPushNotification(message, playerList, new Push.SendPushNotificationListener() {
                @Override
                public void onSend(Result result) {
                    NMGUnityPlayer.sendMessage(new NMGMessage(handlerNum, result));
                }
            });
        }
    }

    public static void nmg_push_sendPushNotificationWithNotificationId(String message, int notificationId, String playerListJsonString, final int handlerNum) {
        Log.i(TAG, "nmg_push_sendPushNotificationWithNotificationId" + " (message: " + message + ", notificationId: " + notificationId + ", playerIdJson: " + playerListJsonString + ")");
        List playerList = null;
        if (!TextUtils.isEmpty(playerListJsonString)) {
            try {
                JSONArray playerListJsonArray = new JSONArray(playerListJsonString);
                playerList = Utils.toList(playerListJsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (handlerNum == 0) {
            // Same flow as nmg_push_sendPushNotification, except that notificationId goes to the
            // Push overload that takes it.
            Push.sendPushNotification(message, notificationId, playerList, null);
        } else {
            Push.sendPushNotification(message, notificationId, playerList, new Push.SendPushNotificationListener() {
                @Override
                public void onSend(Result result) {
                    NMGUnityPlayer.sendMessage(new NMGMessage(handlerNum, result));
                }
            });
        }
    }

    public static void nmg_push_setAllowPushNotification(int noticeNum, int gameNum, int nightNum, final int handlerNum) {
        Log.i(TAG, "nmg_push_setAllowPushNotification" + " (noticeNum: " + noticeNum + ", gameNum: " + gameNum + ", nightNotice: " + nightNum + ")");
        if (handlerNum == 0) {
            // Each int is mapped on its own, so (1, 2, 0) sets notice to ON, game to OFF and night
            // notice to NONE.
            Push.setAllowPushNotification(getAllowPushNotification(noticeNum), getAllowPushNotification(gameNum), getAllowPushNotification(nightNum), null);
        } else {
            Push.setAllowPushNotification(getAllowPushNotification(noticeNum), getAllowPushNotification(gameNum), getAllowPushNotification(nightNum), new Push.SetAllowPushNotificationListener() {
                @Override
                public void onSet(Result result) {
                    NMGUnityPlayer.sendMessage(new NMGMessage(handlerNum, result));
                }
            });
        }
    }

    public static void nmg_push_setUseLocalPushNotification(boolean use, int notificationId, final int handlerNum) {
        Log.i(TAG, "nmg_push_cancleLocalNotification" + " (use: " + use + ", notificationId: " + notificationId + ")");
        if (handlerNum == 0) {
            Push.setUseLocalPushNotification(use, notificationId, null);
        } else {
            Push.setUseLocalPushNotification(use, notificationId, new Push.SetUsePushNotificationListener() {
                @Override
                public void onSet(Result result) {
                    NMGUnityPlayer.sendMessage(new NMGMessage(handlerNum, result));
                }
            });
        }
    }

    public static void nmg_push_getUseLocalPushNotificationList(final int handlerNum) {
        Log.i(TAG, "nmg_push_getUseLocalPushNotificationList");
        if (handlerNum == 0) {
            Push.getUseLocalPushNotificationList(null);
        } else {
            Push.getUseLocalPushNotificationList(new Push.GetUsePushNotificationListListener() {
                @Override
                public void onGet(Result result, List<Push.UsePush> list) {
                    NMGMessage msg = new NMGMessage(handlerNum, result);
                    // A null list from Push leaves this null, so the usePushList key is omitted
                    // rather than sent empty.
                    List<Map> usePushList = null;
                    if (list != null) {
                        usePushList = new ArrayList<>();
                        for (Push.UsePush usePush : list) {
                            Map item = new HashMap<>();
                            // Each entry becomes {notificationId, isUse}, for example
                            // {"notificationId":5,"isUse":true} after conversion.
                            item.put("notificationId", usePush.getNotificationID());
                            item.put("isUse", usePush.isUse());
                            usePushList.add(item);
                        }
                    }
                    msg.put("usePushList", usePushList);
                    NMGUnityPlayer.sendMessage(msg);
                }
            });
        }
    }

    public static boolean nmg_push_cancelLocalNotification(int localPushID) {
        Log.i(TAG, "nmg_push_cancleLocalNotification" + " (localPushId: " + localPushID + ")");
        // Synchronous: the boolean from Push is returned directly, and no NMGMessage is sent.
        return Push.cancelLocalNotification(localPushID);
    }

    public static int nmg_push_setLocalNotification(int timer, String message, int localPushID, String cancelGroup, String extra) {
        Log.i(TAG, "nmg_push_setLocalNotification" + "(sec: " + timer + ", message: " + message + ", notificationId: " + localPushID + ", soundFileName: " + cancelGroup + ", extrasJson: " + extra + ")");
        Map<String, Object> extraMap = null;
        // An empty string, or JSON that fails to parse, leaves extraMap null, and the notification
        // is still scheduled without extras.
        if (!TextUtils.isEmpty(extra)) {
            try {
                JSONObject extraJsonObject = new JSONObject(extra);
                extraMap = Utils.toMap(extraJsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Returns whatever int Push.setLocalNotification produces, without sending any message.
        return Push.setLocalNotification(timer, message, localPushID, cancelGroup, extraMap);
    }

    public static void nmg_push_setWorldsAllowPushNotification(String worldsJsonString, final int handlerNum) {
        Log.i(TAG, "nmg_push_setWorldsAllowPushNotification" + " (worldAllowsJson: " + worldsJsonString + ")");
        List<Push.WorldAllowPushNotification> list = null;
        if (!TextUtils.isEmpty(worldsJsonString)) {
            try {
                // Each array element must be an object with WorldID as a string, and Notice, Game
                // and NightNotice as ints mapped by getAllowPushNotification.
                JSONArray worldsJsonArray = new JSONArray(worldsJsonString);
                list = new ArrayList<>();
                for (int i = 0; i < worldsJsonArray.length(); ++i) {
                    JSONObject worldJsonObject = (JSONObject) worldsJsonArray.get(i);
                    String worldId = worldJsonObject.getString("WorldID");
                    Push.AllowPushNotification notice = getAllowPushNotification(worldJsonObject.getInt("Notice"));
                    Push.AllowPushNotification game = getAllowPushNotification(worldJsonObject.getInt("Game"));
                    Push.AllowPushNotification nightNotice = getAllowPushNotification(worldJsonObject.getInt("NightNotice"));
                    list.add(new Push.WorldAllowPushNotification(worldId, notice, game, nightNotice));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (handlerNum == 0) {
            Push.setWorldsAllowPushNotification(list, null);
        } else {
            Push.setWorldsAllowPushNotification(list, new Push.SetWorldsAllowPushNotificationListener() {
                @Override
                public void onSet(Result result) {
                    NMGUnityPlayer.sendMessage(new NMGMessage(handlerNum, result));
                }
            });
        }
    }
}
