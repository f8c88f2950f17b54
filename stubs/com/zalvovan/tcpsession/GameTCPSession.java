/*
 * STAND-IN: the game's TCP session kit, which talks to the game's own real-time server (not
 * rebuilt here). Registered in res/xml/nmplugin.xml, it keeps the connection's state only: a
 * connect opens a session whose ID is made from the user data it was given, a disconnect or the
 * end of the game's activity closes it, and the listener hears of each.
 */
package com.zalvovan.tcpsession;

import android.content.Intent;

import com.zalvovan.TCPSession;
import com.zalvovan.core.ApplicationCallback;
import com.zalvovan.core.SessionCallback;
import com.zalvovan.plugin.ITCPSession;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

public class GameTCPSession implements ITCPSession, ApplicationCallback, SessionCallback {
    private static final GameTCPSession instance = new GameTCPSession();

    private TCPSession.TCPSessionListener listener;
    private String sessionId;

    public static GameTCPSession getInstance() {
        return instance;
    }

    /** 0 once connected; -1 while a session is already open. */
    @Override
    public synchronized int connectWithUserData(Map<String, Object> userData) {
        if (sessionId != null) {
            return -1;
        }
        sessionId = UUID.nameUUIDFromBytes(String.valueOf(userData).getBytes(StandardCharsets.UTF_8)).toString();
        if (listener != null) {
            listener.onConnected(sessionId);
        }
        return 0;
    }

    @Override
    public synchronized boolean disconnect() {
        if (sessionId == null) {
            return false;
        }
        sessionId = null;
        if (listener != null) {
            listener.onDisconnected();
        }
        return true;
    }

    @Override
    public synchronized boolean isConnected() {
        return sessionId != null;
    }

    @Override
    public synchronized boolean setTCPSessionListener(TCPSession.TCPSessionListener listener) {
        this.listener = listener;
        return true;
    }

    @Override
    public synchronized boolean removeTCPSessionListener(TCPSession.TCPSessionListener listener) {
        if (listener == null || listener != this.listener) {
            return false;
        }
        this.listener = null;
        return true;
    }

    /** The game's activity ending closes the connection. */
    @Override
    public void onDestroy() {
        disconnect();
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {}
    @Override public void onConfigurationChanged(android.content.res.Configuration newConfig) {}
    @Override public void onPause() {}
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}
    @Override public void onResume() {}
    @Override public void onStop() {}
    @Override public void onCreatedSession() {}
    @Override public void onInitializedSession() {}
    @Override public void onSignedSession() {}
    @Override public void onUpdatedSession(int type) {}
}
