/*
 * STAND-IN: Google Play Games' player-stats API (Games.Stats).
 */
package com.google.android.gms.games.stats;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface Stats {
    /**
     * Not Releasable here, unlike the public result.
     */
    interface LoadPlayerStatsResult extends Result {
        PlayerStats getPlayerStats();
    }

    PendingResult<LoadPlayerStatsResult> loadPlayerStats(GoogleApiClient client, boolean forceReload);
}
