/*
 * Covers the notice board after sign-in: the intro through NMGUIViewUnity under handlers 1 and 2,
 * the count request the server logs, the list page, its reward link and its link to the common web
 * view. It then registers a notification kit with TransferManager whose replies go straight back
 * to Notice.onReceived. The first reply has result code 1 and later ones 0, and each names service
 * data key 2. Two in-game shows follow: the first loads the plain list, the second appends
 * newSeqs=2. The kit must have been asked for details twice and to mark as read once, in that
 * order.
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

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.zalvovan.UIView;
import com.zalvovan.core.TransferManager;
import com.zalvovan.destiny.R;
import com.zalvovan.plugin.ITransfer;
import com.zalvovan.plugin.Transfer;
import com.zalvovan.testing.SdkTestSupport;
import com.zalvovan.uiview.common.CommonWebViewDialog;
import com.zalvovan.uiview.notice.NoticeDialog;
import com.zalvovan.unity.NMGNoticeUnity;
import com.zalvovan.unity.NMGUIViewUnity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The notice board from the Unity bridges: count, list page, reward, close, the notification kit. */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest {
    @Test
    public void showsTheNoticeListAndAsksTheNotificationKitForNewOnes() {
        SdkTestSupport.signIn();
        String list = SdkTestSupport.server().baseUrl() + "/notice/destiny/list";
        // The first sign-in is within the skip count; a session update pushes the counter past it.
        NMGUIViewUnity.nmg_uiview_show(NMGNoticeUnity.nmg_notice_get_intro(), 1);
        // Handler 1 hears state 1 without opening, because the fresh sign-in is still within the
        // skip count.
        assertTrue(unityHeard(1, 1));
        Notice.getInstance().onUpdatedSession(3);

        NMGUIViewUnity.nmg_uiview_show(NMGNoticeUnity.nmg_notice_get_intro(), 2);
        assertTrue(unityHeard(2, 0));
        // The server's request log shows the notice count was fetched with the game code.
        assertTrue(SdkTestSupport.server().getRequestLog().stream()
                .anyMatch(r -> r.startsWith("GET /webview/notice/count?") && r.contains("gameCode=destiny")));
        NoticeDialog dialog = (NoticeDialog) dialog();
        WebView page = page(dialog, R.id.nm_notice_webview);
        // The board loads the list URL with no query.
        assertEquals(list, url(page));
        assertTrue(follow(page, "nmdestiny://nmwebview/reward?callback=noticeRewarded"));
        assertTrue(unityHeard(2, 3));
        assertEquals("javascript:noticeRewarded()", url(page));
        // A link to the common web view closes the notice (/close); closing that view calls it back (/callback).
        String event = SdkTestSupport.server().baseUrl() + "/webview/page/destiny/event";
        // The target URL is Uri-encoded so that its own slashes and colon stay inside the url
        // parameter.
        assertTrue(follow(page, "nmdestiny://commonwebview/show?url=" + Uri.encode(event)));
        assertTrue(SdkTestSupport.waitUntil(() -> dialog() instanceof CommonWebViewDialog));
        // The notice dialog is no longer showing once the common web view has taken its place.
        assertFalse(dialog.isShowing());
        assertEquals(event, url(page(dialog(), R.id.nm_common_webview_webview)));
        dialog().findViewById(R.id.nm_common_webview_close).performClick();
        // Closing the common view reports state 1 under the notice's handler 2.
        assertTrue(unityHeard(2, 1));

        // A notification kit: its first answer is an error, then it names notice 2 as new.
        List<String> asked = new ArrayList<String>();
        // The kit is registered only after the first board, so only the two in-game shows below
        // reach it.
        TransferManager.getInstance().addTransfer(new ITransfer() {
            @Override
            public String getKitName() {
                return "notification";
            }

            @Override
            public void onReceived(Transfer.TransferMessage message) {
                asked.add(message.action);
                Transfer.TransferMessage reply = new Transfer.TransferMessage();
                reply.sender = "notification";
                reply.receiver = "notice";
                reply.action = message.action;
                reply.requestCode = message.requestCode;
                // asked.size() is 1 only for the first request, so the first reply carries result
                // code 1 and every later reply carries 0.
                reply.resultCode = asked.size() == 1 ? 1 : 0;
                reply.resultData = new Bundle();
                reply.resultData.putStringArrayList("serviceDataKeys", new ArrayList<String>(Arrays.asList("2")));
                Notice.getInstance().onReceived(reply);
            }
        });
        WebViewSupport.Events kitFailed = new WebViewSupport.Events();
        UIView.show(Notice.INGAME, kitFailed);
        assertTrue(kitFailed.waitFor("opened"));
        // After the reply with code 1 the board still opens, on the plain list URL.
        assertEquals(list, url(page(dialog(), R.id.nm_notice_webview)));
        dialog().findViewById(R.id.nm_notice_close).performClick();
        assertTrue(kitFailed.waitFor("closed"));

        WebViewSupport.Events newOnes = new WebViewSupport.Events();
        UIView.show(Notice.INGAME, newOnes);
        assertTrue(newOnes.waitFor("opened"));
        // After a reply with code 0, key 2 appears as newSeqs=2 on the list URL.
        assertEquals(list + "?newSeqs=2", url(page(dialog(), R.id.nm_notice_webview)));
        dialog().findViewById(R.id.nm_notice_close).performClick();
        assertTrue(newOnes.waitFor("closed"));
        // Two details requests, one for each show, are followed by a single read request.
        assertEquals(Arrays.asList("notification/serviceDataKey/details", "notification/serviceDataKey/details",
                "notification/read"), asked);
    }
}
