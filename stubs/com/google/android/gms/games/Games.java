/*
 * STAND-IN: Google Play Games' entry point (legacy GoogleApiClient API), answered by the local
 * Play services stand-in from its one signed-in account. Each part of the Games API is a field
 * holding that part's object; further parts (Leaderboards, Achievements, Videos) are added the
 * same way, each beside the others.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.LocalGoogleApiClient;
import com.google.android.gms.common.api.internal.LocalPendingResult;
import com.google.android.gms.common.api.internal.LocalPlayServices;
import com.google.android.gms.games.internal.LocalPlayers;
import com.google.android.gms.games.internal.LocalStats;
import com.google.android.gms.games.stats.Stats;

public final class Games {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>("Games.API", true);
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    public static final Players Players = new LocalPlayers();
    public static final Stats Stats = new LocalStats();
    public static final com.google.android.gms.games.leaderboard.Leaderboards Leaderboards = new com.google.android.gms.games.internal.LocalLeaderboards();
    public static final com.google.android.gms.games.achievement.Achievements Achievements = new com.google.android.gms.games.internal.LocalAchievements();
    public static final com.google.android.gms.games.video.Videos Videos = new com.google.android.gms.games.internal.LocalVideos();

    private Games() {}

    /** Signs the account out of Games for this app; SecurityException when it is not signed in. */
    public static PendingResult<Status> signOut(GoogleApiClient client) {
        LocalGoogleApiClient local = LocalGoogleApiClient.checkSignedIn(client);
        LocalPlayServices.signOut(local.getPackageName());
        return new LocalPendingResult<Status>(Status.RESULT_SUCCESS);
    }
}
