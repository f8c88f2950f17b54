/*
 * Drives promotion pop-ups through the Unity bridge functions and checks what the bridge reports
 * back. Each nmg_uiview_show call carries a handler number, and unityHeard scans the messages sent
 * to Unity for that handler with a given uiviewState. The test expects 0 when a pop-up opens, 1
 * when it closes and 2 when a show fails. With the EVENT pop-up up, it exercises the page's
 * clients: the title bar, a JavaScript alert, a link to another app, and a purchase answered
 * through a promotion deep link. Finally it uses the close button to step through the pages.
 */
package com.zalvovan.uiview.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalvovan.Session;
import com.zalvovan.destiny.R;
import com.zalvovan.testing.SdkTestSupport;
import com.zalvovan.uiview.v2.promotion.PromotionDialog;
import com.zalvovan.unity.NMGPromotionUnity;
import com.zalvovan.unity.NMGUIViewUnity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Promotion pop-ups, second version, through the Unity bridges and the promotion deep links. */
@RunWith(RobolectricTestRunner.class)
public class PromotionV2Test {

    /**
     * Looks for a message holding both the handler number and the state as JSON fields written
     * without spaces.
     */
    private static boolean unityHeard(int handler, int state) {
        return SdkTestSupport.unityMessages().stream()
                .anyMatch(m -> m.contains("\"handlerNum\":" + handler) && m.contains("\"uiviewState\":" + state));
    }

    /**
     * The frame holds one WebView per page, and the page on show is the VISIBLE one; null if none
     * is visible.
     */
    private static WebView visibleWebView(PromotionDialog dialog) {
        ViewGroup pages = dialog.findViewById(R.id.nm_promotion_v2_webview_framelayout);
        for (int i = 0; i < pages.getChildCount(); i++) {
            if (pages.getChildAt(i).getVisibility() == View.VISIBLE) {
                return (WebView) pages.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void showsTheEventPopUpsAndAnswersThePage() {
        SdkTestSupport.signIn();
        assertEquals(3001, NMGPromotionUnity.nmg_promotion_get_main());
        // Turns on the controller bar, which the test then expects to be visible in the opened
        // pop-up.
        NMGPromotionUnity.nmg_promotion_setViewConfiguration("{\"useControllerBar\":true}");

        // MAIN is skipped until the player has signed in more than skipCount (3) times.
        NMGUIViewUnity.nmg_uiview_show(NMGPromotionUnity.nmg_promotion_get_main(), 7);
        // Handler 7 hears state 2, the failure answer, and no dialog is opened for it.
        assertTrue(SdkTestSupport.waitUntil(() -> unityHeard(7, 2)));

        NMGUIViewUnity.nmg_uiview_show(NMGPromotionUnity.nmg_promotion_get_event(), 8);
        // State 0 for handler 8 means the EVENT pop-up opened.
        assertTrue(SdkTestSupport.waitUntil(() -> unityHeard(8, 0)));
        PromotionDialog dialog = (PromotionDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.nm_promotion_v2_controller).getVisibility());
        // EVENT's two pages, lowest priority first.
        WebView page = visibleWebView(dialog);
        // Only the file-name suffix is compared, since the base URL comes from the server.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/3002-303.html"));

        // The chrome client sets the title bar.
        shadowOf(page).getWebChromeClient().onReceivedTitle(page, "Gem sale");
        assertEquals("Gem sale", ((TextView) dialog.findViewById(R.id.nm_promotion_v2_title)).getText().toString());

        // Every further show while this one is up fails, and no second pop-up opens.
        NMGUIViewUnity.nmg_uiview_show(NMGPromotionUnity.nmg_promotion_get_event(), 9);
        assertTrue(SdkTestSupport.waitUntil(() -> unityHeard(9, 2)));
        NMGUIViewUnity.nmg_uiview_show(NMGPromotionUnity.nmg_promotion_get_event(), 10);
        assertTrue(SdkTestSupport.waitUntil(() -> unityHeard(10, 2)));
        // Reference comparison: the latest dialog is still the first pop-up.
        assertTrue(ShadowDialog.getLatestDialog() == dialog);

        // An alert left with back answers the page's script.
        JsResult alert = Shadow.newInstanceOf(JsResult.class);
        // True means the chrome client takes the alert on itself and will answer the result.
        assertTrue(shadowOf(page).getWebChromeClient().onJsAlert(page, shadowOf(page).getLastLoadedUrl(), "Saved", alert));
        // Leaving that alert with back must cancel the JsResult, which releases the page's script.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        SdkTestSupport.idle();
        assertTrue(shadowOf(alert).wasCancelled());

        // A page link to another app starts it in a task of its own.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "nmdestiny://nmwebview/show?url=https%3A%2F%2Fexample.com%2Fevent"));
        Intent external = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://example.com/event", external.getDataString());
        // FLAG_ACTIVITY_NEW_TASK is expected, so the other app runs outside the game's task.
        assertTrue((external.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A purchase from the page, answered by the IAP kit through the promotion deep link.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "nmdestiny://nmwebview/purchase?productCode=gem_pack&callback=onPurchase"));
        // The purchase result comes back as a view intent handed to the session, as the IAP kit's
        // deep link would arrive.
        Session.getInstance().onNewIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("nmdestiny://promotion/purchaseResult?resultCode=0&resultMessage=done&productCode=gem_pack")));
        // The result is passed to the callback named in the purchase link as a javascript: URL,
        // with code, product and message in that order.
        assertEquals("javascript:onPurchase('0', 'gem_pack', 'done')", shadowOf(page).getLastLoadedUrl());

        // The first close moves to the EVENT pop-up's other page instead of ending the pop-up.
        dialog.findViewById(R.id.nm_promotion_v2_view_close).performClick();
        assertTrue(shadowOf(visibleWebView(dialog)).getLastLoadedUrl().endsWith("/3002-302.html"));
        dialog.findViewById(R.id.nm_promotion_v2_view_close).performClick();
        // The second close ends the pop-up, so handler 8 hears state 1.
        assertTrue(SdkTestSupport.waitUntil(() -> unityHeard(8, 1)));
    }
}
