/*
 * Calls every Play Games method of DestinyMainActivity in three states. Before Play Games sign-in,
 * the calls return without telling Unity or starting a screen. After sign-in, AddScore with no
 * stored score submits the increment. After a disconnect, each call sends one "DisconnectGoogle: "
 * message to Unity instead of acting, and the GPGSSupport queries report failure.
 */
package com.zalvovan.destiny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.zalvovan.GooglePlus;
import com.zalvovan.testing.SdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AddScore's sum, and the rule every Play Games call keeps: null client returns, disconnected asks Unity. */
@RunWith(RobolectricTestRunner.class)
public class DestinyGoogleClientRulesTest {
    private static LeaderboardScore stored(String leaderboardId) {
        // await blocks until the load finishes; getScore is the current player's stored entry.
        return Games.Leaderboards.loadCurrentPlayerLeaderboardScore(GooglePlus.getGoogleAPIClient(), leaderboardId, 2, 0)
                .await().getScore();
    }

    private static void callEveryGamesMethod(DestinyMainActivity activity) {
        activity.AddScore(1);
        activity.SubmitScore(1);
        activity.ShowLeaderboard();
        activity.showAllLeaderBoard();
        activity.ShowAchievement();
        activity.UnlockAchievement("CgkI_first_win");
        SdkTestSupport.idle();
    }

    @Test
    public void addScoreSumsAndTheClientRuleHolds() {
        DestinyMainActivity activity = SdkTestSupport.launchWithSession();
        SdkTestSupport.signIn();
        // InitGPGS alone, without Google sign-in, leaves the client unset, so the calls below do
        // nothing.
        activity.InitGPGS("CgkI_weekly");
        callEveryGamesMethod(activity);
        assertEquals(0, DestinyTests.unityCount("DisconnectGoogle: "));
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());

        DestinyTests.signInToGoogle(activity, "CgkI_weekly");
        activity.AddScore(30);
        SdkTestSupport.idle();
        assertEquals("no stored score: the increment is submitted", 30, stored("CgkI_weekly").getRawScore());

        GoogleApiClient client = GooglePlus.getGoogleAPIClient();
        // After disconnect the client still exists but is not connected, so the calls take the
        // Unity-message path.
        client.disconnect();
        callEveryGamesMethod(activity);
        // The count is cumulative, and it was 0 before the disconnect, so all six messages come
        // from the second round.
        assertEquals(6, DestinyTests.unityCount("DisconnectGoogle: "));
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        // Authentication and capture queries also see the disconnected client; getCaptureState
        // answers with a failure message instead of a state.
        assertFalse(GPGSSupport.isAuthenticated());
        assertFalse(GPGSSupport.isCaptureSupported());
        assertTrue(GPGSSupport.getCaptureState().startsWith("Fail to getting CaptureState"));
    }
}
