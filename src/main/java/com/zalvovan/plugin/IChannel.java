package com.zalvovan.plugin;

import com.zalvovan.Session;
import com.zalvovan.core.ApplicationCallback;

/**
 * A sign-in channel (Facebook, GooglePlus, EveryZalvovan) as ChannelManager drives it.
 */
public interface IChannel extends ApplicationCallback {
    String getName();

    String getCode();

    /** The field of the server's player JSON that holds this channel's ID. */
    String getIdKey();

    void initialize();

    boolean checkConfiguration();

    boolean provideOption();

    boolean provideCancelOption();

    void print();

    void autoSignIn(Session.ChannelSignInListener listener);

    void signIn(Session.ConnectToChannelListener listener);

    void setChannel(String playerID, String targetPlayerID, String gameToken, Session.ConnectToChannelListener listener);

    /** The listener may be null. */
    void signOut(Session.DisconnectFromChannelListener listener);
}
