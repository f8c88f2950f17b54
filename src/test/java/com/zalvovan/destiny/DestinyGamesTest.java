package com.zalvovan.destiny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.internal.LocalAchievements;
import com.zalvovan.GooglePlus;
import com.zalvovan.Result;
import com.zalvovan.testing.SdkTestSupport;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 1-3 of issue 9 (leaderboards, achievements, video capture) and the client rule. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DestinyGamesTest {
    private static final String DISCONNECT = "(singleton) NMSDKController.DisconnectGoogle: ";
    private static DestinyMainActivity activity;

    private static long disconnects() {
        return SdkTestSupport.unityMessages().stream().filter(DISCONNECT::equals).count();
    }

    private static long storedScore(String leaderboard) {
        return Games.Leaderboards.loadCurrentPlayerLeaderboardScore(GooglePlus.getGoogleAPIClient(), leaderboard, 2, 0)
                .await().getScore().getRawScore();
    }

    @Test
    public void a_withoutAGoogleClientTheCallsReturn() {
        activity = SdkTestSupport.launchWithSession();
        activity.InitGPGS("CgkI_leaderboard");
        activity.AddScore(10);
        activity.ShowAchievement();
        SdkTestSupport.idle();
        assertEquals(0, disconnects());
        assertFalse(GPGSSupport.isAuthenticated());
    }

    @Test
    public void b_googleSignInResultGoesThroughTheActivityToTheSession() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        playServices.applicationInfo = new ApplicationInfo();
        playServices.applicationInfo.packageName = playServices.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
        assertTrue(SdkTestSupport.signIn().isSuccess());
        AtomicReference<Result> answer = new AtomicReference<Result>();
        GooglePlus.authenticate(answer::set);

        ShadowActivity host = shadowOf(activity);
        assertTrue("" + answer.get(), SdkTestSupport.waitUntil(() -> host.peekNextStartedActivityForResult() != null || answer.get() != null));
        ShadowActivity.IntentForResult started = host.getNextStartedActivityForResult();
        ShadowActivity screen = shadowOf(Robolectric.buildActivity(SignInHubActivity.class, started.intent).setup().get());
        host.receiveResult(started.intent, screen.getResultCode(), screen.getResultIntent());

        assertTrue(SdkTestSupport.waitUntil(() -> answer.get() != null));
        assertEquals(0, answer.get().getCode());
        assertTrue(GPGSSupport.isAuthenticated());
    }

    @Test
    public void c_addScoreSubmitsTheStoredScorePlusTheIncrement() {
        activity.SubmitScore(500);
        assertEquals(500, storedScore("CgkI_leaderboard"));
        activity.AddScore(30);
        assertTrue(SdkTestSupport.waitUntil(() -> storedScore("CgkI_leaderboard") == 530));

        activity.InitGPGS("CgkI_empty");
        activity.AddScore(30);
        SdkTestSupport.idle();
        assertEquals(null, Games.Leaderboards.loadCurrentPlayerLeaderboardScore(GooglePlus.getGoogleAPIClient(), "CgkI_empty", 2, 0)
                .await().getScore());
        activity.InitGPGS("CgkI_leaderboard");
    }

    @Test
    public void d_leaderboardScreensAndTheReconnectResult() {
        ShadowActivity host = shadowOf(activity);
        activity.ShowLeaderboard();
        ShadowActivity.IntentForResult shown = host.getNextStartedActivityForResult();
        assertEquals(0, shown.requestCode);
        assertEquals("CgkI_leaderboard", shown.intent.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
        host.receiveResult(shown.intent, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
        assertEquals(0, disconnects());

        activity.showAllLeaderBoard();
        ShadowActivity.IntentForResult all = host.getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", all.intent.getAction());
        host.receiveResult(all.intent, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
        assertEquals(1, disconnects());
    }

    @Test
    public void e_achievementsAreUnlockedAndShown() {
        activity.UnlockAchievement("CgkI_first_win");
        assertTrue(((LocalAchievements) Games.Achievements).isUnlocked(GooglePlus.getGoogleAPIClient(), "CgkI_first_win"));
        assertFalse(((LocalAchievements) Games.Achievements).isUnlocked(GooglePlus.getGoogleAPIClient(), "CgkI_other"));
        activity.ShowAchievement();
        ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1000, shown.requestCode);
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shown.intent.getAction());
    }

    @Test
    public void f_videoCaptureCallsAnswerAndTheOverlayTellsUnity() {
        assertTrue(GPGSSupport.getCaptureCapabilities().startsWith("Status{statusCode=0"));
        assertTrue(GPGSSupport.getCaptureState().contains("overlayVisible=false"));
        assertTrue(GPGSSupport.isCaptureSupported());
        assertTrue(GPGSSupport.isCaptureAvailableStreamMode());
        assertFalse(GPGSSupport.isCaptureOverlayVisible());
        assertTrue(GPGSSupport.registerCaptureOverlayStateChangedListener());
        assertTrue(GPGSSupport.showCaptureOverlay(activity));
        assertEquals(161058818, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertTrue(SdkTestSupport.waitUntil(() -> SdkTestSupport.unityMessages()
                .contains("(singleton) NMSDKController.OnCaptureStateChanged: ")));
        assertTrue(GPGSSupport.isCaptureOverlayVisible());
        assertFalse(GPGSSupport.isCapturing());
        assertTrue(GPGSSupport.unregisterCaptureStateChangedListener());
    }

    @Test
    public void g_aDisconnectedClientAsksUnityToDisconnect() {
        GoogleApiClient client = GooglePlus.getGoogleAPIClient();
        client.disconnect();
        long before = disconnects();
        activity.AddScore(5);
        activity.SubmitScore(900);
        activity.UnlockAchievement("CgkI_other");
        assertEquals(before + 3, disconnects());
        assertFalse(GPGSSupport.isAuthenticated());
        assertFalse(GPGSSupport.isCaptureSupported());
        client.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
        assertTrue(SdkTestSupport.waitUntil(client::isConnected));
        assertEquals(530, storedScore("CgkI_leaderboard"));
    }
}
