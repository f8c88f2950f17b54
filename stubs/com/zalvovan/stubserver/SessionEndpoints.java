/*
 * STAND-IN: part of the stand-in server (see StubServer): the GMC2 constants and the session's
 * auth and log endpoints.
 */
package com.zalvovan.stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class SessionEndpoints {
    private SessionEndpoints() {}

    static void register(StubServer server) {
        String base = server.baseUrl();
        server.constant("attributionUrl", base + "/attribution");
        server.constant("applicationSignUrl", base + "/appsign");
        server.constant("authUrl", base + "/auth");
        server.constant("consultUrl", base + "/consult");
        server.constant("couponUrl", base + "/coupon");
        server.constant("gameInfoUrl", base + "/gameinfo");
        server.constant("loginUrl", base + "/ez");
        server.constant("logUrl", base + "/log");
        server.constant("marblePopUrl", base + "/marblepop");
        server.constant("noticeUrl", base + "/notice");
        server.constant("pushUrl", base + "/push");
        server.constant("reviewInfoUrl", base + "/reviewinfo");
        server.constant("reviewUrl", base + "/review");
        server.constant("webviewUrl", base + "/webview");
        server.constant("cafeUrl", base + "/cafe");
        // Another host name for this machine: HttpAsyncTask treats every answer from the
        // latencyUrl's host as a latency probe.
        server.constant("latencyUrl", "http://localhost:" + server.getPort() + "/latency");
        server.constant("latencyUrlChance", "0");
        server.constant("columbusPushUrl", base + "/columbuspush");
        server.constant("eventCalendarUrl", base + "/eventcalendar");

        server.route("/v2/commonCs/getKey", request -> constants(server, request));
    }

    /**
     * GET ?serviceCode&localeCode&version&zone&gameCode&checksum&timeZoneID. "netmarbles" gets the
     * URLs, "security" a key, iv and salt made from the game code; resCode 2 when the checksum
     * (MD5 of the result text) shows the caller already has them.
     */
    private static StubServer.Response constants(StubServer server, StubServer.Request request) throws Exception {
        String serviceCode = request.param("serviceCode");
        String gameCode = request.param("gameCode");
        JSONObject root = new JSONObject();
        root.put("geoIPs", new JSONArray().put(new JSONObject().put("type", 1).put("isoCity", "Seoul")));
        root.put("geoLocation", "KR");
        root.put("clientIp", "127.0.0.1");
        if (gameCode == null || gameCode.isEmpty()) {
            root.put("resCode", 1);
            return StubServer.Response.json(root);
        }

        JSONArray result = new JSONArray();
        if ("netmarbles".equals(serviceCode)) {
            for (Map.Entry<String, String> entry : server.getConstants().entrySet()) {
                result.put(new JSONObject().put("key", entry.getKey()).put("value", entry.getValue()));
            }
        } else if ("security".equals(serviceCode)) {
            for (String key : new String[]{"key", "iv", "salt"}) {
                result.put(new JSONObject().put("key", key).put("value", md5(gameCode + ":" + key)));
            }
        } else {
            root.put("resCode", 1);
            return StubServer.Response.json(root);
        }

        String resultText = result.toString();
        boolean unchanged = md5(resultText).equalsIgnoreCase(request.param("checksum"));
        root.put("resCode", unchanged ? 2 : 0);
        // The SDK saves the raw text after "result": so it must be the last member.
        root.put("result", result);
        return StubServer.Response.json(root);
    }

    static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
