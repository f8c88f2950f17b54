/*
 * STAND-IN: Google Play Games' score of a player on a leaderboard.
 */
package com.google.android.gms.games.leaderboard;

public interface LeaderboardScore {
    long getRawScore();
}
