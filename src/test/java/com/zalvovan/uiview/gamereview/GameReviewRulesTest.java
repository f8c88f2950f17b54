/*
 * Walks the game-review prompt through its gates for one signed-in player. show needs a store app
 * for the market link, shows on every third call counted per player and version, and stops once
 * "never" sets status 2. Status 3 makes it fail whatever the count. That last case goes through
 * the Unity bridge and waits for the state in a Unity message.
 */
package com.zalvovan.uiview.gamereview;

import static com.zalvovan.uiview.gamereview.GameReviewTest.VERSION;
import static com.zalvovan.uiview.gamereview.GameReviewTest.installStore;
import static com.zalvovan.uiview.gamereview.GameReviewTest.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.destiny.R;
import com.zalvovan.testing.SdkTestSupport;
import com.zalvovan.unity.NMGReviewUnity;
import com.zalvovan.unity.NMGUIViewUnity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The review's gates: a store app, the stored status and the server's access count (3). */
@RunWith(RobolectricTestRunner.class)
public class GameReviewRulesTest {

    /**
     * Clicks a view of the newest dialog, which is the review prompt just shown.
     */
    private static void click(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    @Test
    public void showsOnEveryThirdCallUntilDoNotShowAgain() {
        SdkTestSupport.signIn();
        Context context = ActivityManager.getInstance().getApplicationContext();
        String playerId = SessionImpl.getInstance().getPlayerID();

        // No app can open the market link: no prompt, and nothing counted.
        assertEquals("[failed]", show().toString());
        assertEquals(0, GameReviewDataManager.loadReviewCount(context, playerId, VERSION));
        // From here on the market link resolves, so the count and the status are the only gates
        // left.
        installStore();

        // Trace of the count: at 0 the prompt shows and the count becomes 1, at 1 and 2 it fails,
        // and by the fourth call the count is 3 and it shows again.
        List<String> first = show();
        assertEquals("[opened]", first.toString());
        click(R.id.nm_gamereview_later);
        SdkTestSupport.idle();
        assertEquals("[opened, closed]", first.toString());
        assertEquals("[failed]", show().toString());
        assertEquals("[failed]", show().toString());
        assertEquals(3, GameReviewDataManager.loadReviewCount(context, playerId, VERSION));

        List<String> fourth = show();
        assertEquals("[opened]", fourth.toString());
        // "Never" stores status 2, and the next show fails.
        click(R.id.nm_gamereview_never);
        SdkTestSupport.idle();
        assertEquals("[opened, closed]", fourth.toString());
        assertEquals(2, GameReviewDataManager.loadReviewStatus(context, playerId, VERSION));
        assertEquals("[failed]", show().toString());

        // Status 3 (rewarded) fails the same way, whatever the count; here shown from Unity.
        GameReviewDataManager.saveReviewStatus(context, playerId, VERSION, 3);
        GameReviewDataManager.saveReviewCount(context, playerId, VERSION, 0);
        // The view configuration is set to its defaults before nmg_uiview_show. The failure
        // reaches Unity as a message carrying uiviewState 2.
        NMGReviewUnity.nmg_review_setViewConfiguration(NMGReviewUnity.nmg_review_getDefaultValue());
        NMGUIViewUnity.nmg_uiview_show(NMGReviewUnity.nmg_review_getLocation(), 11);
        assertTrue(SdkTestSupport.waitUntil(() -> SdkTestSupport.unityMessages().stream()
                .anyMatch(message -> message.contains("\"uiviewState\":2"))));
    }
}
