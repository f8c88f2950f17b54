/*
 * STAND-IN: Games.Leaderboards of the local Play services. It keeps every score the signed-in
 * player submits (with its time) and answers the player's score for a span as the best one
 * submitted in it (higher is better): the day, the week (from Monday), or all time. A client not
 * connected throws IllegalStateException; with the account signed out a load answers
 * STATUS_CLIENT_RECONNECT_REQUIRED and a submission is dropped.
 */
package com.google.android.gms.games.internal;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.LocalPendingResult;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LocalLeaderboards implements Leaderboards {
    private static final String TAG = "LocalLeaderboards";
    private static final int TIME_SPAN_DAILY = 0;
    private static final int TIME_SPAN_WEEKLY = 1;

    /** "playerId/leaderboardId" → submissions, each {score, time}. */
    private final Map<String, List<long[]>> submissions = new HashMap<String, List<long[]>>();

    @Override
    public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
        return LocalGames.screen(client, "com.google.android.gms.games.VIEW_LEADERBOARDS");
    }

    @Override
    public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
        return LocalGames.screen(client, "com.google.android.gms.games.VIEW_LEADERBOARD_SCORES")
                .putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId);
    }

    @Override
    public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client, String leaderboardId,
                                                                                  int span, int leaderboardCollection) {
        String player = LocalGames.player(client);
        final Status status = player == null ? LocalGames.RECONNECT_REQUIRED : Status.RESULT_SUCCESS;
        final LeaderboardScore score = player == null ? null : best(player + "/" + leaderboardId, since(span));
        return new LocalPendingResult<LoadPlayerScoreResult>(new LoadPlayerScoreResult() {
            @Override
            public Status getStatus() {
                return status;
            }

            @Override
            public LeaderboardScore getScore() {
                return score;
            }
        });
    }

    @Override
    public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        String player = LocalGames.player(client);
        if (player == null) {
            Log.w(TAG, "submitScore dropped: the account is not signed in");
            return;
        }
        synchronized (submissions) {
            String key = player + "/" + leaderboardId;
            if (!submissions.containsKey(key)) {
                submissions.put(key, new ArrayList<long[]>());
            }
            submissions.get(key).add(new long[] {score, System.currentTimeMillis()});
        }
    }

    private LeaderboardScore best(String key, long since) {
        Long best = null;
        synchronized (submissions) {
            List<long[]> list = submissions.get(key);
            for (long[] entry : list == null ? new ArrayList<long[]>() : list) {
                // Only a larger score wins here, while a real leaderboard can be set so a smaller
                // score is better, an order this stub does not model.
                if (entry[1] >= since && (best == null || entry[0] > best)) {
                    best = entry[0];
                }
            }
        }
        if (best == null) {
            return null;
        }
        final long raw = best;
        // The answered score carries only the raw value, with none of the rank or formatted
        // display score a real leaderboard score gives.
        return new LeaderboardScore() {
            @Override
            public long getRawScore() {
                return raw;
            }

            @Override
            public String toString() {
                return "LeaderboardScore{rawScore=" + raw + "}";
            }
        };
    }

    /** The start of a time span: today, this week (Monday), or 0 for all time. */
    private static long since(int span) {
        if (span != TIME_SPAN_DAILY && span != TIME_SPAN_WEEKLY) {
            return 0;
        }
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        if (span == TIME_SPAN_WEEKLY) {
            while (start.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
                start.add(Calendar.DAY_OF_MONTH, -1);
            }
        }
        return start.getTimeInMillis();
    }
}
