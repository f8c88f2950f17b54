/*
 * Checks two COPPA dialogs on their own. pick drives the age dialog with an age of consent of 14.
 * It first presses the button before any date is set and expects no verdict, then sets a birthday
 * through the date picker's listener and presses again, so the returned list holds the single
 * verdict. email builds the parent e-mail dialog on a blank page and records each listener call
 * and each cancel as a word. follow hands a URL to the page's WebViewClient as if the page had
 * navigated. The test expects a buy-limit link or result=cancel to end in a cancel, and
 * result=sent to close the dialog.
 */
package com.zalvovan.uiview.tos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.webkit.WebView;

import com.zalvovan.destiny.R;
import com.zalvovan.testing.SdkTestSupport;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** COPPA's decisions: the age dialog's "of age", and what may end the parent e-mail dialog. */
@RunWith(RobolectricTestRunner.class)
public class CoppaRulesTest {

    /** Picks the birthday yearsAgo years and daysLater days from today; answers the dialog's "adult". */
    private static List<Boolean> pick(Activity activity, int yearsAgo, int daysLater) {
        List<Boolean> adult = new ArrayList<>();
        // 14 is the age threshold given to the dialog; adult::add collects whatever verdict it
        // reports, so an empty list means it has not answered.
        ChildrenPrivacyProtectionAge dialog = new ChildrenPrivacyProtectionAge(activity, 14, adult::add);
        dialog.show();
        // Pressing the button before a date is chosen must not produce a verdict.
        dialog.findViewById(R.id.nm_tos_cpp_age_button).performClick();
        assertTrue("no date picked yet", adult.isEmpty());
        dialog.findViewById(R.id.nm_tos_cpp_age_text).performClick();
        // Clicking the text opens a DatePickerDialog, so the latest dialog is that picker.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -yearsAgo);
        // Example: yearsAgo 14 and daysLater 1 give tomorrow's date fourteen years back, one day
        // short of turning 14.
        birthday.add(Calendar.DAY_OF_MONTH, daysLater);
        // Calls the picker's listener directly, as a confirmed date would; Calendar.MONTH is
        // zero-based, which is what DatePicker expects.
        shadowOf(picker).getOnDateSetListenerCallback().onDateSet(picker.getDatePicker(),
                birthday.get(Calendar.YEAR), birthday.get(Calendar.MONTH), birthday.get(Calendar.DAY_OF_MONTH));
        dialog.findViewById(R.id.nm_tos_cpp_age_button).performClick();
        return adult;
    }

    private static ChildrenPrivacyProtectionEmail email(Activity activity, final List<String> heard) {
        ChildrenPrivacyProtectionEmail dialog = new ChildrenPrivacyProtectionEmail(activity, "about:blank",
                new ChildrenPrivacyProtectionEmail.Listener() {
                    public void onClosed() { heard.add("closed"); }
                    public void onReportHandledException(Exception exception) { heard.add("exception"); }
                    public void onRewarded() { heard.add("rewarded"); }
                    public void onReportPlatformLog(String message, int errorCode) { heard.add("log"); }
                });
        // Cancels arrive through the dialog's own cancel listener, not the Listener, so heard
        // tells the two routes apart.
        dialog.setOnCancelListener(d -> heard.add("cancelled"));
        dialog.show();
        return dialog;
    }

    private static boolean follow(ChildrenPrivacyProtectionEmail dialog, String url) {
        WebView page = TosPages.webView(dialog);
        // True means the dialog's WebViewClient consumed the URL instead of letting the WebView
        // load it.
        return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
    }

    @Test
    public void ofAgeOnTheBirthdayAndOnlyThePageSaysTheEMailWasSent() {
        Activity activity = SdkTestSupport.launchWithSession();
        // Born exactly 14 years ago today counts as of age; one day later is one day short and
        // gives false.
        assertEquals("[true]", pick(activity, 14, 0).toString());
        assertEquals("[false]", pick(activity, 14, 1).toString());
        assertEquals("[true]", pick(activity, 30, 0).toString());

        List<String> heard = new ArrayList<>();
        ChildrenPrivacyProtectionEmail dialog = email(activity, heard);
        // The buy-limit page's command means nothing here; back cancels.
        assertTrue(follow(dialog, "nmdestiny://nmwebview/buylimit?level=1&expire=1"));
        assertTrue(dialog.isShowing());
        dialog.onBackPressed();
        // Dialog delivers the cancel listener through a posted message, so idle runs before heard
        // is checked.
        SdkTestSupport.idle();
        assertEquals("[cancelled]", heard.toString());

        heard.clear();
        dialog = email(activity, heard);
        assertTrue(follow(dialog, "nmdestiny://nmwebview/coppa?result=cancel"));
        SdkTestSupport.idle();
        assertEquals("[cancelled]", heard.toString());

        heard.clear();
        dialog = email(activity, heard);
        assertTrue(follow(dialog, "nmdestiny://nmwebview/coppa?result=sent"));
        // No idle is needed here: the sent result has already reported closed and dismissed the
        // dialog when shouldOverrideUrlLoading returns.
        assertEquals("[closed]", heard.toString());
        assertFalse(dialog.isShowing());
    }
}
