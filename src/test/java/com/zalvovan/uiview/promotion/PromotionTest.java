/*
 * Runs promotion pop-ups end to end after sign-in. It covers the preload that caches a page,
 * UIView.show for a location, paging through its entries, the page's link rules, "do not show
 * today", and a cross promotion's click report. One listener records the events of both shows.
 * Each assertion reads the dialog state left by the step before it, so the steps must stay in this
 * order.
 */
package com.zalvovan.uiview.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.destiny.R;
import com.zalvovan.testing.SdkTestSupport;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Promotion pop-ups, first version: UIView.show(1..1000) after sign-in. */
@RunWith(RobolectricTestRunner.class)
public class PromotionTest {

    /**
     * Records listener callbacks in arrival order into a list the caller owns; here both shows
     * share it.
     */
    static UIView.UIViewListener recorder(final List<String> events) {
        return new UIView.UIViewListener() {
            public void onOpened() { events.add("opened"); }
            public void onClosed() { events.add("closed"); }
            public void onFailed() { events.add("failed"); }
            public void onRewarded() { events.add("rewarded"); }
        };
    }

    @Test
    public void showsTheLocationsPopUpsByPriorityWithTheirLinkRules() {
        SdkTestSupport.signIn();
        Context context = ActivityManager.getInstance().getApplicationContext();
        // The sign-in preload caches the image page (campaign 102) and its images.
        assertTrue(SdkTestSupport.waitUntil(() -> new File(context.getFilesDir(), "destiny-1-102.html").exists()));

        List<String> events = new ArrayList<>();
        UIView.show(1, recorder(events));
        assertTrue(SdkTestSupport.waitUntil(() -> events.contains("opened")));
        PromotionDialog dialog = (PromotionDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Location 1 only, lowest priority first: the image page, then the web page.
        assertEquals(2, dialog.showUrls.size());
        assertEquals(102, dialog.currentUrl.optInt("seq"));

        // With two pages, the close button on the first one moves to the next page, 102 to 101,
        // instead of closing the pop-up.
        dialog.findViewById(R.id.nm_promotion_closebutton).performClick();
        assertEquals(101, dialog.currentUrl.optInt("seq"));
        // views[0] is the page's WebView, which has loaded the current entry's fileUrl.
        WebView page = (WebView) dialog.views[0];
        String fileUrl = dialog.currentUrl.optString("fileUrl");
        assertEquals(fileUrl, shadowOf(page).getLastLoadedUrl());

        // Link rules of the page.
        WebViewClient client = shadowOf(page).getWebViewClient();
        String playerId = SessionImpl.getInstance().getPlayerID();
        // A [userIdLink] prefix is stripped, and the player's id is appended to the target as the
        // userId query parameter.
        assertTrue(client.shouldOverrideUrlLoading(page, "http://[userIdLink]https://example.com/x?a=1"));
        assertEquals("https://example.com/x?a=1&userId=" + playerId, shadowOf(page).getLastLoadedUrl());
        // [selfLink] loads its target in the same page, with the missing colon after https
        // restored.
        assertTrue(client.shouldOverrideUrlLoading(page, "http://[selfLink]https//example.com/y"));
        assertEquals("https://example.com/y", shadowOf(page).getLastLoadedUrl());
        // receiveRewardOk loads the URL given as action and fires onRewarded.
        assertTrue(client.shouldOverrideUrlLoading(page, "http://receiveRewardOk?action=" + fileUrl));
        assertEquals(fileUrl, shadowOf(page).getLastLoadedUrl());
        assertTrue(SdkTestSupport.waitUntil(() -> events.contains("rewarded")));
        // Drains the activities started so far, so that the next read returns only the one the
        // blankLink starts.
        while (shadowOf(dialog.activity).getNextStartedActivity() != null) { }
        // [blankLink] opens its target by starting an activity instead of loading it in the page.
        assertTrue(client.shouldOverrideUrlLoading(page, "http://[blankLink]https://example.com/z"));
        Intent external = shadowOf(dialog.activity).getNextStartedActivity();
        assertEquals("https://example.com/z", external.getDataString());
        // A plain link is not overridden: false leaves the WebView to load it itself.
        assertFalse(client.shouldOverrideUrlLoading(page, "https://example.com/plain"));

        // "Do not show today" on the last page closes the pop-up and keeps the page away today.
        dialog.findViewById(R.id.nm_promotion_checkbox).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(SdkTestSupport.waitUntil(() -> events.contains("closed")));
        assertEquals(new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()),
                PromotionDataManager.loadTransactions(context, fileUrl));

        // Location 2 holds a cross promotion: a click there is reported to the attribution server.
        UIView.show(2, recorder(events));
        // Waits for a dialog other than the closed one, which is the location 2 pop-up.
        assertTrue(SdkTestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != dialog));
        PromotionDialog cross = (PromotionDialog) ShadowDialog.getLatestDialog();
        WebView crossPage = (WebView) cross.views[0];
        // A link loaded in the cross promotion is reported with a click request naming the target
        // game.
        shadowOf(crossPage).getWebViewClient().shouldOverrideUrlLoading(crossPage, "https://example.com/store");
        assertTrue(SdkTestSupport.waitUntil(() -> SdkTestSupport.server().getRequestLog().stream()
                .anyMatch(r -> r.contains("/attribution/ver1/app/click?") && r.contains("targetGameCode=zalvoquest"))));
    }
}
