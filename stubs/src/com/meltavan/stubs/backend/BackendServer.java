/*
 * Replacement for the app's HTTP backend (the real one can't be had): a small server on 127.0.0.1
 * that answers every URL constant of package com.meltavan.zhly at "/<constant in lower case>".
 * Http.post sends a form whose field "data" holds JSON (CHECK_PEOPLE sends key/face1/face2);
 * Http.postjson sends {"token": …, "content": …}. Replies are JSON objects whose scalars are
 * strings, with "status" ("0000" = success) and "message". The work itself is done by Backend.
 * It also serves the pages that the app opens by URL: /pay/<order>, /invoice/<order> (a POST there
 * is the guest filling the invoice form), /pdf/<order>.pdf and /apk/app.apk.
 */
package com.meltavan.stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class BackendServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer server;
    public final Backend backend;

    public BackendServer(Backend backend, int port) throws IOException {
        this.backend = backend;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        backend.baseUrl = url();
    }

    /** the base URL, ending in "/", that the app's "zhly.server" setting takes */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Starts the backend on a free port with the data file's seed and points the app's setting at it. */
    public static BackendServer start() throws IOException {
        BackendServer server = new BackendServer(Backend.seeded(), 0);
        System.setProperty("zhly.server", server.url());
        return server;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return form;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @SuppressWarnings("unchecked")
    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            String body = read(exchange.getRequestBody());
            String page = path.contains("/") ? path.substring(0, path.indexOf('/')) : "";
            String id = path.substring(path.indexOf('/') + 1);
            switch (page) {
                case "pay":
                    send(exchange, 200, "text/html; charset=utf-8", backend.payPage(id).getBytes(StandardCharsets.UTF_8));
                    return;
                case "invoice":
                    String html = "POST".equals(exchange.getRequestMethod())
                            ? backend.fillInvoice(id, form(body)) : backend.invoicePage(id);
                    send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                    return;
                case "pdf":
                    byte[] pdf = backend.invoicePdf(id.replace(".pdf", ""));
                    send(exchange, pdf == null ? 404 : 200, "application/pdf", pdf == null ? new byte[0] : pdf);
                    return;
                case "apk":
                    send(exchange, 200, "application/vnd.android.package-archive", backend.apk());
                    return;
                default:
                    break;
            }
            Map<String, Object> reply;
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                Map<String, String> form = form(body);
                Map<String, Object> data = form.containsKey("data")
                        ? GSON.fromJson(form.get("data"), Map.class) : new LinkedHashMap<>(form);
                reply = backend.post(path, data);
            } else {
                Map<String, Object> json = GSON.fromJson(body, Map.class);
                Object content = json == null ? null : json.get("content");
                reply = backend.postjson(path, json == null ? null : (String) json.get("token"),
                        content instanceof Map ? (Map<String, Object>) content : new LinkedHashMap<>());
            }
            send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }
}
