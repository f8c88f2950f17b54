/*
 * Signs in to Play Games, then checks that SubmitScore and AddScore reach the leaderboard and that
 * both leaderboard screens report a reconnect-required result to Unity. AddScore adds to the
 * stored score: 500 submitted, plus 30, is 530. Each screen's RESULT_RECONNECT_REQUIRED result,
 * fed back through the activity, adds one "DisconnectGoogle: " message.
 */
package com.zalvovan.destiny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.zalvovan.GooglePlus;
import com.zalvovan.testing.SdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** InitGPGS, SubmitScore, AddScore, the leaderboard screens and their reconnect result. */
@RunWith(RobolectricTestRunner.class)
public class DestinyLeaderboardTest {
    private static long stored(String leaderboardId) {
        // This reads the raw score stored for the current player, blocking on await.
        return Games.Leaderboards.loadCurrentPlayerLeaderboardScore(GooglePlus.getGoogleAPIClient(), leaderboardId, 2, 0)
                .await().getScore().getRawScore();
    }

    @Test
    public void scoresAreSubmittedAndTheScreensShown() {
        DestinyMainActivity activity = SdkTestSupport.launchWithSession();
        SdkTestSupport.signIn();
        DestinyTests.signInToGoogle(activity, "CgkI_weekly");

        activity.SubmitScore(500);
        activity.AddScore(30);
        // The submissions finish asynchronously, so the check is polled until the sum 500 + 30 =
        // 530 appears.
        assertTrue(SdkTestSupport.waitUntil(() -> stored("CgkI_weekly") == 530));

        ShadowActivity host = shadowOf(activity);
        activity.ShowLeaderboard();
        ShadowActivity.IntentForResult one = host.getNextStartedActivityForResult();
        // ShowLeaderboard opens the leaderboard id given to InitGPGS.
        assertEquals("CgkI_weekly", one.intent.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
        // The result goes back through onActivityResult, which tells Unity of the disconnect.
        host.receiveResult(one.intent, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
        assertEquals(1, DestinyTests.unityCount("DisconnectGoogle: "));

        activity.showAllLeaderBoard();
        ShadowActivity.IntentForResult all = host.getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", all.intent.getAction());
        host.receiveResult(all.intent, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
        // The count is cumulative: one message from each screen.
        assertEquals(2, DestinyTests.unityCount("DisconnectGoogle: "));
    }
}
