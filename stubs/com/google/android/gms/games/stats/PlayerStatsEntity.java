/*
 * STAND-IN: Google Play Games' player-stats record.
 */
package com.google.android.gms.games.stats;

/**
 * Holds only three values; the public PlayerStats also reports session length, purchases, spend
 * percentiles and more, which this stub lacks.
 */
public final class PlayerStatsEntity implements PlayerStats {
    private final int daysSinceLastPlayed;
    private final int numberOfSessions;
    private final float churnProbability;

    public PlayerStatsEntity(int daysSinceLastPlayed, int numberOfSessions, float churnProbability) {
        this.daysSinceLastPlayed = daysSinceLastPlayed;
        this.numberOfSessions = numberOfSessions;
        this.churnProbability = churnProbability;
    }

    @Override
    public int getDaysSinceLastPlayed() {
        return daysSinceLastPlayed;
    }

    @Override
    public int getNumberOfSessions() {
        return numberOfSessions;
    }

    @Override
    public float getChurnProbability() {
        return churnProbability;
    }

    @Override
    public String toString() {
        return "PlayerStats{daysSinceLastPlayed=" + daysSinceLastPlayed + ", numberOfSessions=" + numberOfSessions
                + ", churnProbability=" + churnProbability + "}";
    }
}
