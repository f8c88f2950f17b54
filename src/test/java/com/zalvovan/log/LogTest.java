/*
 * Sends game logs through Log and reads what the server accepted from StubHttp.logs. The helper
 * received returns the first record that matches both ids and the current player. In the failure
 * test, logUrl points at a closed port so the send is queued in QueueFile. The URL is restored,
 * and the private timer task of LogManager is run directly through reflection so the resend
 * happens without waiting. The trace test switches the static trace flag on around one call and
 * reads the trace file back.
 */
package com.zalvovan.log;

import static org.junit.Assert.*;

import com.zalvovan.Log;
import com.zalvovan.Session;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.LogImpl;
import com.zalvovan.testing.SdkTestSupport;
import com.zalvovan.testing.StubHttp;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Game logs reach the log server gzipped; failures wait in the tape queue. */
@RunWith(RobolectricTestRunner.class)
public class LogTest {

    static void signedIn() {
        // Signing in happens only when no session exists, so the tests share one player.
        if (Session.getInstance() == null) {
            assertTrue(SdkTestSupport.signIn().isSuccess());
        }
    }

    /** The record of this player with these ids the log server accepted, or null. */
    static JSONObject received(int logId, int detailId) {
        JSONArray logs = StubHttp.logs();
        for (int i = 0; i < logs.length(); i++) {
            JSONObject log = logs.optJSONObject(i);
            // All three fields must match, so records from other players or other tests are
            // skipped.
            if (log.optInt("I_LogId") == logId && log.optInt("I_LogDetailId") == detailId
                    && Session.getInstance().getPlayerID().equals(log.optString("I_PID"))) {
                return log;
            }
        }
        return null;
    }

    @Test
    public void aGameLogArrivesAtTheLogServer() {
        signedIn();
        // The call carries log id 101, detail id 7, sequence "2" and a description map.
        Log.sendGameLog(101, 7, "2", Map.of("stage", 3));
        assertTrue(SdkTestSupport.waitUntil(() -> received(101, 7) != null));
        JSONObject log = received(101, 7);
        // The sequence comes back as I_PCSeq and the game code as I_GameCode, and the map arrives
        // as the JSON object I_LogDes.
        assertEquals("2", log.optString("I_PCSeq"));
        assertEquals("destiny", log.optString("I_GameCode"));
        assertEquals(3, log.optJSONObject("I_LogDes").optInt("stage"));
    }

    @Test
    public void aFailedSendWaitsInTheQueueUntilTheTimerResendsIt() throws Exception {
        signedIn();
        // put returns the previous URL, which is restored before the timer runs so that the resend
        // reaches the server.
        String logUrl = SdkTestSupport.gmc2Constants().put("logUrl", "http://127.0.0.1:1/log"); // nothing listens there
        try {
            Log.sendGameLog(102, 1, "0", null);
            // The failed send is kept in the queue, so its size grows above 0.
            assertTrue(SdkTestSupport.waitUntil(() -> QueueFile.getInstance().size() > 0));
        } finally {
            SdkTestSupport.gmc2Constants().put("logUrl", logUrl);
        }
        // task is private, so reflection makes it readable.
        Field task = LogManager.class.getDeclaredField("task");
        task.setAccessible(true);
        ((TimerTask) task.get(LogManager.getInstance())).run(); // the 60 s timer's tick
        assertTrue(SdkTestSupport.waitUntil(() -> received(102, 1) != null));
        // The resent record carries the retry count and reason, and the queue is empty again.
        assertEquals(1, received(102, 1).optInt("I_RetryCount"));
        assertEquals("unavailableNetwork", received(102, 1).optString("I_RetryReason"));
        assertEquals(0, QueueFile.getInstance().size());
    }

    @Test
    public void traceLogWritesTheTraceFile() {
        signedIn();
        // useTraceLog is static, so the finally block switches it off for every later test.
        Log.useTraceLog = true;
        try {
            Session.getInstance().getRegion();
        } finally {
            Log.useTraceLog = false;
        }
        // The trace file holds the name of each traced call, here Session.getRegion().
        String trace = LogImpl.getInstance().readTraceLog(ActivityManager.getInstance().getApplicationContext());
        assertTrue(trace, trace.contains("Session.getRegion()"));
    }
}
