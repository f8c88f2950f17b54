package com.zalvovan;

import com.zalvovan.core.TCPSessionManager;

import java.util.Map;

/**
 * The game's TCP session, served by the ITCPSession kit the game registers in nmplugin.xml.
 * Without such a kit every call answers its failure value (-1 or false).
 */
public class TCPSession {

    public interface TCPSessionListener {
        void onConnected(String sessionId);

        void onDisconnected();

        void onReconnect(int cause);
    }

    public static int connectWithUserData(Map<String, Object> userData) {
        return TCPSessionManager.getInstance().connectWithUserData(userData);
    }

    public static boolean disconnect() {
        return TCPSessionManager.getInstance().disconnect();
    }

    public static boolean isConnected() {
        return TCPSessionManager.getInstance().isConnected();
    }

    public static boolean setTCPSessionListener(TCPSessionListener listener) {
        return TCPSessionManager.getInstance().setTCPSessionListener(listener);
    }

    public static boolean removeTCPSessionListener(TCPSessionListener listener) {
        return TCPSessionManager.getInstance().removeTCPSessionListener(listener);
    }
}
