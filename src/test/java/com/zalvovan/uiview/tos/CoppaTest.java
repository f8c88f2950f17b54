/*
 * Runs the whole COPPA flow for a signed-in player on a Korean-locale device against the test
 * server. The show opens the age dialog. A birthday ten years back makes the player a child, and
 * the test expects COPPA status 3 and a parent e-mail dialog whose page URL carries the game code,
 * player ID, country KR and age 14. The test posts the parent's address to the server itself and
 * follows the done link from the answer, expecting status 4 and a closed dialog. After a
 * withdrawal sent to the server, the next show stores status 5, and confirming its alert raises
 * the resetsession deep link.
 */
package com.zalvovan.uiview.tos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import com.zalvovan.AppEvents;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.destiny.R;
import com.zalvovan.testing.SdkTestSupport;
import com.zalvovan.uiview.TermsOfService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** UIView.show(TermsOfService.COPPA) for a child in KR (age of consent 14). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR") // a device in KR: the server's geo answer is the locale's country
public class CoppaTest {

    @Test
    public void aChildsParentIsAskedByEMailAndCanWithdrawConsent() throws Exception {
        SdkTestSupport.signIn();
        Context context = ActivityManager.getInstance().getApplicationContext();
        String playerId = SessionImpl.getInstance().getPlayerID();
        // The COPPA server base from the session's URL table; the expected page URL and the direct
        // server calls below are built on it.
        String coppaUrl = SessionImpl.getInstance().getUrl("coppaUrl");
        List<Uri> links = new ArrayList<>();
        // Deep links raised by the SDK are collected here so the session-reset link can be checked
        // at the end.
        AppEvents.setDeepLinkListener(links::add);

        List<String> events = new ArrayList<>();
        UIView.show(TermsOfService.COPPA, TosPages.recorder(events));
        // The show does not open at once, so the test waits until the listener has heard opened
        // before reading the latest dialog.
        assertTrue(SdkTestSupport.waitUntil(() -> events.contains("opened")));
        ChildrenPrivacyProtectionAge age = (ChildrenPrivacyProtectionAge) ShadowDialog.getLatestDialog();
        age.findViewById(R.id.nm_tos_cpp_age_text).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar now = Calendar.getInstance();
        // Ten years before today is under the age of consent of 14, so the verdict is a child.
        shadowOf(picker).getOnDateSetListenerCallback().onDateSet(picker.getDatePicker(),
                now.get(Calendar.YEAR) - 10, now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        age.findViewById(R.id.nm_tos_cpp_age_button).performClick();

        // A child: status 3 and the parent e-mail page.
        assertTrue(SdkTestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ChildrenPrivacyProtectionEmail));
        assertEquals(3, TosDataManager.getCoppaStatus(context, playerId));
        ChildrenPrivacyProtectionEmail email = (ChildrenPrivacyProtectionEmail) ShadowDialog.getLatestDialog();
        WebView page = TosPages.webView(email);
        String url = shadowOf(page).getLastLoadedUrl();
        // Only the start and the end of the URL are fixed, so parameters placed between the player
        // ID and the country may vary.
        assertTrue(url, url.startsWith(coppaUrl + "/coppa?gameCode=destiny&playerId=" + playerId));
        assertTrue(url, url.endsWith("&countryCode=KR&coppaAge=14"));

        // The page: the child sends the parent's address; the answer's link ends the dialog.
        assertTrue(TosPages.fetch(url).contains("name=\"email\""));
        // The test posts the form itself, and the link in the server's answer is then handed to
        // the WebViewClient as the page's navigation.
        String sent = TosPages.fetch(coppaUrl + "/coppa/email", "gameCode", "destiny", "playerId", playerId,
                "email", "parent@example.com");
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, TosPages.link(sent, "done")));
        assertTrue(SdkTestSupport.waitUntil(() -> events.contains("closed")));
        assertEquals("[opened, closed]", events.toString());
        assertFalse(email.isShowing());
        // Status 4 is stored once the parent e-mail has been sent.
        assertEquals(4, TosDataManager.getCoppaStatus(context, playerId));

        // The parent withdraws from the e-mail: the next check tells the child and resets the session.
        TosPages.fetch(coppaUrl + "/coppa/parent?gameCode=destiny&playerId=" + playerId + "&consent=withdraw");
        List<String> later = new ArrayList<>();
        UIView.show(TermsOfService.COPPA, TosPages.recorder(later));
        assertTrue(SdkTestSupport.waitUntil(() -> later.contains("opened")));
        // The next check stores status 5 and shows an alert for the child.
        assertEquals(5, TosDataManager.getCoppaStatus(context, playerId));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the alert both closes the show and raises the reset link, so the wait needs
        // both.
        assertTrue(SdkTestSupport.waitUntil(() -> later.contains("closed") && !links.isEmpty()));
        assertEquals("nmdestiny://app.event.manager/coppa/resetsession", links.get(0).toString());
    }
}
