/*
 * STAND-IN: Games.Stats of the local Play services: the account's sessions and the days since the
 * last one, as counted here; there is no churn model, so the churn probability is UNSET_VALUE.
 * Not signed in: status SIGN_IN_REQUIRED (4) and no stats.
 */
package com.google.android.gms.games.internal;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.LocalGoogleApiClient;
import com.google.android.gms.common.api.internal.LocalPendingResult;
import com.google.android.gms.common.api.internal.LocalPlayServices;
import com.google.android.gms.games.stats.PlayerStats;
import com.google.android.gms.games.stats.PlayerStatsEntity;
import com.google.android.gms.games.stats.Stats;

public final class LocalStats implements Stats {
    @Override
    public PendingResult<LoadPlayerStatsResult> loadPlayerStats(GoogleApiClient client, boolean forceReload) {
        boolean signedIn = client != null && client.isConnected()
                && LocalPlayServices.isSignedIn(((LocalGoogleApiClient) client).getPackageName());
        final Status status = signedIn ? Status.RESULT_SUCCESS : new Status(ConnectionResult.SIGN_IN_REQUIRED, "SIGN_IN_REQUIRED");
        final PlayerStats stats = signedIn
                ? new PlayerStatsEntity(LocalPlayServices.getDaysSinceLastPlayed(), LocalPlayServices.getSessions(), PlayerStats.UNSET_VALUE)
                : null;
        return new LocalPendingResult<LoadPlayerStatsResult>(new LoadPlayerStatsResult() {
            @Override
            public Status getStatus() {
                return status;
            }

            @Override
            public PlayerStats getPlayerStats() {
                return stats;
            }
        });
    }
}
