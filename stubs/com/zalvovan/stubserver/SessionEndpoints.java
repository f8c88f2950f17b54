/*
 * STAND-IN: part of the stand-in server (see StubServer): the GMC2 constants and the session's
 * auth, attribution, game-info and log endpoints. Players, tokens, cipher keys and OTPs are kept
 * here; every answer is computed from the request and that state.
 */
package com.zalvovan.stubserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SessionEndpoints {
    private SessionEndpoints() {}

    /** Failed OTP look-ups a player may make before the server answers 2001 (locked). */
    static final int OTP_FAIL_LIMIT = 3;

    private static final SecureRandom RANDOM = new SecureRandom();
    /** playerId → player JSON (top-level "player" of the sign-in; channel kits add "<x>Key"). */
    private static final Map<String, JSONObject> PLAYERS = new ConcurrentHashMap<>();
    /** gameToken → playerId. */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    /** playerId → sanction reason (set through POST /admin/session/sanction). */
    private static final Map<String, String> SANCTIONS = new ConcurrentHashMap<>();
    /** otpCode → issued OTP. */
    private static final Map<String, Otp> OTPS = new ConcurrentHashMap<>();
    /** playerId → who took that player over with its OTPs (gameCode, otpAuthPlayerId, creationDate). */
    private static final Map<String, JSONArray> OTP_HISTORIES = new ConcurrentHashMap<>();
    /** playerId → failed OTP look-ups. */
    private static final Map<String, Integer> OTP_FAILS = new ConcurrentHashMap<>();
    /** Every log record (I_LogDes entries) received, oldest first. */
    private static final List<JSONObject> LOGS = new ArrayList<>();
    /** Attribution calls received: "launch|click gameCode deviceKey". */
    private static final List<String> ATTRIBUTIONS = new ArrayList<>();

    private static final class Otp {
        String code, playerId, gameCode;
        long expires;
    }

    private static JSONArray histories(String playerId) {
        return OTP_HISTORIES.computeIfAbsent(playerId, id -> new JSONArray());
    }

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
        server.route("/auth/signin", SessionEndpoints::signIn);
        server.route("/auth/refresh", SessionEndpoints::refresh);
        server.route("/auth/otp/issue", SessionEndpoints::otpIssue);
        server.route("/auth/otp", SessionEndpoints::otpInfo);
        server.route("/auth/otp/verify", SessionEndpoints::otpVerify);
        server.route("/attribution", SessionEndpoints::attribution);
        server.route("/gameinfo/extend", SessionEndpoints::gameInfo);
        server.route("/log", SessionEndpoints::log);
        server.route("/admin/session/sanction", request -> {
            SANCTIONS.put(request.param("playerId"), request.param("reason"));
            return StubServer.Response.json(new JSONObject().put("sanctioned", request.param("playerId")));
        });
    }

    /** The player a game token was issued to, or null (for the other areas' endpoints). */
    static String playerOfToken(String gameToken) {
        return gameToken == null ? null : TOKENS.get(gameToken);
    }

    /** The player record sent as "player" on sign-in; created on first use. */
    static JSONObject player(String playerId) {
        return PLAYERS.computeIfAbsent(playerId, id -> {
            JSONObject player = new JSONObject();
            try {
                player.put("playerId", id).put("gameRegion", "KOR").put("statusCode", 0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return player;
        });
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
        root.put("geoLocation", country(request));
        root.put("clientIp", request.remoteAddress);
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
        // The SDK saves the result's raw text and sends its MD5 back as the checksum.
        root.put("result", result);
        return StubServer.Response.json(root);
    }

    /**
     * The country a geo lookup would give for this machine: the one the request's locale names
     * (its "locale" header, else its localeCode), upper-cased.
     */
    private static String country(StubServer.Request request) {
        String locale = request.headers.get("locale");
        if (empty(locale) || locale.indexOf('_') < 0) {
            locale = request.param("localeCode");
        }
        String[] parts = empty(locale) ? new String[0] : locale.split("_");
        return parts.length < 2 ? "" : parts[1].toUpperCase(Locale.ROOT);
    }

    private static JSONObject answer(int resultCode, String message) throws Exception {
        return new JSONObject().put("resultCode", resultCode).put("resultMessage", message);
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    /** A form missing a field, or a token not issued to that player: the auth error, else null. */
    private static JSONObject checkToken(StubServer.Request request) throws Exception {
        String playerId = request.param("playerId");
        if (empty(playerId) || empty(request.param("gameCode"))) {
            return answer(400, "playerId and gameCode are required");
        }
        if (!playerId.equals(playerOfToken(request.param("gameToken")))) {
            return answer(401, "invalid gameToken for player " + playerId);
        }
        return null;
    }

    /**
     * POST deviceKey, gameCode, playerId, nmDeviceKey, countryCode, adId: a new game token and
     * cipher keys for the player (RC4_40: a 5-character, 40-bit key; AES_128_CBC: hex key and iv);
     * a sanctioned player gets 401 with player.statusCode and sanctionReason.
     */
    private static StubServer.Response signIn(StubServer.Request request) throws Exception {
        String playerId = request.param("playerId");
        if (empty(playerId) || empty(request.param("deviceKey")) || empty(request.param("gameCode"))) {
            return StubServer.Response.json(answer(400, "deviceKey, gameCode and playerId are required"));
        }
        JSONObject player = player(playerId);
        String country = request.param("countryCode");
        if (!player.has("joinedCountryCode")) {
            player.put("joinedCountryCode", empty(country) ? country(request) : country);
        }
        String reason = SANCTIONS.get(playerId);
        if (reason != null) {
            JSONObject sanctioned = new JSONObject(player.toString()).put("statusCode", 2).put("sanctionReason", reason);
            return StubServer.Response.json(answer(401, "sanctioned").put("player", sanctioned));
        }

        String token = UUID.randomUUID().toString().replace("-", "");
        TOKENS.put(token, playerId);
        JSONArray keys = new JSONArray()
                .put(new JSONObject().put("cipherType", "RC4_40").put("secretKey", code(5)))
                .put(new JSONObject().put("cipherType", "AES_128_CBC").put("secretKey", hex(16)).put("aesInitVec", hex(16)));
        JSONObject data = new JSONObject().put("gameToken", token)
                .put("cipherKeyList", new JSONObject().put("keyInfos", keys))
                .put("hmacInfoList", new JSONObject().put("hmacInfos", new JSONArray()));
        return StubServer.Response.json(answer(200, "OK").put("resultData", data).put("player", player));
    }

    /** GET gameToken, gameCode, playerId, deviceKey: the token stays valid (200) or is unknown (401). */
    private static StubServer.Response refresh(StubServer.Request request) throws Exception {
        JSONObject error = checkToken(request);
        if (error != null) {
            return StubServer.Response.json(error);
        }
        return StubServer.Response.json(answer(200, "OK").put("resultData",
                new JSONObject().put("gameToken", request.param("gameToken"))));
    }

    /** POST playerId, deviceKey, gameCode, gameToken, otpLength, otpLifeCycle, period, ... */
    private static StubServer.Response otpIssue(StubServer.Request request) throws Exception {
        JSONObject error = checkToken(request);
        if (error != null) {
            return StubServer.Response.json(error);
        }
        int length = Integer.parseInt(request.param("otpLength"));
        int lifeCycle = Integer.parseInt(request.param("otpLifeCycle"));
        if (length < 8 || length > 16 || lifeCycle < 180 || lifeCycle > 86400) {
            return StubServer.Response.json(answer(400, "otpLength 8-16 and otpLifeCycle 180-86400"));
        }
        Otp otp = new Otp();
        otp.code = code(length);
        otp.playerId = request.param("playerId");
        otp.gameCode = request.param("gameCode");
        otp.expires = System.currentTimeMillis() + lifeCycle * 1000L;
        OTPS.put(otp.code, otp);

        return StubServer.Response.json(answer(200, "OK").put("resultData",
                new JSONObject().put("otpCode", otp.code).put("otpAuthenticationHistories", histories(otp.playerId))));
    }

    /**
     * The OTP named by otpCode, after the token check: 1001 unknown, 1002 expired, 2001 once the
     * asking player failed OTP_FAIL_LIMIT times (with the count and the retry time).
     */
    private static Object findOtp(StubServer.Request request) throws Exception {
        JSONObject error = checkToken(request);
        if (error != null) {
            return error;
        }
        String asker = request.param("playerId");
        int fails = OTP_FAILS.getOrDefault(asker, 0);
        Otp otp = OTPS.get(String.valueOf(request.param("otpCode")).toUpperCase(Locale.ROOT));
        if (fails >= OTP_FAIL_LIMIT) {
            String retry = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() + 600000));
            return answer(2001, "too many wrong OTPs").put("resultData",
                    new JSONObject().put("otpAuthenticationFailCount", fails).put("retryDatetime", retry));
        }
        if (otp == null) {
            OTP_FAILS.put(asker, fails + 1);
            return answer(1001, "no such OTP");
        }
        if (otp.expires < System.currentTimeMillis()) {
            return answer(1002, "OTP expired");
        }
        return otp;
    }

    /** POST ...otpCode, includeHistories, period: the OTP's player and region. */
    private static StubServer.Response otpInfo(StubServer.Request request) throws Exception {
        Object found = findOtp(request);
        if (found instanceof JSONObject) {
            return StubServer.Response.json(found);
        }
        Otp otp = (Otp) found;
        return StubServer.Response.json(answer(200, "OK").put("resultData", new JSONObject()
                .put("playerId", otp.playerId)
                .put("gameRegion", player(otp.playerId).optString("gameRegion"))
                .put("otpAuthenticationHistories", histories(otp.playerId))));
    }

    /** POST ...otpCode: the asking device takes over the OTP's player; the OTP is used up. */
    private static StubServer.Response otpVerify(StubServer.Request request) throws Exception {
        Object found = findOtp(request);
        if (found instanceof JSONObject) {
            return StubServer.Response.json(found);
        }
        Otp otp = (Otp) found;
        OTPS.remove(otp.code);
        histories(otp.playerId).put(new JSONObject().put("gameCode", request.param("gameCode"))
                .put("otpAuthPlayerId", request.param("playerId"))
                .put("creationDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())));
        return StubServer.Response.json(answer(200, "OK").put("resultData", new JSONObject()
                .put("playerId", otp.playerId)
                .put("gameRegion", player(otp.playerId).optString("gameRegion"))));
    }

    /**
     * GET /attribution/ver1/app/launch|click: recorded when it names a device and a game. GET
     * /attribution answers the calls recorded so far.
     */
    private static StubServer.Response attribution(StubServer.Request request) throws Exception {
        if ("/attribution".equals(request.path)) {
            synchronized (ATTRIBUTIONS) {
                return StubServer.Response.json(new JSONArray(ATTRIBUTIONS));
            }
        }
        String kind = request.path.substring(request.path.lastIndexOf('/') + 1);
        String game = "click".equals(kind) ? request.param("targetGameCode") : request.param("gameCode");
        if (empty(request.param("deviceKey")) || empty(game)) {
            return StubServer.Response.text(400, "application/json", answer(400, "deviceKey and game required").toString());
        }
        synchronized (ATTRIBUTIONS) {
            ATTRIBUTIONS.add(kind + " " + game + " " + request.param("deviceKey"));
        }
        return StubServer.Response.json(answer(200, "OK"));
    }

    /** GET /gameinfo/extend?gameCode: the game's packages and store links. */
    private static StubServer.Response gameInfo(StubServer.Request request) throws Exception {
        String gameCode = request.param("gameCode");
        JSONArray games = new JSONArray();
        if (!empty(gameCode)) {
            String pkg = "com.zalvovan." + gameCode.toLowerCase(Locale.ROOT);
            games.put(new JSONObject().put("gameCode", gameCode)
                    .put("packageName", new JSONObject().put("googlePackage", pkg).put("onestorePackage", pkg + ".onestore"))
                    .put("appStores", new JSONArray()
                            .put(new JSONObject().put("appStoreType", "googleplayMobile").put("appStoreUrl", "market://details?id=" + pkg))
                            .put(new JSONObject().put("appStoreType", "googleplayWeb").put("appStoreUrl", "https://play.google.com/store/apps/details?id=" + pkg))));
        }
        return StubServer.Response.json(new JSONObject().put("games", games));
    }

    /**
     * POST a gzip body "body={...,I_LogDes:[records]}": "OK" (a JSON string) when it unzips and
     * parses, 400 otherwise. GET answers the records received so far.
     */
    private static StubServer.Response log(StubServer.Request request) throws Exception {
        if ("GET".equals(request.method)) {
            synchronized (LOGS) {
                return StubServer.Response.json(new JSONArray(LOGS));
            }
        }
        JSONObject body;
        try {
            String text = new String(gunzip(request.body), StandardCharsets.UTF_8);
            if (!text.startsWith("body=")) {
                throw new IllegalArgumentException("no body= prefix");
            }
            body = new JSONObject(text.substring(5));
        } catch (Exception e) {
            return StubServer.Response.text(400, "text/plain", "bad log body: " + e);
        }
        JSONArray records = body.getJSONArray("I_LogDes");
        synchronized (LOGS) {
            for (int i = 0; i < records.length(); i++) {
                LOGS.add(records.getJSONObject(i));
            }
        }
        return StubServer.Response.json("\"OK\"");
    }

    static byte[] gunzip(byte[] data) throws Exception {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    private static String code(int length) {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < length; i++) {
            code.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return code.toString();
    }

    private static String hex(int bytes) {
        byte[] data = new byte[bytes];
        RANDOM.nextBytes(data);
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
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
