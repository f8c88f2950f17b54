/*
 * STAND-IN: part of the stand-in server (see StubServer): the notice server (webviewUrl's notice
 * count, noticeUrl's list page), the coupon page (couponUrl) and example pages for the common web
 * view. It keeps each game's notices and the coupons each player has used, and answers from them.
 * The pages are plain HTML whose links carry the commands the SDK's web views parse
 * (nm<gameCode>://nmwebview/reward|purchase|show|run, links to other kits, commonwebshop://).
 * Notices are written and withdrawn with GET <noticeUrl>/<gameCode>/write?title= and
 * /delete?seq=<n|all>.
 */
package com.zalvovan.stubserver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;

final class WebViewEndpoints {
    /** gameCode → seq → title; a game's first request finds two notices. */
    private final Map<String, TreeMap<Integer, String>> notices = new HashMap<String, TreeMap<Integer, String>>();
    /** gameCode|userId|code of the coupons used. */
    private final Set<String> usedCoupons = new HashSet<String>();
    private final Set<String> coupons = new HashSet<String>(Arrays.asList("WELCOME", "SPRING"));

    private WebViewEndpoints() {}

    static void register(StubServer server) {
        WebViewEndpoints endpoints = new WebViewEndpoints();
        server.route("/webview/notice/count", endpoints::noticeCount);
        server.route("/notice", endpoints::notice);
        server.route("/coupon", endpoints::coupon);
        server.route("/coupon/redeem", endpoints::redeem);
        server.route("/webview/page", WebViewEndpoints::page);
    }

    private TreeMap<Integer, String> notices(String gameCode) {
        TreeMap<Integer, String> list = notices.get(gameCode);
        if (list == null) {
            list = new TreeMap<Integer, String>();
            list.put(1, "Welcome to " + gameCode);
            list.put(2, "Server maintenance on Thursday");
            notices.put(gameCode, list);
        }
        return list;
    }

    /** GET ?gameCode&amp;market → {totalCount, rtnCode}; rtnCode 1 without a game code. */
    private synchronized StubServer.Response noticeCount(StubServer.Request request) throws Exception {
        String gameCode = request.param("gameCode");
        if (gameCode == null || gameCode.isEmpty()) {
            return StubServer.Response.json(new JSONObject().put("rtnCode", 1).put("totalCount", 0));
        }
        return StubServer.Response.json(new JSONObject().put("rtnCode", 0).put("totalCount", notices(gameCode).size()));
    }

    /** /notice/&lt;gameCode&gt;/list[?newSeqs=1,2], /write?title=, /delete?seq=&lt;n|all&gt;. */
    private synchronized StubServer.Response notice(StubServer.Request request) throws Exception {
        String[] parts = request.path.split("/");
        if (parts.length != 4) {
            return StubServer.Response.text(404, "text/plain", "no such notice path: " + request.path);
        }
        String gameCode = parts[2];
        TreeMap<Integer, String> list = notices(gameCode);
        switch (parts[3]) {
            case "write": {
                int seq = list.isEmpty() ? 1 : list.lastKey() + 1;
                list.put(seq, String.valueOf(request.param("title")));
                return StubServer.Response.json(new JSONObject().put("seq", seq).put("totalCount", list.size()));
            }
            case "delete": {
                String seq = String.valueOf(request.param("seq"));
                if (seq.equals("all")) {
                    list.clear();
                } else {
                    list.remove(Integer.valueOf(seq));
                }
                return StubServer.Response.json(new JSONObject().put("totalCount", list.size()));
            }
            case "list": {
                String newSeqs = "," + request.param("newSeqs") + ",";
                StringBuilder items = new StringBuilder();
                for (Map.Entry<Integer, String> notice : list.entrySet()) {
                    items.append("<li>").append(newSeqs.contains("," + notice.getKey() + ",") ? "<b>NEW</b> " : "")
                            .append(html(notice.getValue())).append("</li>");
                }
                String scheme = "nm" + gameCode;
                return page("Notices", "<h1>Notices</h1><ul>" + items + "</ul>"
                        + link(scheme + "://nmwebview/reward?callback=noticeRewarded", "Claim the notice reward")
                        + link(scheme + "://commonwebview/show?url=" + encode(request.headers.get("host") == null ? ""
                                : "http://" + request.headers.get("host") + "/webview/page/" + gameCode + "/event"), "Open the event page")
                        + "<script>function noticeRewarded(){document.title='Rewarded';}</script>");
            }
            default:
                return StubServer.Response.text(404, "text/plain", "no such notice path: " + request.path);
        }
    }

    /** The coupon page: the player and game come from the coupon cookies (or the query). */
    private StubServer.Response coupon(StubServer.Request request) {
        String gameCode = cookieOrParam(request, "gameCode");
        String userId = cookieOrParam(request, "userId");
        return page("Coupon", "<h1>Coupon</h1><p>Player: " + html(userId) + "</p>"
                + "<form action=\"/coupon/redeem\"><input name=\"code\" placeholder=\"Coupon code\">"
                + "<input type=\"hidden\" name=\"gameCode\" value=\"" + html(gameCode) + "\">"
                + "<input type=\"hidden\" name=\"userId\" value=\"" + html(userId) + "\">"
                + "<button type=\"submit\">Redeem</button></form>");
    }

    /** A known code is applied once per player; the answer links the reward command. */
    private synchronized StubServer.Response redeem(StubServer.Request request) {
        String gameCode = cookieOrParam(request, "gameCode");
        String userId = cookieOrParam(request, "userId");
        String code = String.valueOf(request.param("code")).trim().toUpperCase();
        String answer;
        if (!coupons.contains(code)) {
            answer = "<p>Unknown coupon " + html(code) + ".</p>";
        } else if (!usedCoupons.add(gameCode + "|" + userId + "|" + code)) {
            answer = "<p>Coupon " + html(code) + " was already used.</p>";
        } else {
            answer = "<p>Coupon " + html(code) + " applied for " + html(userId) + ".</p>"
                    + link("nm" + gameCode + "://nmwebview/reward", "Take the reward");
        }
        return page("Coupon", "<h1>Coupon</h1>" + answer + link("/coupon?gameCode=" + encode(gameCode) + "&userId=" + encode(userId), "Back"));
    }

    /** /webview/page/&lt;gameCode&gt;/&lt;name&gt;: a page for CommonWebView.show with every command. */
    private static StubServer.Response page(StubServer.Request request) {
        String[] parts = request.path.split("/");
        if (parts.length != 5) {
            return StubServer.Response.text(404, "text/plain", "use /webview/page/<gameCode>/<name>");
        }
        String scheme = "nm" + parts[3];
        return page(parts[4], "<h1>" + html(parts[4]) + "</h1>"
                + link(scheme + "://nmwebview/reward?callback=rewarded", "Reward")
                + link(scheme + "://nmwebview/purchase?productCode=gem_100", "Buy 100 gems")
                + link(scheme + "://nmwebview/paste?callback=pasted", "Paste")
                + link(scheme + "://nmwebview/run?gamecode=" + parts[3], "Run the game")
                + link(scheme + "://notice/show?location=2002", "Open the notices")
                + link(scheme + "://app.event.manager/purchase?resultCode=0", "Done")
                + link("commonwebshop://click?productCode=gem_500", "Shop: 500 gems")
                + "<script>function rewarded(){document.title='Rewarded';}function pasted(t){document.title=t;}</script>");
    }

    private static String cookieOrParam(StubServer.Request request, String name) {
        String cookies = "; " + request.headers.getOrDefault("cookie", "");
        int at = cookies.indexOf("; " + name + "=");
        if (at >= 0) {
            String value = cookies.substring(at + name.length() + 3);
            return java.net.URLDecoder.decode(value.split(";")[0], StandardCharsets.UTF_8);
        }
        return String.valueOf(request.param(name));
    }

    private static StubServer.Response page(String title, String body) {
        return StubServer.Response.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(title)
                + "</title></head><body>" + body + "</body></html>");
    }

    private static String link(String href, String text) {
        return "<p><a href=\"" + html(href) + "\">" + html(text) + "</a></p>";
    }

    private static String html(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
