package com.zalvovan.storage;

import android.content.Context;

/**
 * Per channel ("Facebook", "GooglePlus", "EveryZalvovan"): the connected channel user ID and its
 * token. A null context reads null and writes nothing; a null or empty value removes the key.
 */
public class ChannelDataManager {

    public static final String SETTING_FILENAME = "ZalvovanS.Channel";

    private static final String KEY_CHANNEL_ID = "ZalvovanS.ChannelID.";
    private static final String KEY_CHANNEL_TOKEN = "ZalvovanS.ChannelToken.";

    public static String getConnectedChannelID(Context context, String channel) {
        return DataManagers.get(context, SETTING_FILENAME, KEY_CHANNEL_ID + channel);
    }

    public static void setConnectedChannelID(Context context, String channel, String channelID) {
        DataManagers.set(context, SETTING_FILENAME, KEY_CHANNEL_ID + channel, channelID);
    }

    public static String getChannelToken(Context context, String channel) {
        return DataManagers.get(context, SETTING_FILENAME, KEY_CHANNEL_TOKEN + channel);
    }

    public static void setChannelToken(Context context, String channel, String token) {
        DataManagers.set(context, SETTING_FILENAME, KEY_CHANNEL_TOKEN + channel, token);
    }
}
