/*
 * STAND-IN: part of the stand-in server (see StubServer): the game review server (reviewInfoUrl,
 * reviewUrl), the agreement server (agreementUrl: location terms), the regulation server
 * (coppaUrl, buyLimitUrl: COPPA status and parent e-mail page, buy-limit level and page) and the
 * terms, privacy and location-terms pages. It keeps what players send (opinions, LBS agreements,
 * COPPA states, buy-limit levels) and answers from that. The pages are plain HTML whose links
 * carry the nm<gameCode>://nmwebview/... commands the SDK's dialogs parse. No e-mail is sent: the
 * parent's "withdraw consent" link is GET <coppaUrl>/coppa/parent?gameCode&playerId&consent=withdraw.
 * Errors are HTTP 200 with an error code in the JSON, as the SDK expects.
 */
package com.zalvovan.stubserver;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

import org.json.JSONObject;

/**
 * Serves the review, terms, location-agreement, COPPA and buy-limit endpoints from five in-memory
 * maps, each keyed by gameCode|playerId and changed only inside synchronized handlers, so nothing
 * survives the process. Tokens are only checked for being non-empty. The review texts, terms pages
 * and store packages are fixed strings, with the game code built into them. A buy-limit level is
 * the current calendar year minus the posted birth year, so age 18 gives level 2, 15 gives 1 and
 * 20 gives 0. That level lasts 365 days, after which the status endpoint answers as if nothing
 * were stored.
 */
final class ReviewTosEndpoints {
    /** The review campaign's version; the SDK keys its status and open count with it. */
    static final long REVIEW_VERSION = 3;
    /** The ask dialog shows on the 1st, 4th, 7th ... show. */
    static final int REVIEW_ACCESS_COUNT = 3;
    static final int COPPA_CHILD_AND_AGREED = 4;
    static final int COPPA_CHILD_AND_PARENT_CANCELED = 5;
    static final long YEAR_MS = 365L * 24 * 60 * 60 * 1000;

    private final String base;
    /** gameCode|playerId → LBS agreed. */
    private final Map<String, Boolean> lbsAgreements = new HashMap<String, Boolean>();
    /** gameCode|playerId → COPPA state. */
    private final Map<String, Integer> coppaStates = new HashMap<String, Integer>();
    /** gameCode|playerId → parent's e-mail. */
    private final Map<String, String> parentEmails = new HashMap<String, String>();
    /** gameCode|playerId → {userLevel, expiration}. */
    private final Map<String, long[]> buyLimits = new HashMap<String, long[]>();
    /** gameCode|playerId → last opinion sent from the review page. */
    private final Map<String, String> opinions = new HashMap<String, String>();

    private ReviewTosEndpoints(String base) {
        this.base = base;
    }

    static void register(StubServer server) {
        String base = server.baseUrl();
        server.constant("termsOfServiceURL", base + "/terms/service");
        server.constant("privacyPolicyURL", base + "/terms/privacy");
        server.constant("termsOfLBSURL", base + "/terms/lbs");
        server.constant("agreementUrl", base + "/agreement");
        server.constant("coppaUrl", base + "/regulations");
        server.constant("buyLimitUrl", base + "/regulations");
        server.constant("useCoppa", "true");
        server.constant("useBuyLimit", "true");
        // Country → age of consent (Korea's is 14).
        server.constant("coppaCountries", "{\"KR\":14,\"US\":13}");
        server.constant("buyLimitCountries", "KR");

        ReviewTosEndpoints endpoints = new ReviewTosEndpoints(base);
        server.route("/reviewinfo/v2/goodReview", endpoints::goodReview);
        server.route("/reviewinfo/images", request -> image());
        server.route("/review/reply", endpoints::reply);
        server.route("/terms", ReviewTosEndpoints::terms);
        server.route("/agreement/lbs/agreement", endpoints::lbsAgreement);
        server.route("/regulations/v1/coppa/status", endpoints::coppaStatus);
        server.route("/regulations/coppa", endpoints::coppaPage);
        server.route("/regulations/v1/buylimit/user", endpoints::buyLimitUser);
        server.route("/regulations/buylimit", endpoints::buyLimitPage);
    }

    // ---- game review -------------------------------------------------------------------------

    /**
     * GET ?channelCode&serviceCode&userKey&kitVersion with header gameToken: the review campaign of
     * the game asked for, its store package made from the game code.
     */
    private StubServer.Response goodReview(StubServer.Request request) throws Exception {
        String gameCode = request.param("serviceCode");
        if (isEmpty(request.headers.get("gametoken"))) {
            return json("errorCode", 401, "errorMessage", "gameToken header missing");
        }
        if (isEmpty(gameCode) || isEmpty(request.param("userKey"))) {
            return json("errorCode", 400, "errorMessage", "serviceCode and userKey are required");
        }
        String language = request.headers.get("accept-language");
        String locale = isEmpty(language) ? "en_US" : language.split(",")[0].trim().replace('-', '_');
        JSONObject reply = new JSONObject()
                .put("errorCode", 0).put("errorMessage", "")
                .put("title", "Enjoying " + gameCode + "?")
                .put("description", "Rate us in the store\\nand get 100 gems.")
                .put("buttonMarket", "Rate now").put("buttonOpinion", "Send an opinion")
                .put("buttonLater1", "Later").put("buttonLater2", "Do not show again")
                .put("rewardTitle", "Thank you!").put("rewardDesc", "100 gems are on their way.")
                .put("buttonClose", "OK")
                .put("marketUrl", new JSONObject().put("googlePackage", "com.zalvovan." + gameCode)
                        .put("tStorePackage", "onestore://common/product/com.zalvovan." + gameCode))
                .put("bgImgUrl", base + "/reviewinfo/images/" + gameCode + "_review_bg.png")
                .put("version", REVIEW_VERSION).put("locale", locale)
                .put("accessCount", REVIEW_ACCESS_COUNT).put("open", true);
        return StubServer.Response.json(reply);
    }

    /** /review/reply/<gameCode>/<channel>: GET the opinion form, POST it (playerId, opinion). */
    private synchronized StubServer.Response reply(StubServer.Request request) {
        String[] parts = request.path.split("/");
        String gameCode = parts.length > 3 ? parts[3] : "";
        if ("POST".equals(request.method)) {
            String opinion = request.param("opinion");
            if (isEmpty(opinion)) {
                return page("Your opinion", "<p>Please write something.</p>");
            }
            opinions.put(gameCode + "|" + request.param("playerId"), opinion);
            return page("Thank you", "<p>Thank you for your opinion. Go back to the game to get your reward.</p>");
        }
        return page("Your opinion", "<form method=\"post\" action=\"" + request.path + "\">"
                + "<input type=\"hidden\" name=\"playerId\" value=\"" + attr(request.param("playerId")) + "\">"
                + "<textarea name=\"opinion\" rows=\"6\" cols=\"30\"></textarea><br>"
                + "<input type=\"submit\" value=\"Send\"></form>");
    }

    /** A solid 64x32 picture: the review dialog's background. */
    private static StubServer.Response image() throws Exception {
        return StubServer.Response.png(64, 32, 0x3F51B5);
    }

    // ---- terms pages ---------------------------------------------------------------------------

    private static StubServer.Response terms(StubServer.Request request) {
        switch (request.path) {
            case "/terms/service":
                return page("Terms of Service", "<h1>Terms of Service</h1><p>1. You may play the game.</p>"
                        + "<p>2. Be kind to other players.</p><p>Effective 2024-01-01.</p>");
            case "/terms/privacy":
                return page("Privacy Policy", "<h1>Privacy Policy</h1><p>We keep your player ID and game progress.</p>"
                        + "<p>Effective 2024-01-01.</p>");
            case "/terms/lbs":
                return page("Terms of Location-Based Service", "<h1>Terms of Location-Based Service</h1>"
                        + "<p>The game uses your location to find players near you.</p>");
            default:
                return StubServer.Response.text(404, "text/plain", "no such page: " + request.path);
        }
    }

    // ---- location terms ------------------------------------------------------------------------

    /**
     * GET ?playerId&gameToken&gameCode: errorCode 0 when the player has agreed, 30001 when not.
     * POST {playerId, gameToken, gameCode}: records the agreement.
     */
    private synchronized StubServer.Response lbsAgreement(StubServer.Request request) throws Exception {
        String playerId;
        String gameCode;
        String gameToken;
        if ("POST".equals(request.method)) {
            JSONObject body = new JSONObject(request.bodyText());
            playerId = body.optString("playerId");
            gameCode = body.optString("gameCode");
            gameToken = body.optString("gameToken");
        } else {
            playerId = request.param("playerId");
            gameCode = request.param("gameCode");
            gameToken = request.param("gameToken");
        }
        if (isEmpty(playerId) || isEmpty(gameCode) || isEmpty(gameToken)) {
            return json("errorCode", 40001, "errorMessage", "playerId, gameCode and gameToken are required");
        }
        String key = gameCode + "|" + playerId;
        if ("POST".equals(request.method)) {
            lbsAgreements.put(key, true);
            return json("errorCode", 0, "errorMessage", "");
        }
        return lbsAgreements.containsKey(key) ? json("errorCode", 0, "errorMessage", "")
                : json("errorCode", 30001, "errorMessage", "not agreed yet");
    }

    // ---- COPPA ---------------------------------------------------------------------------------

    /** GET ?playerId&gameCode: 200 with the stored state, 1000 when the player is not a known child. */
    private synchronized StubServer.Response coppaStatus(StubServer.Request request) throws Exception {
        if (isEmpty(request.param("playerId")) || isEmpty(request.param("gameCode"))) {
            return json("resultCode", 400, "resultMessage", "playerId and gameCode are required");
        }
        Integer state = coppaStates.get(request.param("gameCode") + "|" + request.param("playerId"));
        if (state == null) {
            return json("resultCode", 1000, "resultMessage", "no consent record");
        }
        return StubServer.Response.json(new JSONObject().put("resultCode", 200)
                .put("resultData", new JSONObject().put("state", state)));
    }

    /**
     * /coppa?gameCode&playerId&language&countryCode&coppaAge: the parent e-mail form.
     * POST /coppa/email (gameCode, playerId, email): records the child as waiting for the parent
     * (state 4) and answers with the page's nmwebview/coppa?result=sent command.
     * /coppa/parent?gameCode&playerId&consent=withdraw: the parent's link (state 5).
     */
    private synchronized StubServer.Response coppaPage(StubServer.Request request) {
        String gameCode = request.param("gameCode");
        String playerId = request.param("playerId");
        if (isEmpty(gameCode) || isEmpty(playerId)) {
            return page("Error", "<p>gameCode and playerId are required.</p>");
        }
        String key = gameCode + "|" + playerId;
        String command = "nm" + gameCode + "://nmwebview/coppa?result=";
        switch (request.path) {
            case "/regulations/coppa/email": {
                String email = request.param("email");
                if (isEmpty(email) || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    return coppaForm(gameCode, playerId, "<p class=\"error\">Please enter a valid e-mail address.</p>");
                }
                parentEmails.put(key, email);
                coppaStates.put(key, COPPA_CHILD_AND_AGREED);
                return page("E-mail sent", "<p>We sent an e-mail to " + attr(email) + ". Your parent can withdraw"
                        + " consent from it at any time.</p><p><a id=\"done\" href=\"" + command + "sent\">Continue</a></p>");
            }
            case "/regulations/coppa/parent": {
                if (!parentEmails.containsKey(key)) {
                    return page("Error", "<p>No consent request for this player.</p>");
                }
                if ("withdraw".equals(request.param("consent"))) {
                    coppaStates.put(key, COPPA_CHILD_AND_PARENT_CANCELED);
                    return page("Consent withdrawn", "<p>Consent has been withdrawn.</p>");
                }
                return page("Consent kept", "<p>Consent is kept.</p>");
            }
            default:
                return coppaForm(gameCode, playerId, "");
        }
    }

    private StubServer.Response coppaForm(String gameCode, String playerId, String message) {
        return page("Ask a parent", "<h1>Ask a parent</h1>" + message
                + "<p>You need a parent's permission to play. Enter your parent's e-mail address.</p>"
                + "<form method=\"post\" action=\"" + base + "/regulations/coppa/email\">"
                + "<input type=\"hidden\" name=\"gameCode\" value=\"" + attr(gameCode) + "\">"
                + "<input type=\"hidden\" name=\"playerId\" value=\"" + attr(playerId) + "\">"
                + "<input type=\"email\" name=\"email\"> <input type=\"submit\" value=\"Send\"></form>"
                + "<p><a id=\"cancel\" href=\"nm" + gameCode + "://nmwebview/coppa?result=cancel\">Not now</a></p>");
    }

    // ---- buy limit -----------------------------------------------------------------------------

    /** GET ?playerId&gameCode: 200 with the stored level and expiry, 1000 when the player has none. */
    private synchronized StubServer.Response buyLimitUser(StubServer.Request request) throws Exception {
        if (isEmpty(request.param("playerId")) || isEmpty(request.param("gameCode"))) {
            return json("resultCode", 400, "resultMessage", "playerId and gameCode are required");
        }
        long[] limit = buyLimits.get(request.param("gameCode") + "|" + request.param("playerId"));
        if (limit == null || limit[1] < System.currentTimeMillis()) {
            return json("resultCode", 1000, "resultMessage", "no age on record");
        }
        return StubServer.Response.json(new JSONObject().put("resultCode", 200)
                .put("resultData", new JSONObject().put("userLevel", limit[0]).put("expiration", limit[1])));
    }

    /**
     * /buylimit?gameCode&playerId&language&gameToken: the birth-year form. POST /buylimit/age
     * (gameCode, playerId, gameToken, birthYear): stores the level (0: 20 or older, 1: under 16,
     * 2: 16 to 19) for a year and answers with the page's sendlog and buylimit commands.
     */
    private synchronized StubServer.Response buyLimitPage(StubServer.Request request) throws Exception {
        String gameCode = request.param("gameCode");
        String playerId = request.param("playerId");
        String gameToken = request.param("gameToken");
        if (isEmpty(gameCode) || isEmpty(playerId) || isEmpty(gameToken)) {
            return page("Error", "<p>Please sign in first.</p>");
        }
        String hidden = "<input type=\"hidden\" name=\"gameCode\" value=\"" + attr(gameCode) + "\">"
                + "<input type=\"hidden\" name=\"playerId\" value=\"" + attr(playerId) + "\">"
                + "<input type=\"hidden\" name=\"gameToken\" value=\"" + attr(gameToken) + "\">";
        String form = "<form method=\"post\" action=\"" + base + "/regulations/buylimit/age\">" + hidden
                + "Year of birth: <input type=\"number\" name=\"birthYear\"> <input type=\"submit\" value=\"Confirm\"></form>";
        if (!"/regulations/buylimit/age".equals(request.path)) {
            return page("Purchase limit", "<h1>How old are you?</h1><p>Purchases are limited by age.</p>" + form);
        }

        int birthYear;
        try {
            birthYear = Integer.parseInt(request.param("birthYear"));
        } catch (NumberFormatException e) {
            birthYear = -1;
        }
        int age = Calendar.getInstance().get(Calendar.YEAR) - birthYear;
        if (birthYear < 1900 || age < 0) {
            return page("Purchase limit", "<p class=\"error\">Please enter your year of birth.</p>" + form);
        }
        int level = age >= 20 ? 0 : age < 16 ? 1 : 2;
        long expiration = System.currentTimeMillis() + YEAR_MS;
        buyLimits.put(gameCode + "|" + playerId, new long[]{level, expiration});

        String scheme = "nm" + gameCode + "://nmwebview/";
        String logDes = new JSONObject().put("serviceGroupCode", "BUYLIMIT").put("serviceCode", "TermsOfServiceKit")
                .put("eventType", "SELECT_AGE").put("level", level).toString();
        return page("Purchase limit", "<body onload=\"location.href=document.getElementById('log').href\">"
                + "<p>Your purchase limit level is " + level + ".</p>"
                + "<a id=\"log\" style=\"display:none\" href=\"" + scheme + "sendlog?logId=401&amp;logDetailId=2&amp;logDes="
                + URLEncoder.encode(logDes, StandardCharsets.UTF_8) + "\"></a>"
                + "<p><a id=\"done\" href=\"" + scheme + "buylimit?level=" + level + "&amp;expire=" + expiration
                + "\">Continue</a></p>");
    }

    // ---- helpers -------------------------------------------------------------------------------

    private static StubServer.Response json(String codeKey, int code, String messageKey, String message) throws Exception {
        return StubServer.Response.json(new JSONObject().put(codeKey, code).put(messageKey, message));
    }

    private static StubServer.Response page(String title, String body) {
        return StubServer.Response.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head>" + (body.startsWith("<body") ? body : "<body>" + body) + "</body></html>");
    }

    private static String attr(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(typeBytes);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
