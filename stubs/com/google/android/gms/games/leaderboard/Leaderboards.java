/*
 * STAND-IN: Google Play Games' leaderboard API (Games.Leaderboards), answered by
 * games.internal.LocalLeaderboards from the local signed-in account.
 */
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface Leaderboards {
    interface LoadPlayerScoreResult extends Result {
        /** The player's score on the leaderboard, or null when the player has none. */
        LeaderboardScore getScore();
    }

    Intent getAllLeaderboardsIntent(GoogleApiClient client);

    Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId);

    PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client, String leaderboardId,
                                                                           int span, int leaderboardCollection);

    void submitScore(GoogleApiClient client, String leaderboardId, long score);
}
