/*
 * Starts its HTTP server in the constructor on a port the system picks, so baseUrl() is known only
 * after construction. handle() reads the whole request body and logs the request under a lock
 * before looking up its path. requests() returns a copy of that log taken under the same lock.
 */
package adservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the ad service (config, VAST, scene, tracking, analytics and error endpoints), for
 * the example and the tests. It serves on 127.0.0.1 only, answers the paths registered with it and
 * 404 elsewhere, and keeps every request it got.
 */
public class AdService {
    private final HttpServer server;
    private final Map<String, Answer> answers = new ConcurrentHashMap<>();
    private final List<Request> requests = new ArrayList<>();

    public AdService() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Each "{base}" in the body is replaced by baseUrl(), so served documents can point back here.
     */
    public void answer(String path, int status, String body) {
        answer(path, status, body.replace("{base}", baseUrl()).getBytes(StandardCharsets.UTF_8));
    }

    public void answer(String path, int status, byte[] body) {
        answers.put(path, new Answer(status, body));
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; )
            received.write(buffer, 0, n);
        Request request = new Request(exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(),
                received.toByteArray());
        synchronized (requests) {
            requests.add(request);
        }
        Answer answer = answers.get(path);
        int status = answer == null ? 404 : answer.status;
        byte[] body = answer == null ? new byte[0] : answer.body;
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private static class Answer {
        final int status;
        final byte[] body;

        Answer(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }
    }

    public static class Request {
        public final String method;
        public final String path;
        public final String query;
        public final byte[] body;

        Request(String method, String path, String query, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + (body.length == 0 ? "" : " " + text());
        }
    }
}
