package com.zalvovan.destiny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.zalvovan.GooglePlus;
import com.zalvovan.Result;
import com.zalvovan.testing.SdkTestSupport;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The game as the destiny tests start it: the session, then Google Play Games signed in. */
final class DestinyTests {
    static final String CONTROLLER = "(singleton) NMSDKController.";

    private DestinyTests() {}


    /**
     * Launches the game with a signed-in session, calls InitGPGS, then signs in to Google Play
     * Games as the game's GooglePlus.authenticate does: the user passes the sign-in screen, whose
     * result comes back through the activity's onActivityResult to the session. Returns how many
     * answers authenticate gave.
     */
    static int signInToGoogle(DestinyMainActivity activity, String leaderboardId) {
        SdkTestSupport.installPlayServices();
        activity.InitGPGS(leaderboardId);
        AtomicReference<Result> answer = new AtomicReference<Result>();
        AtomicInteger answers = new AtomicInteger();
        GooglePlus.authenticate(result -> {
            answers.incrementAndGet();
            answer.set(result);
        });
        ShadowActivity host = shadowOf(activity);
        assertTrue(SdkTestSupport.waitUntil(() -> host.peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult started = host.getNextStartedActivityForResult();
        ShadowActivity screen = shadowOf(Robolectric.buildActivity(SignInHubActivity.class, started.intent).setup().get());
        host.receiveResult(started.intent, screen.getResultCode(), screen.getResultIntent());
        assertTrue(SdkTestSupport.waitUntil(() -> answer.get() != null));
        assertEquals(0, answer.get().getCode());
        SdkTestSupport.idle();
        return answers.get();
    }

    static long unityCount(String message) {
        return SdkTestSupport.unityMessages().stream().filter(m -> m.equals(CONTROLLER + message)).count();
    }
}
