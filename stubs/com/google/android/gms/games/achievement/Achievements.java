/*
 * STAND-IN: Google Play Games' achievement API (Games.Achievements), answered by
 * games.internal.LocalAchievements from the local signed-in account.
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Achievements {
    Intent getAchievementsIntent(GoogleApiClient client);

    void unlock(GoogleApiClient client, String id);
}
