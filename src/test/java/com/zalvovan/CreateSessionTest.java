/*
 * Checks the Unity entry point for starting the SDK. Launching the activity sets
 * UnityPlayer.currentActivity, and createSession returns true. The session then becomes
 * INITIALIZED asynchronously. After that, its URL table points at the test server, and the
 * server's request log holds the getKey call.
 */
package com.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.SessionStatus;
import com.zalvovan.destiny.DestinyMainActivity;
import com.zalvovan.testing.SdkTestSupport;
import com.zalvovan.unity.NMGSessionUnity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start's job: Unity creates the session on the launcher activity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CreateSessionTest {
    @Test
    public void unityCreatesTheSessionFromTheStandInConstants() {
        DestinyMainActivity activity = SdkTestSupport.launch();
        assertEquals(activity, UnityPlayer.currentActivity);

        assertTrue(NMGSessionUnity.nmg_session_createSession("NMSDKController"));
        // The status is polled because it reaches INITIALIZED only after createSession has
        // returned.
        assertTrue(SdkTestSupport.waitUntil(() -> SessionImpl.getInstance().getStatus() == SessionStatus.INITIALIZED));

        String base = SdkTestSupport.server().baseUrl();
        // authUrl is built on the test server's base URL, which shows that the session's URLs came
        // from that server.
        assertEquals(base + "/auth", SessionImpl.getInstance().getUrl("authUrl"));
        // The key request must carry both the zone and the game code as query parameters.
        assertTrue(SdkTestSupport.server().getRequestLog().stream().anyMatch(line ->
                line.startsWith("GET /v2/commonCs/getKey?") && line.contains("zone=real") && line.contains("gameCode=destiny")));
    }
}
