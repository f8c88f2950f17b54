/*
 * STAND-IN: the Unity engine's player (com.unity3d.player), which is not to be had here. It keeps
 * the current activity and keeps and prints every message sent to a Unity game object.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent to Unity, as "gameObject.method: message", oldest first. */
    public static final List<String> messages = new ArrayList<String>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        String line = gameObject + "." + methodName + ": " + message;
        synchronized (messages) {
            messages.add(line);
        }
        System.out.println("[Unity] " + line);
    }
}
