/*
 * STAND-IN: part of the stand-in server (see StubServer): the promotion pop-up and customer-support
 * endpoints. The promotion list (both SDK versions read the same one, GET <marblePopUrl>), the
 * promotion pages, banners and images it points at, the attribution click of a cross promotion,
 * the customer-support (consult) page and its multipart upload.
 */
package com.zalvovan.stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


import org.json.JSONArray;
import org.json.JSONObject;

final class PromotionEndpoints {

    /** One promotion the server runs: where the game shows it, its kind and its order. */
    private static final class Campaign {
        final int seq;
        final int location;
        final boolean image;
        final int priority;
        final boolean todayOption;
        final int adKey;
        final String targetGameCode;

        Campaign(int seq, int location, boolean image, int priority, boolean todayOption, int adKey, String targetGameCode) {
            this.seq = seq;
            this.location = location;
            this.image = image;
            this.priority = priority;
            this.todayOption = todayOption;
            this.adKey = adKey;
            this.targetGameCode = targetGameCode;
        }
    }

    /**
     * The campaigns, by the locations the game registers: 1..1000 belong to the first SDK version
     * (core), 3001 (MAIN), 3002 (EVENT), 3003 (ETC) to the second (nmplugin.xml). Priority 0 marks a
     * cross promotion of another game.
     */
    private final List<Campaign> campaigns = new ArrayList<Campaign>();
    /** Uploads received per user id, newest last. */
    private final Map<String, List<JSONObject>> uploads = new HashMap<String, List<JSONObject>>();
    /** Attribution clicks counted per target game code. */
    private final Map<String, Integer> clicks = new HashMap<String, Integer>();
    private final String base;

    private PromotionEndpoints(String base) {
        this.base = base;
        campaigns.add(new Campaign(101, 1, false, 2, true, 0, null));
        campaigns.add(new Campaign(102, 1, true, 1, true, 0, null));
        campaigns.add(new Campaign(103, 2, false, 0, false, 7001, "zalvoquest"));
        campaigns.add(new Campaign(301, 3001, false, 1, true, 0, null));
        campaigns.add(new Campaign(302, 3002, false, 2, true, 0, null));
        campaigns.add(new Campaign(303, 3002, false, 1, true, 0, null));
        campaigns.add(new Campaign(304, 3003, true, 1, true, 0, null));
    }

    static void register(StubServer server) {
        PromotionEndpoints endpoints = new PromotionEndpoints(server.baseUrl());
        server.route("/marblepop", endpoints::list);
        server.route("/marblepop/page", endpoints::page);
        server.route("/marblepop/banner", endpoints::banner);
        server.route("/marblepop/image", endpoints::image);
        server.route("/attribution/ver1/app/click", endpoints::appClick);
        server.route("/consult", endpoints::consult);
        server.route("/consult/upload", endpoints::upload);
    }

    /**
     * GET ?gameCode&version&market&userId&platform: {"resCode":0,"webView":{"webViews":[…]}}, one
     * entry per campaign. Web entries point at a page made for that player; image entries at a
     * banner page whose images the SDK caches.
     */
    private StubServer.Response list(StubServer.Request request) throws Exception {
        String gameCode = request.param("gameCode");
        String userId = request.param("userId");
        if (!"/marblepop".equals(request.path) || isEmpty(gameCode) || isEmpty(userId) || "null".equals(userId)) {
            return StubServer.Response.text(400, "application/json", new JSONObject()
                    .put("resCode", 1).put("errorMessage", "gameCode and userId are required").toString());
        }
        JSONArray webViews = new JSONArray();
        for (Campaign campaign : campaigns) {
            String fileUrl = campaign.image
                    ? base + "/marblepop/banner/" + gameCode + "-" + campaign.location + "-" + campaign.seq + ".html"
                    : base + "/marblepop/page/" + gameCode + "/" + userId + "/" + campaign.location + "-" + campaign.seq + ".html";
            JSONObject entry = new JSONObject()
                    .put("seq", campaign.seq)
                    .put("fileUrl", fileUrl)
                    .put("webViewTypeCd", campaign.image ? "0" : "1")
                    .put("webViewLoc", campaign.location)
                    .put("priority", campaign.priority)
                    .put("todayEnableFlag", campaign.todayOption ? "Y" : "N")
                    .put("segmentInfo", new JSONObject().put("csId", campaign.location)
                            .put("hId", campaign.seq).put("sId", Math.abs((long) userId.hashCode())));
            if (campaign.adKey != 0) {
                entry.put("adKey", campaign.adKey).put("targetGameCode", campaign.targetGameCode);
            }
            webViews.put(entry);
        }
        return StubServer.Response.json(new JSONObject().put("resCode", 0)
                .put("webView", new JSONObject().put("webViews", webViews)));
    }

    /** /marblepop/page/<gameCode>/<userId>/<location>-<seq>.html: a promotion page with its links. */
    private StubServer.Response page(StubServer.Request request) {
        String[] parts = request.path.split("/");
        if (parts.length != 6 || !parts[5].endsWith(".html")) {
            return StubServer.Response.text(404, "text/plain", "no such page: " + request.path);
        }
        String gameCode = parts[3];
        String userId = parts[4];
        String name = parts[5].substring(0, parts[5].length() - ".html".length());
        int location = Integer.parseInt(name.substring(0, name.indexOf('-')));
        String self = base + request.path;
        StringBuilder links = new StringBuilder();
        if (location < 1000) {
            // The first version's link rules.
            link(links, "http://receiveRewardOk?action=" + self, "Receive the reward");
            link(links, "http://[selfLink]" + self + "?again=1", "Open here");
            link(links, "http://[userIdLink]" + self, "Open here with my user id");
            link(links, "http://[blankLink]" + self, "Open in the browser");
            link(links, "http://[run]zalvoquest", "Run or install Zalvo Quest");
        } else {
            // The second version's page commands, nm<gameCode>://nmwebview/….
            String scheme = "nm" + gameCode + "://nmwebview";
            link(links, scheme + "/reward?callback=onReward", "Receive the reward");
            link(links, scheme + "/purchase?productCode=gem_pack_" + name + "&callback=onPurchase", "Buy the gem pack");
            link(links, scheme + "/paste?callback=onPaste", "Paste a coupon");
            link(links, scheme + "/run?gamecode=zalvoquest", "Run or install Zalvo Quest");
        }
        return StubServer.Response.html("<html><head><title>Promotion " + name + "</title>"
                + "<script>function onReward(){document.getElementById('out').innerText='rewarded';}"
                + "function onPurchase(code,product,message){document.getElementById('out').innerText=code+' '+product+' '+message;}"
                + "function onPaste(text){document.getElementById('out').innerText=text;}</script></head>"
                + "<body><h1>Promotion " + name + "</h1><p>For player " + escape(userId) + " of " + escape(gameCode)
                + " at location " + location + ".</p>" + links + "<p id=\"out\"></p></body></html>");
    }

    /**
     * /marblepop/banner/<gameCode>-<location>-<seq>.html: an image page. The SDK pairs the i-th
     * <img src> with the i-th <a href>, in exactly this form.
     */
    private StubServer.Response banner(StubServer.Request request) {
        String name = request.path.substring("/marblepop/banner/".length());
        if (!name.endsWith(".html") || name.contains("/")) {
            return StubServer.Response.text(404, "text/plain", "no such banner: " + request.path);
        }
        name = name.substring(0, name.length() - ".html".length());
        String landing = base + "/marblepop/page/" + name.substring(0, name.indexOf('-')) + "/banner/" + name.substring(name.indexOf('-') + 1) + ".html";
        return StubServer.Response.html("<html><body>"
                + "<a href=\"http://[selfLink]" + landing + "\"><img src=\"" + base + "/marblepop/image/" + name + "-1.png\"></a>"
                + "<a href=\"http://[blankLink]" + landing + "\"><img src=\"" + base + "/marblepop/image/" + name + "-2.png\"></a>"
                + "</body></html>");
    }

    /** /marblepop/image/<name>.png: a 640x360 PNG in a color made from the name. */
    private StubServer.Response image(StubServer.Request request) throws Exception {
        String name = request.path.substring("/marblepop/image/".length());
        if (!name.endsWith(".png") || name.contains("/")) {
            return StubServer.Response.text(404, "text/plain", "no such image: " + request.path);
        }
        return StubServer.Response.png(640, 360, name.hashCode() & 0x7F7F7F);
    }

    /**
     * GET /attribution/ver1/app/click?targetGameCode&adKey&deviceKey&platformAdId&channelUserId&userId:
     * counts the click for the target game and answers its number.
     */
    private synchronized StubServer.Response appClick(StubServer.Request request) throws Exception {
        String target = request.param("targetGameCode");
        String adKey = request.param("adKey");
        if (isEmpty(target) || isEmpty(adKey) || "0".equals(adKey)) {
            return StubServer.Response.text(400, "application/json", new JSONObject()
                    .put("resCode", 1).put("errorMessage", "targetGameCode and adKey are required").toString());
        }
        int count = clicks.merge(target, 1, Integer::sum);
        return StubServer.Response.json(new JSONObject().put("resCode", 0)
                .put("targetGameCode", target).put("adKey", Integer.parseInt(adKey)).put("clicks", count));
    }

    /**
     * GET /consult?urlparam=<home|faq|consult|guide|myList>&gameCode&userId&…: the support page for
     * that player. It offers the upload (through the SDK's ZalvovanS.openFileChooser) and lists the
     * player's uploads.
     */
    private synchronized StubServer.Response consult(StubServer.Request request) {
        String page = request.param("urlparam");
        String gameCode = request.param("gameCode");
        String userId = request.param("userId");
        if (!"/consult".equals(request.path) || isEmpty(page) || isEmpty(gameCode) || isEmpty(userId)) {
            return StubServer.Response.text(400, "text/html; charset=utf-8",
                    "<html><body><h1>Bad request</h1><p>urlparam, gameCode and userId are required.</p></body></html>");
        }
        String params = "{\"gameCode\":\"" + escape(gameCode) + "\",\"userId\":\"" + escape(userId) + "\",\"page\":\"" + escape(page) + "\"}";
        String restrictions = "{\"extensions\":[\"png\",\"jpg\",\"jpeg\",\"gif\"],\"maxSize\":5242880,\"maxCount\":1,\"restrictionsAlertYn\":\"Y\"}";
        StringBuilder list = new StringBuilder("<ul id=\"uploads\">");
        for (JSONObject upload : uploads.getOrDefault(userId, new ArrayList<JSONObject>())) {
            list.append("<li>").append(escape(upload.optString("fileName"))).append(" (")
                    .append(upload.optInt("size")).append(" bytes)</li>");
        }
        list.append("</ul>");
        return StubServer.Response.html("<html><head><title>Customer support: " + escape(page) + "</title>"
                + "<script>function upload(){ZalvovanS.openFileChooser('" + base + "/consult/upload','" + params
                + "','" + restrictions + "','onUploaded');}"
                + "function onUploaded(code,body){document.getElementById('out').innerText=code+' '+body;}</script></head>"
                + "<body><h1>Customer support: " + escape(page) + "</h1><p>Player " + escape(userId) + " of "
                + escape(gameCode) + ", store " + escape(String.valueOf(request.param("store"))) + ".</p>"
                + "<button onclick=\"upload()\">Attach a screenshot</button><p id=\"out\"></p>"
                + "<h2>Your uploads</h2>" + list + "</body></html>");
    }

    /**
     * POST /consult/upload, multipart/form-data: the part "files" (the file) and one part per page
     * parameter (userId is required). Keeps the upload and answers what it received.
     */
    private synchronized StubServer.Response upload(StubServer.Request request) throws Exception {
        String contentType = String.valueOf(request.headers.get("content-type"));
        Matcher boundary = Pattern.compile("boundary=(.+)$").matcher(contentType);
        if (!"POST".equals(request.method) || !contentType.startsWith("multipart/form-data") || !boundary.find()) {
            return StubServer.Response.text(400, "application/json",
                    new JSONObject().put("resCode", 1).put("errorMessage", "multipart POST expected").toString());
        }
        Map<String, String> fields = new LinkedHashMap<String, String>();
        JSONObject file = null;
        String body = new String(request.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote("--" + boundary.group(1).trim()))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (part.startsWith("--") || headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            Matcher type = Pattern.compile("(?i)Content-Type:\\s*(\\S+)").matcher(headers);
            if (!name.find()) {
                continue;
            }
            if ("files".equals(name.group(1)) && fileName.find()) {
                file = new JSONObject().put("fileName", fileName.group(1)).put("size", content.length())
                        .put("contentType", type.find() ? type.group(1) : "application/octet-stream");
            } else {
                fields.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        String userId = fields.get("userId");
        if (file == null || isEmpty(userId)) {
            return StubServer.Response.text(400, "application/json",
                    new JSONObject().put("resCode", 1).put("errorMessage", "a files part and userId are required").toString());
        }
        uploads.computeIfAbsent(userId, key -> new ArrayList<JSONObject>()).add(file);
        return StubServer.Response.json(new JSONObject(file.toString()).put("resCode", 0)
                .put("fields", new JSONObject(fields)).put("uploads", uploads.get(userId).size()));
    }

    private static void link(StringBuilder html, String href, String text) {
        html.append("<p><a href=\"").append(href).append("\">").append(text).append("</a></p>");
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
}
