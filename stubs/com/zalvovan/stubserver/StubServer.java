/*
 * STAND-IN: the SDK's servers (GMC2 constants, auth, log, web pages, push ...), one small HTTP
 * server on 127.0.0.1 for runs and tests on this machine. Each area adds its endpoints from its
 * own *Endpoints class; the answers are computed from what is sent and from the state kept here.
 */
package com.zalvovan.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class StubServer {
    public static final int DEFAULT_PORT = 18080;

    /** One request as a handler sees it. */
    public static class Request {
        public String method;
        public String path;
        public Map<String, String> query = new HashMap<String, String>();
        /** Form fields of an application/x-www-form-urlencoded body. */
        public Map<String, String> form = new HashMap<String, String>();
        /** Header names in lower case. */
        public Map<String, String> headers = new HashMap<String, String>();
        public byte[] body = new byte[0];
        /** The address the request came from. */
        public String remoteAddress;

        /** A form field, else a query parameter. */
        public String param(String name) {
            String value = form.get(name);
            return value != null ? value : query.get(name);
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    public static class Response {
        public int status = 200;
        public String contentType = "application/json; charset=utf-8";
        public byte[] body = new byte[0];
        public Map<String, String> headers = new HashMap<String, String>();

        public static Response json(Object json) {
            return text(200, "application/json; charset=utf-8", String.valueOf(json));
        }

        public static Response html(String html) {
            return text(200, "text/html; charset=utf-8", html);
        }

        /** A picture of one solid colour (0xRRGGBB), as PNG. */
        public static Response png(int width, int height, int rgb) throws IOException {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(new Color(rgb));
            graphics.fillRect(0, 0, width, height);
            graphics.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            Response response = new Response();
            response.contentType = "image/png";
            response.body = out.toByteArray();
            return response;
        }

        public static Response text(int status, String contentType, String text) {
            Response response = new Response();
            response.status = status;
            response.contentType = contentType;
            response.body = text.getBytes(StandardCharsets.UTF_8);
            return response;
        }
    }

    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    private static StubServer running;

    private final int port;
    private final HttpServer server;
    private final TlsFront front;
    private final TreeMap<String, Handler> routes = new TreeMap<String, Handler>();
    /** The GMC2 constants handed out for the "netmarbles" service code; areas add theirs. */
    private final Map<String, String> constants = new LinkedHashMap<String, String>();
    private final List<String> requestLog = Collections.synchronizedList(new ArrayList<String>());

    /** Binds 127.0.0.1:port (0 picks a free port); start() begins serving. */
    public StubServer(int port) throws IOException {
        // The public port is TlsFront's: plain HTTP and HTTPS, handed on to this server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        try {
            front = TlsFront.open("127.0.0.1", port, server.getAddress().getPort());
        } catch (IOException e) {
            server.stop(0);
            throw e;
        }
        this.port = front.getPort();
        SessionEndpoints.register(this);
        ChannelEndpoints.register(this);
        WebViewEndpoints.register(this);
        ReviewTosEndpoints.register(this);
        PromotionEndpoints.register(this);
        PushEndpoints.register(this);
    }

    /** The server on DEFAULT_PORT, the port nmconfiguration.xml names; started once. */
    public static StubServer startDefault() {
        return startOnce(DEFAULT_PORT);
    }

    /**
     * Starts the server once per class loader on the given port (0: a free one) and returns it;
     * later calls return the same server.
     */
    public static synchronized StubServer startOnce(int port) {
        if (running == null) {
            try {
                running = new StubServer(port);
            } catch (IOException e) {
                throw new IllegalStateException("cannot serve on port " + port, e);
            }
            running.start();
            try {
                TlsFront.trustInThisProcess();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return running;
    }

    public void start() {
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stub-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::serve);
        server.start();
        System.out.println("[StubServer] listening on " + baseUrl());
    }

    public void stop() {
        front.close();
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    public int getPort() {
        return port;
    }

    /** Serves a path and every path below it; the longest registered prefix wins. */
    public void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    public void constant(String key, String value) {
        constants.put(key, value);
    }

    public Map<String, String> getConstants() {
        return constants;
    }

    /** "METHOD path?query" of every request served, oldest first. */
    public List<String> getRequestLog() {
        synchronized (requestLog) {
            return new ArrayList<String>(requestLog);
        }
    }

    private Handler find(String path) {
        String candidate = path;
        while (true) {
            Handler handler = routes.get(candidate);
            if (handler != null) {
                return handler;
            }
            int slash = candidate.lastIndexOf('/');
            if (slash <= 0) {
                return routes.get("/");
            }
            candidate = candidate.substring(0, slash);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            request.path = exchange.getRequestURI().getPath();
            request.remoteAddress = exchange.getRemoteAddress().getAddress().getHostAddress();
            parseQuery(exchange.getRequestURI().getRawQuery(), request.query);
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                request.headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
            }
            request.body = readAll(exchange.getRequestBody());
            String contentType = request.headers.get("content-type");
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                parseQuery(request.bodyText(), request.form);
            }
            requestLog.add(request.method + " " + exchange.getRequestURI());

            Handler handler = find(request.path);
            response = handler == null
                    ? Response.text(404, "text/plain", "no such path: " + request.path)
                    : handler.handle(request);
        } catch (Exception e) {
            e.printStackTrace();
            response = Response.text(500, "text/plain", String.valueOf(e));
        }

        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        for (Map.Entry<String, String> header : response.headers.entrySet()) {
            exchange.getResponseHeaders().add(header.getKey(), header.getValue());
        }
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    static void parseQuery(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new StubServer(port).start();
        Thread.currentThread().join();
    }
}
