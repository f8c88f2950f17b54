/*
 * STAND-IN: part of the stand-in server (see StubServer): the push server's endpoints under
 * pushUrl (<base>/push) and columbusPushUrl (<base>/columbuspush). It keeps the devices, the allow
 * settings and the in-game messages as they are sent and answers from that state. It delivers no
 * push to any device (Google's messaging is not to be had here); GET <base>/push/v2/messages/ingame
 * ?userKey=<player> shows what was sent to a player; <base>/push/image/<name>.png serves a push's
 * image (a PNG in a color made from the name).
 */
package com.zalvovan.stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;


/**
 * Routes requests under the two push prefixes and the image path to handlers that share three
 * in-memory maps and a message list, so every device, allow setting and message exists only in
 * this object and is gone when the process ends. Devices are keyed by serviceCode|deviceKey,
 * posted allow flags by serviceCode|registrationId|userKey, and world codes by
 * serviceCode|registrationId. An allow read first uses posted flags and otherwise falls back to
 * the matching device's pushAllowFlag. The token checks only test that a gametoken header is
 * present and non-empty, so any non-empty value is accepted.
 */
final class PushEndpoints {
    /** The allow code of a new world or player: notice and game on, night off (the SDK's default too). */
    static final int DEFAULT_CODE = 1000110;

    /** serviceCode|deviceKey → the device's pushInformation as last sent, plus gameVersion. */
    private final Map<String, JSONObject> devices = new LinkedHashMap<String, JSONObject>();
    /** serviceCode|registrationId|userKey → {notice, game, night}. */
    private final Map<String, boolean[]> allows = new HashMap<String, boolean[]>();
    /** serviceCode|registrationId → world → allow code. */
    private final Map<String, Map<String, Integer>> worlds = new HashMap<String, Map<String, Integer>>();
    private final List<JSONObject> messages = new ArrayList<JSONObject>();

    private PushEndpoints() {}

    static void register(StubServer server) {
        PushEndpoints push = new PushEndpoints();
        server.route("/push", push::push);
        server.route("/columbuspush", push::columbus);
        server.route("/push/image", PushEndpoints::image);
    }

    private synchronized StubServer.Response push(StubServer.Request request) throws Exception {
        String path = request.path.substring("/push".length());
        boolean get = "GET".equals(request.method);
        if ("/v3.1/devices".equals(path) && "POST".equals(request.method)) {
            return postDevice(request);
        } else if ("/v3/devices".equals(path) && get) {
            JSONObject device = devices.get(request.param("serviceCode") + "|" + request.param("deviceKey"));
            return device == null ? error("errorCode", 404, "no such device")
                    : StubServer.Response.json(new JSONObject().put("errorCode", 0).put("device", device));
        } else if ("/v3/devices".equals(path) && "DELETE".equals(request.method)) {
            JSONObject info = new JSONObject(request.bodyText()).getJSONObject("pushInformation");
            boolean removed = devices.remove(info.optString("serviceCode") + "|" + info.optString("deviceKey")) != null;
            return removed ? ok("errorCode") : error("errorCode", 404, "no such device");
        } else if ("/v1/push/allow".equals(path) && get) {
            return getAllow(request.param("serviceCode"), request.param("registrationId"), request.param("userKey"));
        } else if ("/v1/push/allow".equals(path) && "POST".equals(request.method)) {
            return postAllow(request);
        } else if ("/v2/messages/ingame".equals(path) && "POST".equals(request.method)) {
            return postMessage(request);
        } else if ("/v2/messages/ingame".equals(path) && get) {
            JSONArray to = new JSONArray();
            for (JSONObject message : messages) {
                if (contains(message.getJSONArray("targetUserList"), request.param("userKey"))) {
                    to.put(message);
                }
            }
            return StubServer.Response.json(new JSONObject().put("errorCode", 0).put("messages", to));
        }
        return StubServer.Response.text(404, "text/plain", "no such push endpoint: " + request.method + " " + request.path);
    }

    /** {pushInformation:{serviceCode, deviceKey, pushRegistrationID, userKey, pushAllowFlag, operateType}}, NMWorld header. */
    private StubServer.Response postDevice(StubServer.Request request) throws Exception {
        if (empty(request.headers.get("gametoken"))) {
            return error("errorCode", 401, "gameToken is required");
        }
        JSONObject info = new JSONObject(request.bodyText()).getJSONObject("pushInformation");
        String serviceCode = info.optString("serviceCode");
        String registrationId = info.optString("pushRegistrationID");
        String operateType = info.optString("operateType");
        String world = request.headers.get("nmworld");
        for (String key : new String[]{"serviceCode", "deviceKey", "pushRegistrationID", "userKey"}) {
            if (empty(info.optString(key))) {
                return error("errorCode", 400, key + " is required");
            }
        }
        String deviceId = serviceCode + "|" + info.getString("deviceKey");
        Map<String, Integer> deviceWorlds = worldsOf(serviceCode, registrationId);
        if ("U".equalsIgnoreCase(operateType)) {
            devices.put(deviceId, info.put("gameVersion", request.headers.get("gameversion")));
            if (!empty(world) && !deviceWorlds.containsKey(world)) {
                deviceWorlds.put(world, DEFAULT_CODE);
            }
        } else if ("D".equalsIgnoreCase(operateType)) {
            if (!empty(world)) {
                deviceWorlds.remove(world);
            } else {
                devices.remove(deviceId);
            }
        } else {
            return error("errorCode", 400, "operateType must be U or D");
        }
        return ok("errorCode");
    }

    private StubServer.Response getAllow(String serviceCode, String registrationId, String userKey) throws Exception {
        if (empty(registrationId) || empty(userKey)) {
            return error("success", 400, "registrationId and userKey are required");
        }
        boolean[] allow = allowOf(serviceCode, registrationId, userKey);
        if (allow == null) {
            return error("success", 404, "no such device");
        }
        JSONObject resultData = new JSONObject().put("allowNoticePush", allow[0])
                .put("allowGamePush", allow[1]).put("allowNightNoticePush", allow[2]);
        return StubServer.Response.json(new JSONObject().put("success", true).put("resultData", resultData));
    }

    /** The settings posted for this registration and player, else those of its device's pushAllowFlag, else null. */
    private boolean[] allowOf(String serviceCode, String registrationId, String userKey) {
        boolean[] allow = allows.get(serviceCode + "|" + registrationId + "|" + userKey);
        if (allow != null) {
            return allow.clone();
        }
        for (JSONObject device : devices.values()) {
            if (registrationId.equals(device.optString("pushRegistrationID"))
                    && userKey.equals(device.optString("userKey"))
                    && serviceCode.equals(device.optString("serviceCode"))) {
                allow = decode(device.optInt("pushAllowFlag"));
            }
        }
        return allow;
    }

    /** Only the fields sent change; the others keep their stored (or device) value. */
    private StubServer.Response postAllow(StubServer.Request request) throws Exception {
        if (empty(request.headers.get("gametoken"))) {
            return error("success", 401, "gameToken is required");
        }
        JSONObject body = new JSONObject(request.bodyText());
        String serviceCode = body.optString("serviceCode");
        String registrationId = body.optString("registrationId");
        String userKey = body.optString("userKey");
        String key = serviceCode + "|" + registrationId + "|" + userKey;
        if (empty(registrationId) || empty(userKey)) {
            return error("success", 400, "registrationId and userKey are required");
        }
        boolean[] allow = allowOf(serviceCode, registrationId, userKey);
        if (allow == null) {
            allow = decode(DEFAULT_CODE);
        }
        String[] names = {"allowNoticePush", "allowGamePush", "allowNightNoticePush"};
        for (int i = 0; i < names.length; i++) {
            allow[i] = body.optBoolean(names[i], allow[i]);
        }
        allows.put(key, allow);
        return ok("success");
    }

    /** {senderType, channelCode, serviceCode, userKey, payload:{alert,...}, targetUserList[, reserveDate]}. */
    private StubServer.Response postMessage(StubServer.Request request) throws Exception {
        if (empty(request.headers.get("gametoken"))) {
            return error("errorCode", 401, "gameToken is required");
        }
        JSONObject body = new JSONObject(request.bodyText());
        JSONArray targets = body.optJSONArray("targetUserList");
        JSONObject payload = body.optJSONObject("payload");
        if (targets == null || targets.length() == 0) {
            return error("errorCode", 400, "targetUserList is required");
        }
        if (payload == null || empty(payload.optString("alert"))) {
            return error("errorCode", 400, "payload.alert is required");
        }
        int registered = 0;
        for (JSONObject device : devices.values()) {
            if (device.optString("serviceCode").equals(body.optString("serviceCode"))
                    && contains(targets, device.optString("userKey"))) {
                registered++;
            }
        }
        body.put("messageId", messages.size() + 1).put("receivedAt", System.currentTimeMillis());
        messages.add(body);
        return StubServer.Response.json(new JSONObject().put("errorCode", 0).put("errorMessage", "")
                .put("messageId", messages.size()).put("registeredTargets", registered));
    }

    /** GET/POST <base>/columbuspush/device/v1/pushAllow/world/<serviceCode>?registrationId&deviceOs. */
    private synchronized StubServer.Response columbus(StubServer.Request request) throws Exception {
        String prefix = "/columbuspush/device/v1/pushAllow/world/";
        if (!request.path.startsWith(prefix) || request.path.length() == prefix.length()) {
            return StubServer.Response.text(404, "text/plain", "no such columbus push endpoint: " + request.path);
        }
        String serviceCode = request.path.substring(prefix.length());
        String registrationId = request.query.get("registrationId");
        if (empty(registrationId)) {
            return error("success", 400, "registrationId is required");
        }
        Map<String, Integer> deviceWorlds = worldsOf(serviceCode, registrationId);
        if ("POST".equals(request.method)) {
            JSONObject body = new JSONObject(request.bodyText());
            Map<String, Integer> changes = new HashMap<String, Integer>();
            for (java.util.Iterator<String> it = body.keys(); it.hasNext(); ) {
                String world = it.next();
                int code = body.optInt(world, -1);
                if (code < 1000000 || code > 1000111) {
                    return error("success", 400, "wrong allow code for " + world + ": " + body.opt(world));
                }
                changes.put(world, code);
            }
            deviceWorlds.putAll(changes);
            return ok("success");
        }
        JSONObject resultData = new JSONObject();
        for (Map.Entry<String, Integer> world : deviceWorlds.entrySet()) {
            resultData.put(world.getKey(), world.getValue());
        }
        return StubServer.Response.json(new JSONObject().put("success", true).put("resultData", resultData));
    }

    private static StubServer.Response image(StubServer.Request request) throws Exception {
        String name = request.path.substring("/push/image/".length());
        if (!name.endsWith(".png") || name.contains("/")) {
            return StubServer.Response.text(404, "text/plain", "no such image: " + request.path);
        }
        // The picture is a solid color taken from the file name's hash rather than a stored image,
        // and the 0x7F7F7F mask keeps each color channel at 127 or below.
        return StubServer.Response.png(256, 128, name.hashCode() & 0x7F7F7F);
    }

    private Map<String, Integer> worldsOf(String serviceCode, String registrationId) {
        return worlds.computeIfAbsent(serviceCode + "|" + registrationId, k -> new LinkedHashMap<String, Integer>());
    }

    /** 1000xyz: x notice, y game, z night; a nonzero digit is on. */
    static boolean[] decode(int allowCode) {
        int code = allowCode - 1000000;
        return new boolean[]{code / 100 % 10 != 0, code / 10 % 10 != 0, code % 10 != 0};
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (array.optString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean empty(String text) {
        return text == null || text.isEmpty();
    }

    /** {success:true} or {errorCode:0}, as the endpoint's callers read it. */
    private static StubServer.Response ok(String style) throws Exception {
        JSONObject root = "success".equals(style) ? new JSONObject().put("success", true) : new JSONObject().put("errorCode", 0);
        return StubServer.Response.json(root);
    }

    private static StubServer.Response error(String style, int code, String message) throws Exception {
        JSONObject root = new JSONObject().put("errorCode", code).put("errorMessage", message);
        if ("success".equals(style)) {
            root.put("success", false).put("resultData", message);
        }
        return StubServer.Response.json(root);
    }
}
