// Stand-in for the app's own servers (upload token, file storage, tracking, push registration), for
// runs on this machine: `java stubs/server/CupidServer.java [port]`, then start the app with
// -Dcupid.server=http://127.0.0.1:PORT. It stores what it receives and answers from it.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CupidServer {
    private static final Pattern TYPE = Pattern.compile("\"type\"\\s*:\\s*\"([A-Za-z0-9]+)\"");
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final List<String> trackBatches = new ArrayList<>();
    /** The push token each registration brought, by "uid N" or by "device SMID". */
    private final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    private final String base;

    private CupidServer(String base) {
        this.base = base;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        CupidServer server = new CupidServer("http://127.0.0.1:" + http.getAddress().getPort());
        http.createContext("/upload/token", server::token);
        http.createContext("/files/", server::file);
        http.createContext("/track/upload", server::track);
        http.createContext("/api/push/register", server::push);
        http.createContext("/api/push/device/register", server::push);
        http.start();
        System.out.println("cupid server on " + server.base);
    }

    /** One signed PUT target on this server for each resource asked for. */
    private void token(HttpExchange exchange) throws IOException {
        Matcher types = TYPE.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        StringBuilder response = new StringBuilder();
        while (types.find()) {
            String url = base + "/files/" + UUID.randomUUID() + "." + types.group(1);
            response.append(response.length() == 0 ? "" : ",").append("{\"method\":\"PUT\",\"url\":\"").append(url)
                    .append("\",\"effect_url\":\"").append(url)
                    .append("\",\"headers\":{\"Content-Type\":[\"application/octet-stream\"]}}");
        }
        answer(exchange, 200, "{\"dm_error\":0,\"response\":[" + response + "]}");
    }

    private void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath();
        if ("PUT".equals(exchange.getRequestMethod())) {
            files.put(name, exchange.getRequestBody().readAllBytes());
            answer(exchange, 200, "");
            return;
        }
        byte[] stored = files.get(name);
        if (stored == null) {
            answer(exchange, 404, "");
            return;
        }
        exchange.sendResponseHeaders(200, stored.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(stored);
        }
    }

    /** POST stores a batch of tracking events; GET lists the stored batches. */
    private void track(HttpExchange exchange) throws IOException {
        synchronized (trackBatches) {
            if ("POST".equals(exchange.getRequestMethod())) {
                trackBatches.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                answer(exchange, 200, "{\"dm_error\":0}");
            } else {
                answer(exchange, 200, "[" + String.join(",", trackBatches) + "]");
            }
        }
    }

    /** Keeps the token of a push registration, bound to its uid or to the device alone. */
    private void push(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String uid = field(body, "uid");
        String token = field(body, "token");
        pushTokens.put(uid == null ? "device " + field(body, "smid") : "uid " + uid, token);
        System.out.println(exchange.getRequestURI().getPath() + " push_type=" + field(body, "push_type")
                + " token=" + token + (uid == null ? "" : " uid=" + uid));
        answer(exchange, 200, "{\"dm_error\":0}");
    }

    /** A top-level string or number of a flat JSON object; null when absent. */
    private static String field(String json, String name) {
        Matcher value = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"([^\"]*)\"|[-0-9]+)").matcher(json);
        return !value.find() ? null : value.group(2) != null ? value.group(2) : value.group(1);
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}
