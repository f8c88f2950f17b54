/*
 * Checks the location-terms show for a signed-in player on a Korean-locale device. The first show
 * asks the agreement server with one GET. It finds no agreement and opens the terms dialog with
 * only the LBS terms page and a cancel button. Agreeing stores the local flag, and the server flag
 * once the POST succeeds. A second show then closes straight away, and the GET count stays at 1.
 */
package com.zalvovan.uiview.tos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.destiny.R;
import com.zalvovan.testing.SdkTestSupport;
import com.zalvovan.uiview.TermsOfService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** UIView.show(TermsOfService.LOCATION_INFO) for a player in KR. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR") // a device in KR: the server's geo answer is the locale's country
public class LocationTermsTest {

    /**
     * Counts the test server's logged request lines that start with the prefix; because the prefix
     * holds the method, GET and POST to the same path are counted apart.
     */
    private static long requests(String prefix) {
        return SdkTestSupport.server().getRequestLog().stream().filter(r -> r.startsWith(prefix)).count();
    }

    @Test
    public void theAgreementIsAskedForSentToTheServerAndRemembered() {
        SdkTestSupport.signIn();
        Context context = ActivityManager.getInstance().getApplicationContext();
        String playerId = SessionImpl.getInstance().getPlayerID();

        // The agreement server has no agreement yet (30001): the dialog shows the LBS terms alone.
        List<String> events = new ArrayList<>();
        UIView.show(TermsOfService.LOCATION_INFO, TosPages.recorder(events));
        assertTrue(SdkTestSupport.waitUntil(() -> events.contains("opened")));
        // Exactly one GET, the check for an existing agreement.
        assertEquals(1, requests("GET /agreement/lbs/agreement?"));
        TermsOfServiceDialog dialog = (TermsOfServiceDialog) ShadowDialog.getLatestDialog();
        WebView terms = dialog.findViewById(R.id.nm_tos_terms_webview);
        assertEquals(SessionImpl.getInstance().getUrl("termsOfLBSURL"), shadowOf(terms).getLastLoadedUrl());
        // The privacy section is hidden for this kind of show.
        assertEquals(View.GONE, dialog.findViewById(R.id.nm_tos_personal_layout).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.nm_tos_terms_cancel_button_layout).getVisibility());

        // The terms button is the agree action in this dialog.
        dialog.findViewById(R.id.nm_tos_terms_button_layout).performClick();
        assertTrue(SdkTestSupport.waitUntil(() -> events.contains("closed")));
        assertTrue(TosDataManager.getLocalLBSAgreement(context, playerId));
        // The POST reaches the server, whose errorCode 0 sets the server flag.
        assertTrue(SdkTestSupport.waitUntil(() -> TosDataManager.getServerLBSAgreement(context, playerId)));
        assertEquals(1, requests("POST /agreement/lbs/agreement"));

        List<String> again = new ArrayList<>();
        UIView.show(TermsOfService.LOCATION_INFO, TosPages.recorder(again));
        assertTrue(SdkTestSupport.waitUntil(() -> !again.isEmpty()));
        assertEquals("[closed]", again.toString());
        // Still one GET: the stored agreement answers the second show without a server check.
        assertEquals(1, requests("GET /agreement/lbs/agreement?"));
    }
}
