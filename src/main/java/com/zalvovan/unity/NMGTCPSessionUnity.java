/*
 * Bridges the TCP session API to Unity. Connection calls pass straight to TCPSession, with the
 * user data JSON string turned into a map first. One listener at a time is kept in a static field:
 * the set call builds it, bound to handlerNum, and stores it so the remove call can hand the same
 * object back to TCPSession.
 */
package com.zalvovan.unity;

import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.TCPSession;
import com.zalvovan.util.Utils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NMGTCPSessionUnity {
    private static final String TAG = NMGTCPSessionUnity.class.getSimpleName();

    /**
     * The listener the set call built last; the remove call hands this same object back.
     */
    private static TCPSession.TCPSessionListener tcpSessionListener;

    /**
     * A null or empty string, or JSON that fails to parse, leaves the map null, so TCPSession gets
     * null rather than an empty map; TCPSession's int result is returned unchanged.
     */
    public static int nmg_tcpsession_connectWithUserData(String userData) {
        Log.i(TAG, "nmg_tcpsession_connectWithUserData");
        Map<String, Object> map = null;
        if (!TextUtils.isEmpty(userData)) {
            try {
                JSONObject obj = new JSONObject(userData);
                map = Utils.toMap(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return TCPSession.connectWithUserData(map);
    }

    public static boolean nmg_tcpsession_disconnect() {
        Log.i(TAG, "nmg_tcpsession_disconnect");
        return TCPSession.disconnect();
    }

    public static boolean nmg_tcpsession_isConnected() {
        Log.i(TAG, "nmg_tcpsession_isConnected");
        return TCPSession.isConnected();
    }

    /**
     * handlerNum is not used here; the listener stored by the last set call is removed, which is
     * null if set was never called, and the field keeps its value afterward.
     */
    public static boolean nmg_tcpsession_removeTCPSessionListener(final int handlerNum) {
        Log.i(TAG, "nmg_tcpsession_removeTCPSessionListener");
        return TCPSession.removeTCPSessionListener(tcpSessionListener);
    }

    /**
     * Each call replaces the stored listener, so a later remove refers only to the newest one.
     * Every event is sent tagged with handlerNum and a ResponseType naming the event, plus
     * sessionID or cause where the event has one.
     */
    public static boolean nmg_tcpsession_setTCPSessionListener(final int handlerNum) {
        Log.i(TAG, "nmg_tcpsession_setTCPSessionListener");
        tcpSessionListener = new TCPSession.TCPSessionListener() {
            @Override
            public void onConnected(String sessionId) {
                NMGMessage message = new NMGMessage(handlerNum);
                message.put("ResponseType", "onConnected");
                message.put("sessionID", sessionId);
                NMGUnityPlayer.sendMessage(message);
            }

            @Override
            public void onDisconnected() {
                NMGMessage message = new NMGMessage(handlerNum);
                message.put("ResponseType", "onDisconnected");
                NMGUnityPlayer.sendMessage(message);
            }

            @Override
            public void onReconnect(int cause) {
                NMGMessage message = new NMGMessage(handlerNum);
                message.put("ResponseType", "onReconnect");
                message.put("cause", cause);
                NMGUnityPlayer.sendMessage(message);
            }
        };
        return TCPSession.setTCPSessionListener(tcpSessionListener);
    }
}
