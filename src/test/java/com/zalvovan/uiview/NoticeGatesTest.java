/*
 * Walks the intro notice through each check that can keep it shut, in a fixed order within one
 * test. Before sign-in the show fails. Right after sign-in the skip count is 1 and the show closes
 * at once. A saved transaction dated today for the notice URL, and then a total count of 0, each
 * make it close. Only with an old date and a count of 2 does it open.
 */
package com.zalvovan.uiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.testing.SdkTestSupport;
import com.zalvovan.uiview.notice.NoticeDataManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The intro notice's gates: no game token, the skip count, "not today", a count of 0. */
@RunWith(RobolectricTestRunner.class)
public class NoticeGatesTest {

    /**
     * Shows the intro and waits up to 15 seconds for the given event, which also serves as the
     * failure message.
     */
    private static WebViewSupport.Events showIntro(String expected) {
        WebViewSupport.Events events = new WebViewSupport.Events();
        UIView.show(Notice.INTRO, events);
        assertTrue(expected, events.waitFor(expected));
        return events;
    }

    @Test
    public void theIntroNoticeOpensOnlyPastItsGates() throws Exception {
        SdkTestSupport.launchWithSession();
        showIntro("failed");

        SdkTestSupport.signIn();
        Context context = ActivityManager.getInstance().getApplicationContext();
        String player = SessionImpl.getInstance().getPlayerID();
        assertEquals(1, NoticeDataManager.getSkipCount(context, player));
        showIntro("closed");

        // The skip count is raised so that the later closes come from the transaction and the
        // count, not from the skip count.
        NoticeDataManager.setSkipCount(context, player, 4);
        String noticeUrl = SessionImpl.getInstance().getUrl("noticeUrl");
        // Today's date is formatted as yyyyMMdd, the same form as the "20000101" saved below,
        // using the device's default locale and time zone.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        NoticeDataManager.saveTransaction(context, new JSONObject().put("date", today).put("url", noticeUrl));
        showIntro("closed");

        // A date long past no longer matches today, which leaves only the count.
        NoticeDataManager.saveTransaction(context, new JSONObject().put("date", "20000101").put("url", noticeUrl));
        Notice notice = Notice.getInstance();
        // totalCount is overwritten only once the notice reports itself initialized.
        assertTrue(SdkTestSupport.waitUntil(() -> notice.isInit));
        notice.totalCount = 0;
        showIntro("closed");

        notice.totalCount = 2;
        // The intro must reach opened and must not have closed straight after.
        assertFalse(showIntro("opened").heard.contains("closed"));
    }
}
