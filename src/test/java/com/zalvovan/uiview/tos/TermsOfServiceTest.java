/*
 * Checks the terms-of-service show for a signed-in player on a Korean-locale device. The dialog
 * loads the session's terms and privacy URLs into two WebViews, each with a toggle button. The
 * test expects the dialog to stay open, with nothing stored, until both toggles are on. It must
 * then close, store the agreement for the player and show a toast prefixed with the game name. A
 * second show with the agreement stored reports closed without opening.
 */
package com.zalvovan.uiview.tos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;

import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.destiny.R;
import com.zalvovan.storage.SessionDataManager;
import com.zalvovan.testing.SdkTestSupport;
import com.zalvovan.uiview.TermsOfService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** UIView.show(TermsOfService.TERMS_OF_SERVICE). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR") // a device in KR: the server's geo answer is the locale's country
public class TermsOfServiceTest {

    @Test
    public void bothAgreedAreStoredAndTheNextShowClosesAtOnce() {
        SdkTestSupport.signIn();
        Context context = ActivityManager.getInstance().getApplicationContext();
        String playerId = SessionImpl.getInstance().getPlayerID();

        List<String> events = new ArrayList<>();
        UIView.show(TermsOfService.TERMS_OF_SERVICE, TosPages.recorder(events));
        assertTrue(SdkTestSupport.waitUntil(() -> events.contains("opened")));
        TermsOfServiceDialog dialog = (TermsOfServiceDialog) ShadowDialog.getLatestDialog();
        WebView terms = dialog.findViewById(R.id.nm_tos_terms_webview);
        WebView privacy = dialog.findViewById(R.id.nm_tos_personal_webview);
        // Both expected pages come from the session's URL table, not fixed addresses.
        assertEquals(SessionImpl.getInstance().getUrl("termsOfServiceURL"), shadowOf(terms).getLastLoadedUrl());
        assertEquals(SessionImpl.getInstance().getUrl("privacyPolicyURL"), shadowOf(privacy).getLastLoadedUrl());

        // A toggle pressed twice is off again; only both on agree.
        dialog.findViewById(R.id.nm_tos_terms_button_layout).performClick();
        dialog.findViewById(R.id.nm_tos_terms_button_layout).performClick();
        dialog.findViewById(R.id.nm_tos_personal_button_layout).performClick();
        // After three clicks the terms toggle is off and only privacy is on.
        assertTrue(dialog.isShowing());
        assertFalse(SessionDataManager.getAgreeTermsOfService(context, playerId));
        // Turning terms back on makes both on, which agrees and dismisses the dialog at once.
        dialog.findViewById(R.id.nm_tos_terms_button_layout).performClick();
        assertFalse(dialog.isShowing());
        // The dialog is already gone before idle, but the events are read only after it.
        SdkTestSupport.idle();
        assertEquals("[opened, closed]", events.toString());
        assertTrue(SessionDataManager.getAgreeTermsOfService(context, playerId));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("[ Destiny ] "));

        List<String> again = new ArrayList<>();
        UIView.show(TermsOfService.TERMS_OF_SERVICE, TosPages.recorder(again));
        assertTrue(SdkTestSupport.waitUntil(() -> !again.isEmpty()));
        // Only closed is heard: the stored agreement skips the dialog entirely.
        assertEquals("[closed]", again.toString());
    }
}
