/*
 * Drives the whole game-review flow from UIView.show: the server request, the ask dialog, the
 * store hand-off and the dialog that follows the activity result. The static show and installStore
 * helpers are shared with the other game-review tests in the package. A store round trip rewards
 * once and leaves status 3, after which show fails. An opinion page coming back with RESULT_OK
 * shows ErrorReviewDialog and leaves the status at 0. Both halves use one signed-in player, and
 * the stored status and count are reset between them.
 */
package com.zalvovan.uiview.gamereview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.destiny.R;
import com.zalvovan.testing.SdkTestSupport;
import com.zalvovan.uiview.GameReview;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** UIView.show(GameReview.GAME_REVIEW), the store round trip, reward or error. */
@RunWith(RobolectricTestRunner.class)
public class GameReviewTest {
    /** The stand-in review server's campaign version. */
    static final long VERSION = 3;

    /**
     * Records listener callbacks in arrival order and returns as soon as the first one lands, so
     * the first entry is "opened" or "failed". The same list keeps filling afterwards, which lets
     * callers wait on later events such as "closed" or "rewarded".
     */
    static List<String> show() {
        final List<String> events = new ArrayList<>();
        UIView.show(GameReview.GAME_REVIEW, new UIView.UIViewListener() {
            public void onOpened() { events.add("opened"); }
            public void onClosed() { events.add("closed"); }
            public void onFailed() { events.add("failed"); }
            public void onRewarded() { events.add("rewarded"); }
        });
        assertTrue(SdkTestSupport.waitUntil(() -> !events.isEmpty()));
        return events;
    }

    /** A store app that can open the game's market://details link. */
    static void installStore() {
        // Registers a Play Store activity for the game's market details intent in Robolectric's
        // package manager, so that intent resolves. Without it, show fails and nothing is counted.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        Context context = ActivityManager.getInstance().getApplicationContext();
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zalvovan.destiny")), store);
    }

    @Test
    public void theStoreRoundTripRewardsOnceAndAnErrorShowsTheErrorDialog() {
        SdkTestSupport.signIn();
        installStore();
        Context context = ActivityManager.getInstance().getApplicationContext();
        String playerId = SessionImpl.getInstance().getPlayerID();
        Activity activity = ActivityManager.getInstance().getActivity();

        List<String> events = show();
        assertEquals("[opened]", events.toString());
        // The prompt depends on a GET to the goodReview endpoint that carries the game's service
        // code.
        assertTrue(SdkTestSupport.server().getRequestLog().stream().anyMatch(request ->
                request.startsWith("GET /reviewinfo/v2/goodReview?") && request.contains("serviceCode=destiny")));
        AskReviewDialog ask = (AskReviewDialog) ShadowDialog.getLatestDialog();
        assertEquals("Enjoying destiny?", ((TextView) ask.findViewById(R.id.nm_gamereview_title)).getText().toString());

        // The market button starts the store for a result under GAME_REVIEW_REQUEST_CODE, the
        // request code whose result the review handles.
        ask.findViewById(R.id.nm_gamereview_market).performClick();
        ShadowActivity.IntentForResult store = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GameReview.GAME_REVIEW_REQUEST_CODE, store.requestCode);
        assertEquals("market://details?id=com.zalvovan.destiny", store.intent.getDataString());

        // Back from the store (result 0): the reward dialog and onRewarded; its button closes.
        shadowOf(activity).receiveResult(store.intent, Activity.RESULT_CANCELED, null);
        assertTrue(SdkTestSupport.waitUntil(() -> events.contains("rewarded")));
        RewardReviewDialog reward = (RewardReviewDialog) ShadowDialog.getLatestDialog();
        reward.findViewById(R.id.nm_gamereview_confirm).performClick();
        assertTrue(SdkTestSupport.waitUntil(() -> events.contains("closed")));
        // After the reward the status is 3, so the following show fails.
        assertEquals(3, GameReviewDataManager.loadReviewStatus(context, playerId, VERSION));
        assertEquals("[failed]", show().toString());

        // The opinion page coming back with an error: ErrorReviewDialog, no reward.
        GameReviewDataManager.saveReviewStatus(context, playerId, VERSION, 0);
        GameReviewDataManager.saveReviewCount(context, playerId, VERSION, 0);
        List<String> second = show();
        ((AskReviewDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.nm_gamereview_opinion).performClick();
        ShadowActivity.IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SessionImpl.getInstance().getUrl("reviewUrl") + "/reply/destiny/99", page.intent.getDataString());
        // RESULT_OK from the opinion page still ends in the error dialog. Its confirm button
        // closes the review without a reward, and the status stays 0.
        shadowOf(activity).receiveResult(page.intent, Activity.RESULT_OK, null);
        assertTrue(SdkTestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ErrorReviewDialog));
        ShadowDialog.getLatestDialog().findViewById(R.id.nm_gamereview_confirm).performClick();
        assertTrue(SdkTestSupport.waitUntil(() -> second.contains("closed")));
        assertFalse(second.contains("rewarded"));
        assertEquals(0, GameReviewDataManager.loadReviewStatus(context, playerId, VERSION));
    }
}
