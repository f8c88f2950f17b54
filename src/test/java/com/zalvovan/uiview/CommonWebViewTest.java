/*
 * Drives the common web view from Unity's bridge against the local test server after a full
 * sign-in, and checks what Unity hears under handlers 7, 8 and 9. Links are handed straight to the
 * dialog's WebViewClient, so a true answer means the SDK handled the link itself, and the shadow's
 * last loaded URL shows any JavaScript callback it ran. Started activities are read from the
 * application shadow in start order, and the latest dialog is taken as the view on screen. The
 * steps run in order within one test, because each later show depends on the "not today" choice
 * made before it.
 */
package com.zalvovan.uiview;

import static com.zalvovan.uiview.WebViewSupport.dialog;
import static com.zalvovan.uiview.WebViewSupport.follow;
import static com.zalvovan.uiview.WebViewSupport.page;
import static com.zalvovan.uiview.WebViewSupport.unityHeard;
import static com.zalvovan.uiview.WebViewSupport.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.destiny.R;
import com.zalvovan.testing.SdkTestSupport;
import com.zalvovan.uiview.common.CommonWebViewDataManager;
import com.zalvovan.uiview.common.CommonWebViewDialog;
import com.zalvovan.uiview.notice.NoticeDialog;
import com.zalvovan.unity.NMGCommonWebViewUnity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The common web view from Unity: any URL, the page's commands, a link to another kit, "not today". */
@RunWith(RobolectricTestRunner.class)
public class CommonWebViewTest {
    /**
     * Takes the oldest activity start the application has recorded, so each call returns the next
     * one, or null when none is left.
     */
    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void showsAPageAndFollowsItsCommands() {
        SdkTestSupport.signIn();
        String pages = SdkTestSupport.server().baseUrl() + "/webview/page/destiny/";
        String event = pages + "event";
        // The options JSON turns on the "not show today" box, which the later steps under handler
        // 8 rely on.
        NMGCommonWebViewUnity.nmg_commonWebView_show(event, "{\"useNotShowToday\":true}", 7);
        assertTrue(unityHeard(7, 0));
        CommonWebViewDialog dialog = (CommonWebViewDialog) dialog();
        WebView page = page(dialog, R.id.nm_common_webview_webview);
        assertEquals(event, url(page));

        // The SDK takes the reward link with callback=rewarded: Unity hears state 3 for handler 7,
        // and the page is sent javascript:rewarded().
        assertTrue(follow(page, "nmdestiny://nmwebview/reward?callback=rewarded"));
        assertTrue(unityHeard(7, 3));
        assertEquals("javascript:rewarded()", url(page));
        // A callback that is not a function name is not run.
        assertTrue(follow(page, "nmdestiny://nmwebview/reward?callback=rewarded()"));
        // The last URL is still the earlier javascript:rewarded(), which shows nothing new was
        // loaded for "rewarded()".
        assertEquals("javascript:rewarded()", url(page));

        // The clipboard text holds an apostrophe so the check below can see it escaped inside the
        // single-quoted JavaScript argument: it's becomes pasted('it\'s').
        Context context = ActivityManager.getInstance().getApplicationContext();
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "it's"));
        assertTrue(follow(page, "nmdestiny://nmwebview/paste?callback=pasted"));
        assertEquals("javascript:pasted('it\\'s')", url(page));

        // The store's links start an activity from the application context: a new task.
        assertTrue(follow(page, "nmdestiny://nmwebview/purchase?productCode=gem_100"));
        // started() is read right after each link, so the intent checked is the one that link
        // caused.
        Intent purchase = started();
        assertEquals("nmiapdestiny", purchase.getData().getScheme());
        assertEquals("gem_100", purchase.getData().getQueryParameter("productCode"));
        assertTrue((purchase.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The commonwebshop scheme is a second form of store link, and its product code reaches
        // the started intent the same way.
        assertTrue(follow(page, "commonwebshop://click?productCode=gem_500"));
        assertEquals("gem_500", started().getData().getQueryParameter("productCode"));

        // An ordinary page link under the same base is not taken by the SDK, so the WebView loads
        // it itself.
        assertFalse(follow(page, pages + "next"));

        // A link to the notices: this view closes, the notices open, and their close calls back here.
        assertTrue(follow(page, "nmdestiny://notice/show?location=" + Notice.INGAME));
        // The notice dialog appears only after the looper has run, hence the wait; the first
        // dialog object is then checked as closed.
        assertTrue(SdkTestSupport.waitUntil(() -> dialog() instanceof NoticeDialog));
        assertFalse(dialog.isShowing());
        dialog().findViewById(R.id.nm_notice_close).performClick();
        // Closing the notices reports state 1 under the common view's handler 7.
        assertTrue(unityHeard(7, 1));

        // "Do not show today" is kept per URL; the version other kits read stays.
        NMGCommonWebViewUnity.nmg_commonWebView_show(event, "{\"useNotShowToday\":true}", 8);
        assertTrue(unityHeard(8, 0));
        // Ticking the box closes the view at once, so handler 8 hears state 1.
        dialog().findViewById(R.id.nm_common_webview_checkbox).performClick();
        assertTrue(unityHeard(8, 1));
        // Shown again for the same URL through the overload without options, handler 9 gets state
        // 1 because of the choice stored for this URL.
        NMGCommonWebViewUnity.nmg_commonWebView_show(event, 9);
        assertTrue(unityHeard(9, 1));
        // The stored version still equals CommonWebView.VERSION after the choice was saved.
        assertEquals(CommonWebView.VERSION, CommonWebViewDataManager.getVersion(context));
    }
}
