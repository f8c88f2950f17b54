/*
 * Tests which pages PromotionDialog picks and what PromotionDataManager's "not today" records
 * keep, without signing in. The first test builds five entries plus one record for today, then
 * reads the dialog's showUrls. The second saves records for two days and checks that only today's
 * survives while the stored version stays. The customer-support manager is checked the same way
 * for its own version.
 */
package com.zalvovan.uiview.promotion;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.zalvovan.uiview.customersupport.CustomerSupportDataManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Which entries of the promotion list a pop-up shows, and what "not today" keeps. */
@RunWith(RobolectricTestRunner.class)
public class PromotionFilterTest {
    /**
     * Uses the same yyyyMMdd form as the stored records, so a record saved with it counts as
     * today.
     */
    private static final String TODAY = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());

    private static String url(int seq) {
        return "https://example.com/marblepop/page/destiny/p1/" + seq + ".html";
    }

    /**
     * webViewLoc is the location an entry belongs to, and priority orders the entries within it.
     */
    private static JSONObject entry(int seq, int location, int priority) throws Exception {
        return new JSONObject().put("seq", seq).put("fileUrl", url(seq)).put("webViewTypeCd", "1")
                .put("webViewLoc", location).put("priority", priority);
    }

    @Test
    public void showsTheLocationsEntriesNotHiddenTodayLowestPriorityFirst() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The record for seq 4's page hides that page for today.
        PromotionDataManager.saveTransaction(activity, new JSONObject().put("date", TODAY).put("noticeUrl", url(4)));
        ArrayList<JSONObject> list = new ArrayList<>(Arrays.asList(
                entry(1, 1, 3), entry(2, 1, 1), entry(3, 2, 0), entry(4, 1, 2), entry(5, 1, 0)));

        // Trace: seq 3 sits at location 2 and drops out, and seq 4 is hidden today. The rest are
        // held in showUrls by descending priority: 1 (3), 2 (1), 5 (0).
        PromotionDialog dialog = new PromotionDialog(activity, 1, 0, list, "", "p1", null);

        // Shown from the end of the list: 5 (priority 0), then 2, then 1.
        List<Integer> seqs = new ArrayList<>();
        for (JSONObject shown : dialog.showUrls) {
            seqs.add(shown.getInt("seq"));
        }
        assertEquals(Arrays.asList(1, 2, 5), seqs);
    }

    @Test
    public void notTodayDropsOlderRecordsButKeepsTheVersion() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PromotionDataManager.setVersion(activity, "2.0.1.4007.3");
        // Saving today's record drops the older day's record, so that page loads as "" while
        // today's page loads as TODAY.
        PromotionDataManager.saveTransaction(activity, new JSONObject().put("date", "20000101").put("noticeUrl", url(1)));
        PromotionDataManager.saveTransaction(activity, new JSONObject().put("date", TODAY).put("noticeUrl", url(2)));
        assertEquals("", PromotionDataManager.loadTransactions(activity, url(1)));
        assertEquals(TODAY, PromotionDataManager.loadTransactions(activity, url(2)));
        assertEquals("2.0.1.4007.3", PromotionDataManager.getVersion(activity));

        // Saving a customer-support record must not lose that manager's version either.
        CustomerSupportDataManager.setVersion(activity, "1.4.1.4002.2");
        CustomerSupportDataManager.saveTransaction(activity, new JSONObject().put("date", TODAY).put("url", url(3)));
        assertEquals("1.4.1.4002.2", CustomerSupportDataManager.getVersion(activity));
    }
}
