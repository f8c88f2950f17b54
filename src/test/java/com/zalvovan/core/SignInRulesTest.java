/*
 * Checks how Session.signIn answers: rejections while a sign-in runs, the mapping of odd
 * auth-server answers to Result codes, and the sanction dialog. The helper signIn fires the given
 * number of calls back to back and waits for as many answers. One test points authUrl at a private
 * StubServer that serves queued answers in order, then restores the URL.
 */
package com.zalvovan.core;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.widget.TextView;

import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.stubserver.StubServer;
import com.zalvovan.testing.SdkTestSupport;
import com.zalvovan.testing.StubHttp;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The sign-in result codes and the guard against a second call. */
@RunWith(RobolectricTestRunner.class)
public class SignInRulesTest {

    /**
     * A session is launched only when none exists, so the calls share the player of earlier tests.
     */
    static List<Result> signIn(int answers) {
        if (Session.getInstance() == null) {
            SdkTestSupport.launchWithSession();
        }
        // Callbacks arrive on other threads, so the list must take concurrent adds.
        List<Result> results = new CopyOnWriteArrayList<>();
        for (int i = 0; i < answers; i++) {
            Session.getInstance().signIn(results::add);
        }
        assertTrue(SdkTestSupport.waitUntil(() -> results.size() == answers));
        return results;
    }

    @Test
    public void aSecondSignInWhileOneRunsAnswers101100() {
        // Of three back-to-back calls, the first two answers are rejections and the sign-in that
        // actually ran answers last, with success.
        List<Result> results = signIn(3);
        assertEquals(-101100, results.get(0).getDetailCode());
        assertEquals(196614, results.get(0).getCode());
        assertEquals(-101100, results.get(1).getDetailCode());
        assertTrue(results.get(2).isSuccess());
    }

    @Test
    public void serverCodesMapToResultsAndNeverLeaveSignInStuck() throws Exception {
        signIn(1);
        // Port 0 lets the server pick a free port, which baseUrl then reports.
        StubServer odd = new StubServer(0);
        // Each sign-in polls one answer, so the queue order must match the assertions below.
        Queue<String> answers = new ArrayDeque<>(List.of("{\"resultCode\":200}", "{\"resultCode\":401}",
                "{\"resultCode\":1006,\"resultMessage\":\"dormant player\"}", "{\"resultCode\":1234}", "not json"));
        odd.route("/odd/signin", request -> StubServer.Response.json(answers.poll()));
        odd.start();
        // put returns the previous authUrl, which the finally block restores.
        String authUrl = SdkTestSupport.gmc2Constants().put("authUrl", odd.baseUrl() + "/odd");
        try {
            // Results: 200 and 401 give code 65538 with the server code as detail, 1006 gives
            // -101104 for both, 1234 gives 65538/1234, and non-JSON gives 196613/-101004.
            assertResult(65538, 200, signIn(1).get(0));
            assertResult(65538, 401, signIn(1).get(0));
            assertResult(-101104, -101104, signIn(1).get(0));
            assertResult(65538, 1234, signIn(1).get(0));
            assertResult(196613, -101004, signIn(1).get(0));
        } finally {
            SdkTestSupport.gmc2Constants().put("authUrl", authUrl);
            odd.stop();
        }
        // A normal sign-in succeeds afterwards, so none of the odd answers left a sign-in marked
        // as running.
        assertTrue(signIn(1).get(0).isSuccess());
    }

    static void assertResult(int code, int detailCode, Result result) {
        assertEquals(result.toString(), code, result.getCode());
        assertEquals(result.toString(), detailCode, result.getDetailCode());
    }

    @Test
    public void aSanctionedPlayerSeesTheReasonAndNoAnswer() {
        signIn(1);
        String playerId = Session.getInstance().getPlayerID();
        // The admin route marks this player as sanctioned with the given reason.
        StubHttp.call("/admin/session/sanction", "playerId=" + playerId + "&reason=cheating");
        List<Result> results = new CopyOnWriteArrayList<>();
        Session.getInstance().signIn(results::add);
        assertTrue(SdkTestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("cheating", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // While the reason is shown, the callback is never called.
        assertTrue(results.isEmpty());
        Session.getInstance().resetSession(); // the next tests sign in as a new player
    }
}
