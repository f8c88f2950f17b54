/*
 * STAND-IN: Games.Achievements of the local Play services. It keeps the achievements the
 * signed-in player unlocks. A client not connected throws IllegalStateException; with the account
 * signed out an unlock is dropped.
 */
package com.google.android.gms.games.internal;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.achievement.Achievements;

import java.util.HashSet;
import java.util.Set;

public final class LocalAchievements implements Achievements {
    private final Set<String> unlocked = new HashSet<String>();

    @Override
    public Intent getAchievementsIntent(GoogleApiClient client) {
        return LocalGames.screen(client, "com.google.android.gms.games.VIEW_ACHIEVEMENTS");
    }

    @Override
    public void unlock(GoogleApiClient client, String id) {
        String player = LocalGames.player(client);
        if (player == null) {
            Log.w("LocalAchievements", "unlock dropped: the account is not signed in");
            return;
        }
        synchronized (unlocked) {
            unlocked.add(player + "/" + id);
        }
    }

    /** Whether the signed-in player has unlocked an achievement (what the achievements screen shows). */
    public boolean isUnlocked(GoogleApiClient client, String id) {
        String player = LocalGames.player(client);
        synchronized (unlocked) {
            return player != null && unlocked.contains(player + "/" + id);
        }
    }
}
