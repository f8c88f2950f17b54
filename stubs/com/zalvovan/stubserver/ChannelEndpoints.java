/*
 * STAND-IN: part of the stand-in server (see StubServer): the channel sign-in (Facebook, Google
 * Play Games, EveryZalvovan) endpoints.
 *  - <authUrl>/channel/get, /channel/set, /profiles, /google/mapping: which player holds which
 *    channel ID. The bindings are kept here and mirrored into the session's player record
 *    (SessionEndpoints.player) under the channel's id key, so a sign-in answers them too.
 *  - EveryZalvovan, the web account service: <loginUrl>/login (a page with a form; posting it
 *    signs a member in or registers a new one and sets the UserNumber, PublicToken and
 *    PersistentToken cookies), <applicationSignUrl> (persistent token -> fresh tokens),
 *    <profileUrl>/v2-2/access/{gameCode} and /v2-2/profiles, <communityUrl>/v2-3/buddies (every
 *    other member is a buddy). Profiles and buddies travel as hex AES/CBC text made with the
 *    GMC2 "security" key and iv the SDK was given.
 */
package com.zalvovan.stubserver;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChannelEndpoints {
    private ChannelEndpoints() {}

    /** Channel code -> the key the player record holds the channel's ID under. */
    private static final Map<String, String> ID_KEYS = Map.of("0", "emailIdKey", "1", "facebookKey", "5", "googleKey");

    /** "channelCode:channelId" -> player holding it, and "channelCode:playerId" -> its channel ID. */
    private static final Map<String, String> OWNERS = new HashMap<String, String>();
    private static final Map<String, String> HELD = new HashMap<String, String>();
    /** "deviceKey:channelCode" -> the channel ID the device last asked about (/channel/get). */
    private static final Map<String, String> ASKED = new HashMap<String, String>();
    /** Play Games player id (game scope) -> Google account id (plus scope). */
    private static final Map<String, String> GOOGLE_MAPPINGS = new HashMap<String, String>();

    /** EveryZalvovan members by name and by number (cn), and their tokens. */
    private static final class Member {
        String cn;
        String name;
        String password;
    }

    private static final class MemberSession {
        Member member;
        String gameCode;
    }

    private static final Map<String, Member> MEMBERS = new LinkedHashMap<String, Member>();
    private static final Map<String, MemberSession> PUBLIC_TOKENS = new HashMap<String, MemberSession>();
    private static final Map<String, Member> PERSISTENT_TOKENS = new HashMap<String, Member>();
    private static final AtomicLong NEXT_CN = new AtomicLong(100000001L);
    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(StubServer server) {
        String base = server.baseUrl();
        server.constant("profileUrl", base + "/ezprofile");
        server.constant("communityUrl", base + "/ezcommunity");

        server.route("/auth/channel/get", ChannelEndpoints::channelGet);
        server.route("/auth/channel/set", ChannelEndpoints::channelSet);
        server.route("/auth/profiles", ChannelEndpoints::profiles);
        server.route("/auth/google/mapping", ChannelEndpoints::googleMapping);
        server.route("/admin/channel/forget", ChannelEndpoints::forget);

        server.route("/ez/login", request -> login(server, request));
        server.route("/ez/catchLogin", request -> StubServer.Response.html(
                "<html><head><title>EveryZalvovan</title></head><body>Signed in.</body></html>"));
        server.route("/appsign", ChannelEndpoints::applicationSign);
        server.route("/ezprofile/v2-2/access", ChannelEndpoints::access);
        server.route("/ezprofile/v2-2/profiles", request -> myProfiles(server, request));
        server.route("/ezcommunity/v2-3/buddies", request -> buddies(server, request));
    }

    // ---- auth server: channel bindings ----

    private static JSONObject answer(int resultCode, String message) throws Exception {
        return new JSONObject().put("resultCode", resultCode).put("resultMessage", message)
                .put("errorCode", resultCode == 200 ? 0 : resultCode);
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    /** The auth error for a missing field or a game token not issued to the player, else null. */
    private static JSONObject checkPlayer(StubServer.Request request, String... required) throws Exception {
        for (String name : required) {
            if (empty(request.param(name))) {
                return answer(400, name + " is required");
            }
        }
        String playerId = request.param("playerId");
        if (!playerId.equals(SessionEndpoints.playerOfToken(request.param("gameToken")))) {
            return answer(401, "invalid gameToken for player " + playerId);
        }
        return null;
    }

    private static JSONObject playerEntry(String type, String playerId) throws Exception {
        JSONObject player = new JSONObject().put("playerId", playerId)
                .put("gameRegion", SessionEndpoints.player(playerId).optString("gameRegion"));
        return new JSONObject().put("type", type).put("player", player);
    }

    /**
     * GET gameToken, gameCode, playerId, channelCode, channelUserKey, deviceKey: a "playerId" entry
     * for the asking player (with the ID it holds for the channel, if any) and a "channelUserKey"
     * entry for the player holding the asked ID, if any.
     */
    private static synchronized StubServer.Response channelGet(StubServer.Request request) throws Exception {
        JSONObject error = checkPlayer(request, "playerId", "gameCode", "channelCode", "channelUserKey");
        if (error != null) {
            return StubServer.Response.json(error);
        }
        String code = request.param("channelCode");
        String idKey = ID_KEYS.get(code);
        if (idKey == null) {
            return StubServer.Response.json(answer(400, "unknown channelCode " + code));
        }
        String playerId = request.param("playerId");
        String channelId = request.param("channelUserKey");
        ASKED.put(request.param("deviceKey") + ":" + code, channelId);

        JSONArray data = new JSONArray();
        JSONObject self = playerEntry("playerId", playerId);
        String held = HELD.get(code + ":" + playerId);
        if (held != null) {
            self.getJSONObject("player").put(idKey, held);
        }
        data.put(self);
        String owner = OWNERS.get(code + ":" + channelId);
        if (owner != null) {
            data.put(playerEntry("channelUserKey", owner));
        }
        return StubServer.Response.json(answer(200, "OK").put("resultData", data));
    }

    /**
     * POST channelCode, gameToken, gameCode, playerId, deviceKey, targetPlayerId, nmDeviceKey and
     * the channel's proof: the ID is the EveryZalvovan member of channelAccessToken, the Google
     * googleUserId (with an auth code and client id), the Facebook ID the device asked about (with
     * its token). targetPlayerId == playerId binds the ID to the player (replacing the one it held);
     * another target must already hold it (the player loads that one).
     */
    private static synchronized StubServer.Response channelSet(StubServer.Request request) throws Exception {
        JSONObject error = checkPlayer(request, "playerId", "gameCode", "channelCode", "targetPlayerId");
        if (error != null) {
            return StubServer.Response.json(error);
        }
        String code = request.param("channelCode");
        String channelId;
        if ("0".equals(code)) {
            MemberSession session = PUBLIC_TOKENS.get(request.param("channelAccessToken"));
            if (session == null) {
                return StubServer.Response.json(answer(401, "invalid EveryZalvovan token"));
            }
            channelId = session.member.cn;
        } else if ("1".equals(code)) {
            channelId = ASKED.get(request.param("deviceKey") + ":" + code);
            if (empty(request.param("channelAccessToken")) || channelId == null) {
                return StubServer.Response.json(answer(400, "channelAccessToken and a /channel/get for this device are required"));
            }
        } else if ("5".equals(code)) {
            channelId = request.param("googleUserId");
            if (empty(channelId) || empty(request.param("googleAuthCode")) || empty(request.param("googleClientId"))) {
                return StubServer.Response.json(answer(400, "googleUserId, googleAuthCode and googleClientId are required"));
            }
        } else {
            return StubServer.Response.json(answer(400, "unknown channelCode " + code));
        }

        String playerId = request.param("playerId");
        String target = request.param("targetPlayerId");
        String owner = OWNERS.get(code + ":" + channelId);
        if (!target.equals(playerId)) {
            if (!target.equals(owner)) {
                return StubServer.Response.json(answer(403, "player " + target + " does not hold this channel ID"));
            }
            return StubServer.Response.json(answer(200, "OK"));
        }
        if (owner != null && !owner.equals(playerId)) {
            return StubServer.Response.json(answer(409, "the channel ID belongs to player " + owner));
        }
        String previous = HELD.put(code + ":" + playerId, channelId);
        if (previous != null) {
            OWNERS.remove(code + ":" + previous);
        }
        OWNERS.put(code + ":" + channelId, playerId);
        JSONObject record = SessionEndpoints.player(playerId);
        synchronized (record) {
            record.put(ID_KEYS.get(code), channelId);
        }
        return StubServer.Response.json(answer(200, "OK"));
    }

    /** POST gameCode, playerId, channelCode, channelKeys (comma list), gameToken: who holds which. */
    private static synchronized StubServer.Response profiles(StubServer.Request request) throws Exception {
        JSONObject error = checkPlayer(request, "playerId", "channelCode");
        if (error != null) {
            return StubServer.Response.json(error);
        }
        String code = request.param("channelCode");
        String idKey = ID_KEYS.get(code);
        if (idKey == null) {
            return StubServer.Response.json(answer(400, "unknown channelCode " + code));
        }
        JSONArray players = new JSONArray();
        String keys = request.param("channelKeys");
        for (String key : keys == null ? new String[0] : keys.split(",")) {
            String owner = OWNERS.get(code + ":" + key.trim());
            if (owner != null) {
                players.put(new JSONObject().put("playerId", owner).put(idKey, key.trim()));
            }
        }
        return StubServer.Response.json(answer(200, "OK").put("resultData",
                new JSONObject().put("count", players.length()).put("players", players)));
    }

    /** POST gameCode, playerId, gameToken, plusScopeKey, gameScopeKey: one account per games id. */
    private static synchronized StubServer.Response googleMapping(StubServer.Request request) throws Exception {
        JSONObject error = checkPlayer(request, "playerId", "gameCode", "plusScopeKey", "gameScopeKey");
        if (error != null) {
            return StubServer.Response.json(error);
        }
        String gameScope = request.param("gameScopeKey");
        String plusScope = request.param("plusScopeKey");
        String mapped = GOOGLE_MAPPINGS.putIfAbsent(gameScope, plusScope);
        if (mapped != null && !mapped.equals(plusScope)) {
            return StubServer.Response.json(answer(409, "games id " + gameScope + " is mapped to another account"));
        }
        return StubServer.Response.json(answer(200, "OK").put("resultData",
                new JSONObject().put("plusScopeKey", plusScope).put("gameScopeKey", gameScope)));
    }

    /**
     * POST channelCode, channelId: the auth server loses the record of who holds an ID while the
     * player still names it (the inconsistency ChannelManager reports as 65537).
     */
    private static synchronized StubServer.Response forget(StubServer.Request request) throws Exception {
        String owner = OWNERS.remove(request.param("channelCode") + ":" + request.param("channelId"));
        return StubServer.Response.json(new JSONObject().put("forgotten", owner != null));
    }

    // ---- EveryZalvovan account service ----

    private static String token() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static String loginPage(StubServer.Request request, String error) {
        StringBuilder page = new StringBuilder("<html><head><title>EveryZalvovan</title></head><body>");
        if (error != null) {
            page.append("<p class=\"error\">").append(escape(error)).append("</p>");
        }
        page.append("<form method=\"post\" action=\"login\">");
        for (String hidden : new String[]{"gameCode", "locale", "trackingId", "encryptedDeviceKey", "nmDeviceKey"}) {
            page.append("<input type=\"hidden\" name=\"").append(hidden).append("\" value=\"")
                    .append(escape(request.param(hidden))).append("\"/>");
        }
        page.append("<input name=\"userId\"/><input name=\"password\" type=\"password\"/>")
                .append("<button type=\"submit\">Sign in</button></form></body></html>");
        return page.toString();
    }

    private static synchronized MemberSession newSession(Member member, String gameCode) {
        MemberSession session = new MemberSession();
        session.member = member;
        session.gameCode = gameCode;
        return session;
    }

    /**
     * GET: the sign-in page. POST userId, password, gameCode: a known member with that password,
     * or a new member under a new name, is signed in: cookies UserNumber, PublicToken and
     * PersistentToken, and a redirect to catchLogin. A wrong password shows the page again.
     */
    private static StubServer.Response login(StubServer server, StubServer.Request request) throws Exception {
        if (!"POST".equals(request.method)) {
            return StubServer.Response.html(loginPage(request, null));
        }
        String name = request.param("userId");
        String password = request.param("password");
        if (empty(name) || empty(password) || empty(request.param("gameCode"))) {
            return StubServer.Response.html(loginPage(request, "Enter your ID and password."));
        }
        Member member;
        String publicToken = token();
        String persistentToken = token();
        synchronized (ChannelEndpoints.class) {
            member = MEMBERS.get(name);
            if (member == null) {
                member = new Member();
                member.cn = String.valueOf(NEXT_CN.getAndIncrement());
                member.name = name;
                member.password = password;
                MEMBERS.put(name, member);
            } else if (!member.password.equals(password)) {
                return StubServer.Response.html(loginPage(request, "The ID or password is wrong."));
            }
            PUBLIC_TOKENS.put(publicToken, newSession(member, request.param("gameCode")));
            PERSISTENT_TOKENS.put(persistentToken, member);
        }
        StubServer.Response response = StubServer.Response.text(302, "text/html; charset=utf-8", "");
        response.headers.put("Location", server.baseUrl() + "/ez/catchLogin");
        // StubServer sends each map entry as a header, and the HTTP server files header names
        // case-blind: three spellings make three Set-Cookie lines.
        response.headers.put("Set-Cookie", "UserNumber=" + member.cn + "; Path=/");
        response.headers.put("Set-cookie", "PublicToken=" + publicToken + "; Path=/");
        response.headers.put("set-cookie", "PersistentToken=" + persistentToken + "; Path=/");
        return response;
    }

    /**
     * POST persistentSignToken, gameCode, locale, isPersisted: a stored persistent token is traded
     * for a new one and a new PublicToken; an unknown one gets errorCode 401.
     */
    private static synchronized StubServer.Response applicationSign(StubServer.Request request) throws Exception {
        Member member = PERSISTENT_TOKENS.remove(String.valueOf(request.param("persistentSignToken")));
        JSONObject response = new JSONObject();
        if (member == null || empty(request.param("gameCode"))) {
            response.put("errorCode", 401).put("errorMessage", "invalid persistent sign token");
            return StubServer.Response.json(new JSONObject().put("response", response));
        }
        String publicToken = token();
        String persistentToken = token();
        PUBLIC_TOKENS.put(publicToken, newSession(member, request.param("gameCode")));
        PERSISTENT_TOKENS.put(persistentToken, member);
        response.put("errorCode", 0).put("errorMessage", "")
                .put("cookies", new JSONObject().put("PublicToken", publicToken)
                        .put("SecureToken", new JSONObject().put("$", token())))
                .put("clients", new JSONObject().put("cn", member.cn).put("DisplayCn", member.name)
                        .put("MobileVerification", false).put("PersistentSignToken", persistentToken));
        return StubServer.Response.json(new JSONObject().put("response", response));
    }

    /** The member session of the request's PublicToken cookie, or null. */
    private static synchronized MemberSession session(StubServer.Request request) {
        String cookie = request.headers.get("cookie");
        if (cookie == null) {
            return null;
        }
        for (String pair : cookie.split(";")) {
            String[] nameValue = pair.trim().split("=", 2);
            if (nameValue.length == 2 && "PublicToken".equals(nameValue[0])) {
                return PUBLIC_TOKENS.get(nameValue[1]);
            }
        }
        return null;
    }

    private static StubServer.Response unauthorized() {
        return StubServer.Response.text(401, "application/json", "{\"error\":\"invalid PublicToken\"}");
    }

    /** PUT /v2-2/access/{gameCode}: the member now plays the game. */
    private static StubServer.Response access(StubServer.Request request) throws Exception {
        MemberSession session = session(request);
        if (session == null || !"PUT".equals(request.method)) {
            return unauthorized();
        }
        String gameCode = request.path.substring(request.path.lastIndexOf('/') + 1);
        session.gameCode = gameCode;
        return StubServer.Response.json(new JSONObject().put("cn", session.member.cn).put("gameCode", gameCode));
    }

    private static JSONObject profile(Member member) throws Exception {
        return new JSONObject().put("cn", member.cn).put("nickname", member.name)
                .put("introduceText", "").put("profileImage", "").put("profileThumbnailImage", "");
    }

    /** GET ?cn=<hex AES(cn)>: that member's profile, encrypted. */
    private static StubServer.Response myProfiles(StubServer server, StubServer.Request request) throws Exception {
        MemberSession session = session(request);
        if (session == null) {
            return unauthorized();
        }
        byte[][] keyIv = security(server, session.gameCode);
        String cn = new String(cipher(Cipher.DECRYPT_MODE, keyIv, hexToBytes(request.param("cn"))), StandardCharsets.UTF_8);
        JSONArray profiles = new JSONArray();
        synchronized (ChannelEndpoints.class) {
            for (Member member : MEMBERS.values()) {
                if (member.cn.equals(cn)) {
                    profiles.put(profile(member));
                }
            }
        }
        return encrypted(keyIv, new JSONObject().put("profiles", profiles));
    }

    /** GET: every other member, encrypted. */
    private static StubServer.Response buddies(StubServer server, StubServer.Request request) throws Exception {
        MemberSession session = session(request);
        if (session == null) {
            return unauthorized();
        }
        JSONArray buddies = new JSONArray();
        synchronized (ChannelEndpoints.class) {
            for (Member member : MEMBERS.values()) {
                if (member != session.member) {
                    buddies.put(profile(member));
                }
            }
        }
        return encrypted(security(server, session.gameCode), new JSONObject().put("buddies", buddies));
    }

    private static StubServer.Response encrypted(byte[][] keyIv, JSONObject body) throws Exception {
        byte[] data = cipher(Cipher.ENCRYPT_MODE, keyIv, body.toString().getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02X", b));
        }
        return StubServer.Response.text(200, "text/plain; charset=utf-8", hex.toString());
    }

    private static byte[] cipher(int mode, byte[][] keyIv, byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(keyIv[0], "AES"), new IvParameterSpec(keyIv[1]));
        return cipher.doFinal(input);
    }

    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * The GMC2 "security" key and iv the SDK was given: this server's constants endpoint asked
     * again with the query of the SDK's last "security" request (the SDK names its fields its own
     * way, see inventory core.md S1), or, before any, with the member's game code.
     */
    private static byte[][] security(StubServer server, String gameCode) throws Exception {
        String query = "serviceCode=security&gameCode=" + gameCode + "&zone=" + gameCode;
        List<String> log = server.getRequestLog();
        for (int i = log.size() - 1; i >= 0; i--) {
            String line = log.get(i);
            if (line.contains("/v2/commonCs/getKey?") && line.contains("serviceCode=security")) {
                query = line.substring(line.indexOf('?') + 1);
                break;
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "/v2/commonCs/getKey?" + query).openConnection();
        JSONObject answer;
        try (InputStream in = connection.getInputStream()) {
            answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
        Map<String, String> values = new HashMap<String, String>();
        JSONArray result = answer.optJSONArray("result");
        for (int i = 0; result != null && i < result.length(); i++) {
            values.put(result.getJSONObject(i).getString("key"), result.getJSONObject(i).getString("value"));
        }
        if (values.get("key") == null || values.get("iv") == null) {
            throw new IllegalStateException("no security values for " + query);
        }
        return new byte[][]{hexToBytes(values.get("key")), hexToBytes(values.get("iv"))};
    }
}
