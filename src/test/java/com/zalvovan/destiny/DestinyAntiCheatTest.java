/*
 * Runs DestinyMainActivity through its lifecycle and checks that the NmssSa singleton follows it.
 * The activity registers itself with NmssSa, pause and resume toggle its paused flag, and
 * LoginGame, DetectAppFalsification and GetCertValue pass through to the library.
 */
package com.zalvovan.destiny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalvovan.testing.SdkTestSupport;

import nmss.app.NmssSa;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The lifecycle driving NmssSa, LoginGame, DetectAppFalsification, GetCertValue. */
@RunWith(RobolectricTestRunner.class)
public class DestinyAntiCheatTest {
    @Test
    public void theActivityDrivesTheAntiCheatLibrary() {
        // This points the SDK at the usual test server before the activity starts.
        SdkTestSupport.server();
        // setup drives create, start and resume.
        ActivityController<DestinyMainActivity> controller = Robolectric.buildActivity(DestinyMainActivity.class).setup();
        DestinyMainActivity activity = controller.get();
        NmssSa nmss = NmssSa.getInstObj();
        assertSame(activity, nmss.getActivity());

        // The activity forwards onPause and onResume to NmssSa.
        controller.pause();
        assertTrue(nmss.isPaused());
        controller.resume();
        assertFalse(nmss.isPaused());

        // LoginGame hands over whatever PID the field holds at call time.
        activity.PID = "player-1234";
        activity.LoginGame();
        assertEquals("player-1234", nmss.getRunningPid());
        activity.DetectAppFalsification();
        assertTrue(nmss.isIntegrityChecked());
        // The library answers with "<package>:<kind>".
        assertEquals("com.zalvovan.destiny:sha1", activity.GetCertValue("sha1"));
        assertEquals(35, activity.getSdkVersion());
        assertTrue(activity.isImmersiveModeSurport());
    }
}
