package com.zalvovan.core;

/**
 * Session events handed to every registered kit. Update types: 1 setWorld, 2 removeWorld,
 * 3 createChannelConnection, 4 loadChannelConnection, 5 setChannelId.
 */
public interface SessionCallback {
    void onCreatedSession();

    void onInitializedSession();

    void onSignedSession();

    void onUpdatedSession(int type);
}
