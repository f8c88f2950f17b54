/*
 * Tests the checks behind createSession and SessionNetwork.getConstants: the configuration check,
 * the required keys, reuse of saved constants, a retry after 502, JSON member order and deflated
 * answers. A test that needs bent answers starts its own StubServer through privateServer and
 * points the GMC2 URL at it. Its finally block calls SdkTestSupport.server() and stops the server.
 * A Recorder turns each listener callback into a string. With saved constants and doRefresh set,
 * getConstants answers onGet first and then onRefreshed; a game with nothing saved gets one onGet.
 */
package com.zalvovan.network;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;

import com.zalvovan.Configuration;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.destiny.DestinyMainActivity;
import com.zalvovan.storage.SessionDataManager;
import com.zalvovan.stubserver.StubServer;
import com.zalvovan.testing.SdkTestSupport;
import com.zalvovan.testing.StubHttp;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Deflater;

import org.json.JSONObject;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

/** The rules under createSession: the configuration check, the constants and their reuse. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the failing createSession must come before a good one
public class SessionCreateRulesTest {

    /** Records onGet/onRefreshed as "get|refreshed <code> <authUrl>". */
    static class Recorder implements SessionNetwork.GetConstantsV2Listener {
        /**
         * Callbacks come from network threads, so the list takes concurrent adds.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * A missing map is written as "null", giving events such as "get 196610 null".
         */
        public void onGet(Result r, Map<String, String> m) { events.add("get " + r.getCode() + " " + (m == null ? null : m.get("authUrl"))); }
        public void onRefreshed(Result r, Map<String, String> m) { events.add("refreshed " + r.getCode() + " " + (m == null ? null : m.get("authUrl"))); }
    }

    /**
     * getDeclaredField looks only at the target's own class, so the field must be declared there
     * and not in a superclass.
     */
    static void set(Object target, String field, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** A second stand-in, on a free port, for answers this test bends. */
    static StubServer privateServer() throws Exception {
        // Port 0 picks a free port, and baseUrl reports it.
        StubServer server = new StubServer(0);
        server.start();
        return server;
    }

    @Test
    public void a_createSessionFailsOnBadConfiguration() throws Exception {
        DestinyMainActivity activity = SdkTestSupport.launch();
        // Without the WAKE_LOCK permission, createSession refuses and no session instance is made.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WAKE_LOCK);
        assertFalse(Session.createSession(activity));
        assertNull(Session.getInstance());

        // The permission is granted back so that only the configuration fields decide the checks
        // below.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WAKE_LOCK);
        ConfigurationImpl conf = ConfigurationImpl.getInstance();
        set(conf, "gameCode", "");
        assertFalse(conf.checkConfiguration());
        set(conf, "gameCode", "destiny");
        set(conf, "zone", "moon");
        assertFalse(conf.checkConfiguration());
        set(conf, "zone", "REAL");
        assertTrue(conf.checkConfiguration());
    }

    @Test
    public void b_savedConstantsComeBackFirstWithDoRefresh() {
        Context context = SdkTestSupport.launchWithSession().getApplicationContext();
        Recorder recorder = new Recorder();
        // Saved constants from the launch are present, and doRefresh asks the server again after
        // handing them over.
        SessionNetwork.getConstants(context, "destiny", "real", recorder, true);
        // The saved constants are handed over at once, before any answer from the server.
        assertEquals(List.of("get 0 " + SdkTestSupport.server().baseUrl() + "/auth"), recorder.events);
        // The checksum of the saved text tells the server nothing changed: resCode 2, no new map.
        assertTrue(SdkTestSupport.waitUntil(() -> recorder.events.size() == 2));
        assertEquals("refreshed 196610 null", recorder.events.get(1));
        // The checksum of the saved text is sent as a query parameter of the refresh request.
        String checksum = SessionDataManager.loadChecksum(context, "netmarbles", "destiny", "4.3");
        assertTrue(StubHttp.requests().contains("checksum=" + checksum));
    }

    @Test
    public void c_constantsMissingARequiredKeyAreRefused() throws Exception {
        Context context = SdkTestSupport.launch().getApplicationContext();
        StubServer server = privateServer();
        // remove takes cafeUrl out of the answer and keeps its value, which is put back later in
        // the test.
        String cafeUrl = server.getConstants().remove("cafeUrl");
        Configuration.setGMC2Url(server.baseUrl() + "/v2/commonCs/getKey");
        try {
            // Without cafeUrl the constants fail the required-key check.
            assertFalse(SessionNetwork.checkConstants(server.getConstants(), "netmarbles"));
            Recorder missing = new Recorder();
            // "othergame" has nothing saved, so there is no early onGet, only one answer.
            SessionNetwork.getConstants(context, "netmarbles", "4.3", "othergame", "real", missing, true);
            assertTrue(SdkTestSupport.waitUntil(() -> missing.events.size() == 1));
            assertEquals("get 196610 null", missing.events.get(0));
            // A refused answer is not saved.
            assertTrue(SessionDataManager.loadConstants(context, "netmarbles", "othergame", "4.3").isEmpty());

            server.constant("cafeUrl", cafeUrl);
            Recorder complete = new Recorder();
            SessionNetwork.getConstants(context, "netmarbles", "4.3", "othergame", "real", complete, true);
            assertTrue(SdkTestSupport.waitUntil(() -> complete.events.size() == 1));
            assertEquals("get 0 " + server.baseUrl() + "/auth", complete.events.get(0));
            // An accepted answer is saved exactly as the server sent it.
            assertEquals(server.getConstants(), SessionDataManager.loadConstants(context, "netmarbles", "othergame", "4.3"));
        } finally {
            SdkTestSupport.server(); // points the SDK back at the usual stand-in
            server.stop();
        }
    }

    @Test
    public void d_badGatewayIsRetriedOnceWithGameCodeAndZoneInPlace() throws Exception {
        Context context = SdkTestSupport.launch().getApplicationContext();
        StubServer server = privateServer();
        AtomicInteger calls = new AtomicInteger();
        Map<String, String> asked = new HashMap<>();
        // The first call answers 502; the second forwards the same query to the real getKey route
        // and returns its answer.
        server.route("/flaky", request -> {
            asked.putAll(request.query);
            if (calls.incrementAndGet() == 1) {
                return StubServer.Response.text(502, "text/plain", "bad gateway");
            }
            StringBuilder query = new StringBuilder();
            request.query.forEach((k, v) -> query.append(k).append('=').append(v).append('&'));
            return StubServer.Response.json(StubHttp.call(server.baseUrl() + "/v2/commonCs/getKey?" + query, null));
        });
        Configuration.setGMC2Url(server.baseUrl() + "/flaky");
        try {
            Recorder recorder = new Recorder();
            // doRefresh is false and "flakygame" has nothing saved, so one onGet is the only
            // event.
            SessionNetwork.getConstants(context, "flakygame", "real", recorder, false);
            assertTrue(SdkTestSupport.waitUntil(() -> recorder.events.size() == 1));
            assertEquals("get 0 " + server.baseUrl() + "/auth", recorder.events.get(0));
            // Exactly two requests means one retry after the 502, and none after the good answer.
            assertEquals(2, calls.get());
            // asked merges the queries of both calls, so gameCode and zone were present on the
            // request that succeeded.
            assertEquals("flakygame", asked.get("gameCode"));
            assertEquals("real", asked.get("zone"));
        } finally {
            SdkTestSupport.server(); // points the SDK back at the usual stand-in
            server.stop();
        }
    }

    @Test
    public void e_constantsAreSavedWhenResultIsNotTheLastMember() throws Exception {
        Context context = SdkTestSupport.launch().getApplicationContext();
        StubServer server = privateServer();
        // The answer is rebuilt with "result" before "resCode", so parsing may not rely on member
        // order.
        server.route("/reordered", request -> {
            StringBuilder query = new StringBuilder();
            request.query.forEach((k, v) -> query.append(k).append('=').append(v).append('&'));
            JSONObject answer = new JSONObject(StubHttp.call(server.baseUrl() + "/v2/commonCs/getKey?" + query, null));
            return StubServer.Response.json("{\"result\" : " + answer.get("result") + ", \"resCode\":" + answer.get("resCode") + "}");
        });
        Configuration.setGMC2Url(server.baseUrl() + "/reordered");
        try {
            Recorder first = new Recorder();
            SessionNetwork.getConstants(context, "netmarbles", "4.3", "reordered", "real", first, true);
            assertTrue(SdkTestSupport.waitUntil(() -> first.events.size() == 1));
            // The first call saves constants even with the reordered members.
            assertEquals(server.getConstants(), SessionDataManager.loadConstants(context, "netmarbles", "reordered", "4.3"));
            Recorder second = new Recorder();
            SessionNetwork.getConstants(context, "netmarbles", "4.3", "reordered", "real", second, true);
            assertTrue(SdkTestSupport.waitUntil(() -> second.events.size() == 2));
            // The saved text's checksum matches on the second call, so the server reports no
            // change and sends no map.
            assertEquals("refreshed 196610 null", second.events.get(1));
        } finally {
            SdkTestSupport.server(); // points the SDK back at the usual stand-in
            server.stop();
        }
    }

    @Test
    public void f_aDeflatedAnswerIsReadWholeAndACutOneFails() throws Exception {
        SdkTestSupport.launchWithSession();
        StubServer server = privateServer();
        // In UTF-8 the text is 1 + 700 × 3 = 2101 bytes.
        String text = "x" + "\uac00".repeat(700); // three-byte characters that straddle the 1024-byte chunks
        server.route("/deflated", request -> {
            // nowrap true produces raw deflate data with no zlib header or trailer.
            Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
            deflater.setInput(text.getBytes(StandardCharsets.UTF_8));
            deflater.finish();
            byte[] buffer = new byte[8192];
            // One deflate call fills the 8192-byte buffer because the repetitive text compresses
            // far below that; length is the compressed size.
            int length = deflater.deflate(buffer);
            StubServer.Response response = new StubServer.Response();
            response.contentType = "text/plain; charset=utf-8";
            response.headers.put("Content-Encoding", "deflate");
            // With the "cut" parameter only half of the compressed bytes are sent, so inflating
            // cannot reach the end.
            response.body = Arrays.copyOf(buffer, request.query.containsKey("cut") ? length / 2 : length);
            return response;
        });
        try {
            Map<String, String> answers = new ConcurrentHashMap<>();
            Map<String, String> cut = new HashMap<>();
            cut.put("cut", "1");
            // The two requests run at once, and their callbacks write into the concurrent map.
            new HttpAsyncTask(server.baseUrl() + "/deflated", "GET").execute(new HashMap<String, String>(), (r, body) -> answers.put("whole", r.getCode() + " " + body));
            new HttpAsyncTask(server.baseUrl() + "/deflated", "GET").execute(cut, (r, body) -> answers.put("cut", String.valueOf(r.getCode())));
            assertTrue(SdkTestSupport.waitUntil(() -> answers.size() == 2));
            // The whole answer decodes to the exact text with code 0.
            assertEquals("0 " + text, answers.get("whole"));
            // The cut answer fails with code 65539 instead of returning a partial body.
            assertEquals("65539", answers.get("cut"));
        } finally {
            server.stop();
        }
    }
}
