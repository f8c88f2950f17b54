/*
 * Covers the buy-limit flow as the game sees it. UIView.show opens the page, the page's answer
 * links set the stored level, and Unity's execute reads that level. termsofservice deep links then
 * report it to the host they name. Each later step relies on the level 1 stored by the page step,
 * so the steps must run in this order.
 */
package com.zalvovan.uiview.tos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvovan.AppEvents;
import com.zalvovan.Session;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.testing.SdkTestSupport;
import com.zalvovan.uiview.TermsOfService;
import com.zalvovan.unity.NMGTermsOfServiceUnity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** UIView.show(BUY_LIMIT), execute(BUY_LIMIT_LEVEL) from Unity, the deep links. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR") // a device in KR: the server's geo answer is the locale's country
public class BuyLimitTest {

    /**
     * Hands a VIEW intent to Session.onNewIntent, as happens when the app is opened by a link.
     */
    private static void deepLink(String uri) {
        Session.getInstance().onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    @Test
    public void thePageSetsTheLevelThatExecuteAndTheDeepLinksAnswer() throws Exception {
        SdkTestSupport.signIn();
        Context context = ActivityManager.getInstance().getApplicationContext();
        String playerId = SessionImpl.getInstance().getPlayerID();
        String buyLimitUrl = SessionImpl.getInstance().getUrl("buyLimitUrl");

        List<String> events = new ArrayList<>();
        UIView.show(TermsOfService.BUY_LIMIT, TosPages.recorder(events));
        assertTrue(SdkTestSupport.waitUntil(() -> events.contains("opened")));
        BuyLimitDialog dialog = (BuyLimitDialog) ShadowDialog.getLatestDialog();
        WebView page = TosPages.webView(dialog);
        String url = shadowOf(page).getLastLoadedUrl();
        // The page URL carries the game code and the player id as its first query parameters.
        assertTrue(url, url.startsWith(buyLimitUrl + "/buylimit?gameCode=destiny&playerId=" + playerId));

        // The page: a 12-year-old gives the year of birth; the answer's links log and set level 1.
        assertTrue(TosPages.fetch(url).contains("name=\"birthYear\""));
        // The age form is posted directly, as the page would post it, and the answer holds the
        // links the page would follow.
        String answer = TosPages.fetch(buyLimitUrl + "/buylimit/age", "gameCode", "destiny", "playerId", playerId,
                "gameToken", SessionImpl.getInstance().getGameToken(),
                "birthYear", String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 12));
        WebViewClient client = shadowOf(page).getWebViewClient();
        // The "log" link is handled without closing the dialog. Only "done" closes it, leaving
        // level 1 stored for a 12-year-old.
        assertTrue(client.shouldOverrideUrlLoading(page, TosPages.link(answer, "log")));
        assertTrue(dialog.isShowing());
        assertTrue(client.shouldOverrideUrlLoading(page, TosPages.link(answer, "done")));
        assertTrue(SdkTestSupport.waitUntil(() -> events.contains("closed")));
        assertEquals(1, TosDataManager.getBuyLimitLevel(context, playerId));

        // Unity asks for the level; the regulation server answers it (resultCode 200).
        NMGTermsOfServiceUnity.nmg_terms_of_service_setTermsOfServiceListener(7);
        assertEquals(TermsOfService.Action.BUY_LIMIT_LEVEL,
                NMGTermsOfServiceUnity.nmg_terms_of_service_execute(TermsOfService.Action.BUY_LIMIT_LEVEL, "{}"));
        assertTrue(SdkTestSupport.waitUntil(() -> SdkTestSupport.unityMessages().stream()
                .anyMatch(message -> message.contains("\"buyLimitLevel\":1"))));

        // The termsofservice deep links answer the host they name (here the game's app events).
        List<String> links = new ArrayList<>();
        // The listener collects each deep link answered back to the app; waiting for two covers
        // both requests.
        AppEvents.setDeepLinkListener(uri -> links.add(uri.toString()));
        deepLink("nmdestiny://termsofservice/buylimit/isshow?host=app.event.manager");
        deepLink("nmdestiny://termsofservice/buylimit/level?host=app.event.manager");
        assertTrue(SdkTestSupport.waitUntil(() -> links.size() == 2));
        // Each answer is rewritten to the named host: the isshow link answers result=true, and the
        // level link answers the stored level 1.
        assertTrue(links.toString(), links.contains("nmdestiny://app.event.manager/buylimit/isshow?result=true"));
        assertTrue(links.toString(), links.contains("nmdestiny://app.event.manager/buylimit/level?result=1"));
    }
}
