/*
 * Keeps one lazily created manager that holds at most one ITCPSession kit, set by addTCPSession.
 * Each public call fetches the kit through session(), which logs a warning when none is set. The
 * call then returns -1 or false without a kit, or the kit's own answer with one. The
 * ApplicationCallback and SessionCallback methods it must implement as an IRequest all do nothing.
 */
package com.zalvovan.core;

import android.content.Intent;

import com.zalvovan.Log;
import com.zalvovan.TCPSession;
import com.zalvovan.plugin.IRequest;
import com.zalvovan.plugin.ITCPSession;

import java.util.Map;

/**
 * The back end of the static TCPSession API: forwards each call to the one ITCPSession kit
 * registered through nmplugin.xml. Registered itself as a request by ClassLoader.
 */
public class TCPSessionManager implements IRequest {
    private static final String TAG = TCPSessionManager.class.getSimpleName();

    private static class TCPSessionManagerHolder {
        static final TCPSessionManager instance = new TCPSessionManager();
    }

    /**
     * Volatile, so a kit set on one thread is seen by calls on another. A second addTCPSession
     * replaces the first, and passing null clears it.
     */
    private volatile ITCPSession tcpSession;

    public static TCPSessionManager getInstance() {
        return TCPSessionManagerHolder.instance;
    }

    private TCPSessionManager() {}

    public void addTCPSession(ITCPSession tcpSession) {
        this.tcpSession = tcpSession;
    }

    /**
     * Returns null when no kit is set, so every caller must check the result before using it.
     */
    private ITCPSession session() {
        if (tcpSession == null) {
            Log.w(TAG, "no TCPSession kit registered in nmplugin.xml");
        }
        return tcpSession;
    }

    public int connectWithUserData(Map<String, Object> userData) {
        // The field is read once into a local, so the null check and the call use the same kit
        // even if addTCPSession runs in between.
        ITCPSession s = session();
        return s == null ? -1 : s.connectWithUserData(userData);
    }

    public boolean disconnect() {
        ITCPSession s = session();
        // The && short-circuits, so with no kit this returns false without calling anything.
        return s != null && s.disconnect();
    }

    public boolean isConnected() {
        ITCPSession s = session();
        return s != null && s.isConnected();
    }

    public boolean setTCPSessionListener(TCPSession.TCPSessionListener listener) {
        ITCPSession s = session();
        return s != null && s.setTCPSessionListener(listener);
    }

    public boolean removeTCPSessionListener(TCPSession.TCPSessionListener listener) {
        ITCPSession s = session();
        return s != null && s.removeTCPSessionListener(listener);
    }

    // The kit follows the activity and the session through its own registrations (ClassLoader).
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {}
    @Override public void onConfigurationChanged(android.content.res.Configuration newConfig) {}
    @Override public void onDestroy() {}
    @Override public void onPause() {}
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}
    @Override public void onResume() {}
    @Override public void onStop() {}
    @Override public void onCreatedSession() {}
    @Override public void onInitializedSession() {}
    @Override public void onSignedSession() {}
    @Override public void onUpdatedSession(int type) {}
}
