package com.zalvovan.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.zalvovan.LoginActivity;
import com.zalvovan.Session;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.destiny.DestinyMainActivity;
import com.zalvovan.testing.SdkTestSupport;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** What the channel tests play besides the program: the user on the sign-in screens, a browser. */
public final class ChannelTestSupport {
    private ChannelTestSupport() {}

    static <T> T await(AtomicReference<T> answer) {
        if (!SdkTestSupport.waitUntil(() -> answer.get() != null)) {
            throw new AssertionError("no answer");
        }
        return answer.get();
    }

    /** The last Unity message for a handler number, as JSON. */
    static JSONObject unityAnswer(int handler) throws Exception {
        SdkTestSupport.waitUntil(() -> find(handler) != null);
        String message = find(handler);
        assertNotNull("no Unity message for handler " + handler, message);
        return new JSONObject(message.substring(message.indexOf('{')));
    }

    private static String find(int handler) {
        List<String> messages = SdkTestSupport.unityMessages();
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i).contains("\"handlerNum\":" + handler + ",") || messages.get(i).contains("\"handlerNum\":" + handler + "}")) {
                return messages.get(i);
            }
        }
        return null;
    }


    /**
     * Each test method runs in a new Robolectric world, where the last method's activity no
     * longer gets results: a new game activity becomes the SDK's current one, as when Android
     * recreates the game's activity.
     */
    static void newHostActivity() {
        if (Session.getInstance() != null) {
            ActivityManager.getInstance().setActivity(Robolectric.buildActivity(DestinyMainActivity.class).setup().get());
        }
    }

    private static Activity host() {
        return ActivityManager.getInstance().getActivity();
    }

    /** Waits for the SDK to start a screen for a result and hands it back. */
    static ShadowActivity.IntentForResult startedScreen(Class<? extends Activity> screen) {
        ShadowActivity host = shadowOf(host());
        SdkTestSupport.waitUntil(() -> host.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = host.getNextStartedActivityForResult();
        assertNotNull("no screen started", started);
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    /** The user goes through a sign-in screen; its result goes back to the host as Android does. */
    static void passScreen(Class<? extends Activity> screen) {
        ShadowActivity.IntentForResult started = startedScreen(screen);
        Activity shown = Robolectric.buildActivity(screen, started.intent).setup().get();
        ShadowActivity shadow = shadowOf(shown);
        shadowOf(host()).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
    }

    /**
     * The user signs in on the EveryZalvovan screen: the page LoginActivity loads is fetched, its
     * form is posted, the cookies go to the WebView's cookie store, and the redirect starts
     * loading in the WebView, as a browser does.
     */
    public static void everyZalvovanLogin(String userId, String password) throws Exception {
        ShadowActivity.IntentForResult started = startedScreen(LoginActivity.class);
        Activity login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
        WebView webView = (WebView) login.findViewById(login.getResources()
                .getIdentifier("nm_sign_activity_webview", "id", login.getPackageName()));
        String page = shadowOf(webView).getLastLoadedUrl();
        String gameCode = page.replaceAll(".*[?&]gameCode=([^&]*).*", "$1");
        assertEquals(200, http("GET", page, null, null).status);
        Http answer = http("POST", page.substring(0, page.indexOf('?')),
                "userId=" + enc(userId) + "&password=" + enc(password) + "&gameCode=" + enc(gameCode), null);
        assertEquals(302, answer.status);
        String location = answer.header("Location").get(0);
        for (String cookie : answer.header("Set-Cookie")) {
            CookieManager.getInstance().setCookie(location, cookie);
        }
        shadowOf(webView).getWebViewClient().onPageStarted(webView, location, null);
        ShadowActivity shadow = shadowOf(login);
        shadowOf(host()).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
    }

    static final class Http {
        int status;
        String body;
        Map<String, List<String>> headers;

        /** A header's values, its name matched case-blind. */
        List<String> header(String name) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                if (name.equalsIgnoreCase(entry.getKey())) {
                    return entry.getValue();
                }
            }
            return new ArrayList<String>();
        }
    }

    static String enc(String text) throws Exception {
        return URLEncoder.encode(text, "UTF-8");
    }

    /** A plain HTTP call to the stand-in server, as another device or a browser makes it. */
    static Http http(String method, String url, String form, String cookie) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        Http http = new Http();
        http.status = connection.getResponseCode();
        http.headers = connection.getHeaderFields();
        try (InputStream in = http.status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            http.body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        return http;
    }

    /** The value of the cookie an answer sets under this name, or null. */
    static String cookie(Http http, String name) {
        for (String cookie : http.header("Set-Cookie")) {
            String[] nameValue = cookie.split(";")[0].split("=", 2);
            if (nameValue[0].equals(name)) {
                return nameValue[1];
            }
        }
        return null;
    }
}
