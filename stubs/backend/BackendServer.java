// Stand-in for the app's backend (the app's own server cannot be had): a small HTTP server on
// localhost answering the app's stop_result_query, stop_list_query and checkin_query addresses
// from its Timetable.
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class BackendServer {
    public static final int DEFAULT_PORT = 8765;

    private interface Answer {
        JsonNode answer(HttpExchange exchange, Map<String, String> query) throws IOException;
    }

    private final ObjectMapper mapper = new ObjectMapper();
    private final Timetable timetable = new Timetable();
    private final HttpServer server;

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/stop_results", exchange -> handle(exchange, (e, q) ->
                timetable.stopResults(Integer.parseInt(q.get("stop_id")), Long.parseLong(q.get("date_time")))));
        server.createContext("/stop_list", exchange -> handle(exchange, (e, q) ->
                timetable.stopList(Integer.parseInt(q.get("trip_id")))));
        server.createContext("/checkin", exchange -> handle(exchange, (e, q) ->
                "POST".equals(e.getRequestMethod()) ? timetable.checkin(mapper.readTree(e.getRequestBody())) : null));
    }

    public static BackendServer start(int port) {
        try {
            BackendServer backend = new BackendServer(port);
            backend.server.start();
            return backend;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    /** Replies 200 with the answer, 404 when there is none, 400 when the request is malformed. */
    private void handle(HttpExchange exchange, Answer answer) throws IOException {
        int code = 200;
        byte[] body = new byte[0];
        try {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null)
                for (String pair : raw.split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            JsonNode json = answer.answer(exchange, query);
            if (json == null) code = 404;
            else body = mapper.writeValueAsBytes(json);
        } catch (RuntimeException | IOException e) {
            code = 400;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Starts the backend on DEFAULT_PORT and serves until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        start(DEFAULT_PORT);
        System.out.println("Backend stand-in on http://localhost:" + DEFAULT_PORT + "/");
        Thread.currentThread().join();
    }
}
