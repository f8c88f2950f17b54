package com.zalvovan.plugin;

import com.zalvovan.TCPSession;

import java.util.Map;

/**
 * The game's TCP session kit, registered through nmplugin.xml; it must also be an
 * ApplicationCallback and a SessionCallback.
 */
public interface ITCPSession {
    int connectWithUserData(Map<String, Object> userData);

    boolean disconnect();

    boolean isConnected();

    boolean setTCPSessionListener(TCPSession.TCPSessionListener listener);

    boolean removeTCPSessionListener(TCPSession.TCPSessionListener listener);
}
