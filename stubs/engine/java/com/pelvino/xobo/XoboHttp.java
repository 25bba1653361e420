// Part of the stand-in for the native engine "Xobo" and its server (run under Robolectric):
// the loopback HTTP side (127.0.0.1, a free port) that serves the URLs the stand-in hands out.
package com.pelvino.xobo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

final class XoboHttp {

    /** One HTTP request as the server sees it. */
    static final class Request {
        final String method;
        final String path;
        final Map<String, String> params = new HashMap<>();
        final byte[] body;
        final String contentType;

        Request(String method, String path, String query, byte[] body, String contentType) {
            this.method = method;
            this.path = path;
            this.body = body;
            this.contentType = contentType == null ? "" : contentType;
            parseForm(query, params);
            if (!this.contentType.startsWith("multipart/")) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
        }

        String param(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }

        /** The bytes of one part of a multipart/form-data body, or null. */
        byte[] part(String name) {
            int b = contentType.indexOf("boundary=");
            if (b < 0) return null;
            String boundary = "--" + contentType.substring(b + 9).trim();
            String text = new String(body, StandardCharsets.ISO_8859_1);
            int at = text.indexOf("name=\"" + name + "\"");
            if (at < 0) return null;
            int start = text.indexOf("\r\n\r\n", at);
            if (start < 0) return null;
            start += 4;
            int end = text.indexOf("\r\n" + boundary, start);
            if (end < 0) end = text.length();
            byte[] out = new byte[end - start];
            System.arraycopy(body, start, out, 0, out.length);
            return out;
        }
    }

    /** What the server answers. */
    static final class Response {
        final int code;
        final byte[] body;
        final String type;

        Response(int code, byte[] body, String type) {
            this.code = code;
            this.body = body;
            this.type = type;
        }

        static Response xml(String xml) {
            return new Response(200, xml.getBytes(StandardCharsets.UTF_8), "text/xml; charset=utf-8");
        }

        static Response html(String html) {
            return new Response(200, html.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
        }

        static Response bytes(byte[] data) {
            return new Response(200, data, "application/octet-stream");
        }

        static Response notFound() {
            return new Response(404, "not found".getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    interface Routes {
        Response serve(Request request);
    }

    private final HttpServer server;

    XoboHttp(Routes routes) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", exchange -> handle(routes, exchange));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "xobo-http");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
    }

    private static void handle(Routes routes, HttpExchange exchange) throws IOException {
        Response response;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getRawQuery(), body, exchange.getRequestHeaders().getFirst("Content-Type"));
            response = routes.serve(request);
            if (response == null) response = Response.notFound();
        } catch (RuntimeException e) {
            response = new Response(500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
        exchange.getResponseHeaders().set("Content-Type", response.type);
        exchange.sendResponseHeaders(response.code, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            try {
                into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (Exception e) {
                into.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
    }
}
