/*
 * Tests how the buy-limit level is set and fetched. The first half feeds nmwebview/buylimit
 * commands straight to a BuyLimitDialog's WebViewClient and reads what its listener records. The
 * second half sets a TermsOfService listener and calls execute for BUY_LIMIT_LEVEL; the stored
 * level decides whether the regulation server is asked. The stored level changes between calls, so
 * the steps depend on their order.
 */
package com.zalvovan.uiview.tos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.testing.SdkTestSupport;
import com.zalvovan.uiview.TermsOfService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The buy-limit level: the page's nmwebview/buylimit command and the regulation server's reply. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR") // a device in KR: the server's geo answer is the locale's country
public class BuyLimitLevelTest {
    /**
     * Every buyLimitLevel the TermsOfService listener receives, in order.
     */
    private final List<Object> levels = new ArrayList<>();

    /**
     * Takes the list size before the call and returns the first element added after it. That way
     * each call yields its own answer even though older answers stay in the list.
     */
    private Object execute() {
        int before = levels.size();
        TermsOfService.execute(TermsOfService.Action.BUY_LIMIT_LEVEL, null);
        assertTrue(SdkTestSupport.waitUntil(() -> levels.size() > before));
        return levels.get(before);
    }

    /**
     * Counts level requests in the stub server's log, to tell whether an answer came from the
     * server or from storage.
     */
    private static long levelRequests() {
        return SdkTestSupport.server().getRequestLog().stream().filter(r -> r.contains("/v1/buylimit/user?")).count();
    }

    @Test
    public void levelCommandsAndServerRepliesAreParsed() throws Exception {
        SdkTestSupport.signIn();
        final List<String> heard = new ArrayList<>();
        BuyLimitDialog dialog = new BuyLimitDialog(ActivityManager.getInstance().getActivity(), "about:blank",
                new BuyLimitDialog.Listener() {
                    public void onReceived(int level, long expire) { heard.add("level " + level + " until " + expire); }
                    public void onClosed() { heard.add("closed"); }
                    public void onRewarded() { heard.add("rewarded"); }
                    public void onReportHandledException(Exception exception) { heard.add("exception"); }
                    public void onReportPlatformLog(String message, int errorCode) { heard.add("log " + errorCode); }
                });
        dialog.show();
        WebView page = TosPages.webView(dialog);
        WebViewClient client = shadowOf(page).getWebViewClient();
        // Each command is handled (true) but incomplete. A missing level logs code -5104005, while
        // a non-number level and a missing expire each report an exception, and the dialog stays
        // open.
        for (String query : new String[]{"expire=5", "level=two&expire=5", "level=2"}) {
            assertTrue(client.shouldOverrideUrlLoading(page, "nmdestiny://nmwebview/buylimit?" + query));
        }
        assertEquals("[log -5104005, exception, exception]", heard.toString());
        assertTrue(dialog.isShowing());
        // With both level and expire present, onReceived gets them and the dialog closes.
        assertTrue(client.shouldOverrideUrlLoading(page, "nmdestiny://nmwebview/buylimit?level=2&expire=99"));
        assertEquals("[log -5104005, exception, exception, level 2 until 99, closed]", heard.toString());
        assertFalse(dialog.isShowing());

        Context context = ActivityManager.getInstance().getApplicationContext();
        String playerId = SessionImpl.getInstance().getPlayerID();
        // The listener pulls buyLimitLevel from the parameter map that execute hands it.
        TermsOfService.setTermsOfServiceListener((action, param) -> levels.add(param.get("buyLimitLevel")));
        // -10 asks the server again. No age on record (1000): -1, the page must be shown.
        TosDataManager.setBuyLimitLevel(context, playerId, -10);
        assertEquals(-1, execute());
        // A 17-year-old on record (200): level 2, stored.
        String buyLimitUrl = SessionImpl.getInstance().getUrl("buyLimitUrl");
        TosPages.fetch(buyLimitUrl + "/buylimit/age", "gameCode", "destiny", "playerId", playerId,
                "gameToken", SessionImpl.getInstance().getGameToken(),
                "birthYear", String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 17));
        // -10 is stored again so that the next execute asks the server instead of using the
        // earlier answer.
        TosDataManager.setBuyLimitLevel(context, playerId, -10);
        assertEquals(2, execute());
        assertEquals(2, TosDataManager.getBuyLimitLevel(context, playerId));
        // A stored adult level (0) answers without the server.
        TosDataManager.setBuyLimitLevel(context, playerId, 0);
        long asked = levelRequests();
        assertEquals(0, execute());
        assertEquals(asked, levelRequests());
    }
}
