/*
 * Holds the Unity game object name that replies are addressed to and delivers them as strings to
 * its Callback method through UnitySendMessage. setGameObject must run before replies can reach
 * Unity, and getCurrentActivity hands out Unity's current activity for UI thread work.
 */
package com.zalvovan.unity;

import android.app.Activity;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.unity3d.player.UnityPlayer;

public class NMGUnityPlayer {
    private static String TAG = NMGUnityPlayer.class.getCanonicalName();
    private static String gameObject;

    /**
     * Reports whether a class can be loaded by name; Class.forName also initializes the class it
     * finds.
     */
    public static boolean containsKit(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static Activity getCurrentActivity() {
        return UnityPlayer.currentActivity;
    }

    public static void sendMessage(NMGMessage message) {
        if (message == null) {
            Log.w(TAG, "message is null");
            return;
        }
        Log.d(TAG, message.toString());
        UnityPlayer.UnitySendMessage(gameObject, "Callback", message.toString());
    }

    /**
     * This overload silently drops the message when either the game object or the message is
     * empty, whereas the NMGMessage overload checks only for a null message.
     */
    public static void sendMessage(String message) {
        if (!TextUtils.isEmpty(gameObject) && !TextUtils.isEmpty(message)) {
            Log.d(TAG, message);
            UnityPlayer.UnitySendMessage(gameObject, "Callback", message);
        }
    }

    public static void setGameObject(String obj) {
        android.util.Log.i(TAG, "setGameObject: " + obj);
        NMGUnityPlayer.gameObject = obj;
    }
}
