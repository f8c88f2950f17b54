/*
 * Signs in to the session and to Play Games, unlocks one achievement through DestinyMainActivity
 * and reads it back from the LocalAchievements store behind Games.Achievements. It then checks
 * that ShowAchievement opens the achievements screen for a result with request code 1000.
 */
package com.zalvovan.destiny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.internal.LocalAchievements;
import com.zalvovan.GooglePlus;
import com.zalvovan.testing.SdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** UnlockAchievement and ShowAchievement on the signed-in account. */
@RunWith(RobolectricTestRunner.class)
public class DestinyAchievementTest {
    @Test
    public void anAchievementIsUnlockedAndTheScreenShown() {
        DestinyMainActivity activity = SdkTestSupport.launchWithSession();
        SdkTestSupport.signIn();
        // Play Games sign-in needs the session sign-in before it, because the helper asserts a
        // success code.
        DestinyTests.signInToGoogle(activity, "CgkI_weekly");

        activity.UnlockAchievement("CgkI_first_win");
        // The cast holds because the test setup backs Games.Achievements with LocalAchievements.
        LocalAchievements achievements = (LocalAchievements) Games.Achievements;
        assertTrue(achievements.isUnlocked(GooglePlus.getGoogleAPIClient(), "CgkI_first_win"));
        // Only the named id is unlocked.
        assertFalse(achievements.isUnlocked(GooglePlus.getGoogleAPIClient(), "CgkI_other"));

        activity.ShowAchievement();
        ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1000, shown.requestCode);
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shown.intent.getAction());
    }
}
