package com.zalvovan.uiview.tos;

import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zalvovan.UIView;
import com.zalvovan.destiny.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** What the tests of the terms-of-service jobs share: a listener recorder and a tiny browser. */
final class TosPages {
    private TosPages() {}

    static UIView.UIViewListener recorder(final List<String> events) {
        return new UIView.UIViewListener() {
            public void onOpened() { events.add("opened"); }
            public void onClosed() { events.add("closed"); }
            public void onFailed() { events.add("failed"); }
            public void onRewarded() { events.add("rewarded"); }
        };
    }

    /** The WebView BuyLimitDialog (and the COPPA e-mail dialog) put into nm_tos_webview. */
    static WebView webView(Dialog dialog) {
        return (WebView) ((ViewGroup) dialog.findViewById(R.id.nm_tos_webview)).getChildAt(0);
    }

    /** GET, or POST a form when fields (name, value, name, value ...) are given. */
    static String fetch(String url, String... fields) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (fields.length > 0) {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < fields.length; i += 2) {
                form.append(i == 0 ? "" : "&").append(fields[i]).append('=')
                        .append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
            }
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            return body.toString(StandardCharsets.UTF_8);
        }
    }

    /** The href of the element with that id, as the browser would follow it. */
    static String link(String html, String id) {
        Matcher matcher = Pattern.compile("id=\"" + id + "\"[^>]*href=\"([^\"]*)\"").matcher(html);
        if (!matcher.find()) {
            throw new AssertionError("no link " + id + " in " + html);
        }
        return matcher.group(1).replace("&amp;", "&");
    }
}
