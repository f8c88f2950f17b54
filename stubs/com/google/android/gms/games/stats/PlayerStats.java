/*
 * STAND-IN: Google Play Games' player stats.
 */
package com.google.android.gms.games.stats;

public interface PlayerStats {
    float UNSET_VALUE = -1.0f;

    int getDaysSinceLastPlayed();

    int getNumberOfSessions();

    float getChurnProbability();
}
