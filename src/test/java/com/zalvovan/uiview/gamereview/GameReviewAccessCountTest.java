/*
 * Checks that a review-info reply without the access count makes the review fail while the call is
 * still counted. The stub route answers with errorCode 0, a market package, the version and open,
 * but no access count. reviewInfoUrl is pointed at that route before show is called.
 */
package com.zalvovan.uiview.gamereview;

import static com.zalvovan.uiview.gamereview.GameReviewTest.VERSION;
import static com.zalvovan.uiview.gamereview.GameReviewTest.installStore;
import static com.zalvovan.uiview.gamereview.GameReviewTest.show;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.stubserver.StubServer;
import com.zalvovan.testing.SdkTestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A review reply without the server's access count. */
@RunWith(RobolectricTestRunner.class)
public class GameReviewAccessCountTest {
    @Test
    public void aReplyWithoutAccessCountFailsAndCountsTheCall() throws Exception {
        SdkTestSupport.signIn();
        installStore();
        Context context = ActivityManager.getInstance().getApplicationContext();
        String playerId = SessionImpl.getInstance().getPlayerID();
        SdkTestSupport.server().route("/nocount/v2/goodReview", request -> StubServer.Response.json(new JSONObject()
                .put("errorCode", 0).put("marketUrl", new JSONObject().put("googlePackage", "com.zalvovan.destiny"))
                .put("version", VERSION).put("open", true)));
        SdkTestSupport.gmc2Constants().put("reviewInfoUrl", SdkTestSupport.server().baseUrl() + "/nocount");
        // Starting from a count of 1, the failed show leaves 2, so the call is counted even though
        // it fails.
        GameReviewDataManager.saveReviewCount(context, playerId, VERSION, 1);
        assertEquals("[failed]", show().toString());
        assertEquals(2, GameReviewDataManager.loadReviewCount(context, playerId, VERSION));
    }
}
