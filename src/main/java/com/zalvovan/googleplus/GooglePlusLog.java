package com.zalvovan.googleplus;

import com.google.android.gms.games.stats.PlayerStats;
import com.zalvovan.Configuration;
import com.zalvovan.core.LogImpl;
import com.zalvovan.log.ZalvovanLog;

import java.util.HashMap;
import java.util.Map;

/**
 * The Google Play Games kit's platform logs. The version and my-profile logs are the ones
 * ZalvovanLog already sends under the same names, so they hand on to it.
 */
public class GooglePlusLog {
    /** COMMUNITY action of the player-stats log; 1, 3 and 6-9 are taken by the other community logs. */
    static final int ACTION_PLAYER_STATS = 10;

    private GooglePlusLog() {}

    public static void sendNewVersion(String kitName, String version, String gameCode) {
        ZalvovanLog.sendNewVersion(kitName, version, gameCode);
    }

    public static void getMyProfile(String channelCode) {
        ZalvovanLog.getMyProfile(channelCode);
    }

    /** The Play Games stats of the signed-in player, under the Google channel code "5". */
    public static void playerStats(PlayerStats playerStats) {
        Map<String, Object> map = new HashMap<>();
        map.put("GameCode", Configuration.getGameCode());
        map.put("ChannelCode", "5");
        map.put("DaysSinceLastPlayed", playerStats.getDaysSinceLastPlayed());
        map.put("NumberOfSessions", playerStats.getNumberOfSessions());
        map.put("ChurnProbability", playerStats.getChurnProbability());
        LogImpl.getInstance().sendPlatformLog(ZalvovanLog.COMMUNITY, ACTION_PLAYER_STATS, map);
    }
}
