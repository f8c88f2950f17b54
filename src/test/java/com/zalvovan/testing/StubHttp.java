package com.zalvovan.testing;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;

/** Plain HTTP to this JVM's stand-in server (SdkTestSupport.server()), as a test sees it. */
public final class StubHttp {
    private StubHttp() {}

    /** GET (form == null) or POST a form; the answer's text. */
    public static String call(String url, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url.startsWith("http") ? url : SdkTestSupport.server().baseUrl() + url).openConnection();
            if (form != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                in.transferTo(body);
            }
            return body.toString(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** "METHOD path?query" of every request the stand-in has had, one a line. */
    public static String requests() {
        return String.join("\n", SdkTestSupport.server().getRequestLog());
    }

    /** The log records (I_LogDes entries) the stand-in's /log has accepted. */
    public static JSONArray logs() {
        try {
            return new JSONArray(call("/log", null));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
