// Stand-in for the external matchmaking service that the online screens talk to, not the real one:
// a plain HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver) with in-memory queues and matches.
// Every answer is computed from the requests it has received; nothing is stored on disk.
package standin.matchserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Usage from a test: {@code MatchServer s = new MatchServer(); int port = s.start(0); ... s.stop();}.
 * By hand: {@code main("--port", "8765")}. The base URL may carry a path prefix (for example
 * {@code http://127.0.0.1:8765/api}); requests are routed by the endpoint at the end of the path.
 */
public final class MatchServer {
    public static final int DEFAULT_PORT = 8765;
    /** Largest accepted request body; card seeds can be hundreds of KB. */
    static final int MAX_BODY_BYTES = 4 * 1024 * 1024;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String[] ENDPOINTS = {
            "/queues", "/queue/join", "/queue/leave",
            "/match/ready", "/match/leave", "/match/consume", "/match/publish-start",
            "/match/sync", "/match/chat", "/match/vote-draw", "/match/vote-skip-delay", "/match/forfeit",
            "/match/draft/publish", "/match/draft/pick", "/match/reroll/publish", "/match/eliminate"
    };

    private final MatchRegistry registry = new MatchRegistry();
    private HttpServer http;
    private ExecutorService executor;

    /** Binds 127.0.0.1 on the given port (0 picks a free one) and returns the bound port. */
    public synchronized int start(int port) throws IOException {
        if (http != null) {
            return http.getAddress().getPort();
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
        server.createContext("/", this::handle);
        executor = Executors.newFixedThreadPool(8, runnable -> {
            Thread thread = new Thread(runnable, "match-server-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.start();
        http = server;
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = DEFAULT_PORT;
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equals("--port") && i + 1 < args.length) {
                port = Integer.parseInt(args[++i].trim());
            } else if (arg.startsWith("--port=")) {
                port = Integer.parseInt(arg.substring("--port=".length()).trim());
            } else if (arg.equals("--help") || arg.equals("-h")) {
                System.out.println("Usage: MatchServer [--port N]   (default " + DEFAULT_PORT + ", 0 = any free port)");
                return;
            } else {
                System.err.println("Unknown argument: " + arg);
                System.exit(2);
            }
        }
        MatchServer server = new MatchServer();
        int bound = server.start(port);
        System.out.println("Matchmaking stand-in listening on http://127.0.0.1:" + bound + " (Ctrl-C to stop)");
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop();
            stopped.countDown();
        }));
        stopped.await();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Reply reply;
            try {
                reply = dispatch(exchange);
            } catch (ApiException e) {
                reply = new Reply(e.status, error(e.getMessage()));
            } catch (RuntimeException e) {
                reply = new Reply(500, error("Internal error: " + e));
            }
            byte[] bytes = GSON.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(reply.status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private Reply dispatch(HttpExchange exchange) throws IOException {
        // The optional X-API-Key header is accepted and not checked.
        String path = exchange.getRequestURI().getPath();
        String endpoint = null;
        for (String candidate : ENDPOINTS) {
            if (path.equals(candidate) || path.endsWith(candidate)) {
                endpoint = candidate;
                break;
            }
        }
        if (endpoint == null) {
            throw new ApiException(404, "Unknown endpoint: " + path);
        }
        String method = exchange.getRequestMethod();
        if (endpoint.equals("/queues")) {
            if (!method.equals("GET")) {
                throw new ApiException(405, "Use GET for /queues");
            }
            return new Reply(200, registry.queues(queryParam(exchange.getRequestURI().getRawQuery(), "playerName")));
        }
        if (!method.equals("POST")) {
            throw new ApiException(405, "Use POST for " + endpoint);
        }
        JsonObject body = readBody(exchange.getRequestBody());
        JsonObject result = switch (endpoint) {
            case "/queue/join" -> registry.joinQueue(body);
            case "/queue/leave" -> registry.leaveQueue(body);
            case "/match/ready" -> registry.ready(body);
            case "/match/leave" -> registry.leaveMatch(body, false);
            case "/match/consume" -> registry.leaveMatch(body, true);
            case "/match/publish-start" -> registry.publishStart(body);
            case "/match/sync" -> registry.sync(body);
            case "/match/chat" -> registry.chat(body);
            case "/match/vote-draw" -> registry.voteDraw(body);
            case "/match/vote-skip-delay" -> registry.voteSkipDelay(body);
            case "/match/forfeit" -> registry.forfeit(body);
            case "/match/draft/publish" -> registry.publishDraft(body);
            case "/match/draft/pick" -> registry.draftPick(body);
            case "/match/reroll/publish" -> registry.publishReroll(body);
            case "/match/eliminate" -> registry.eliminate(body);
            default -> throw new ApiException(404, "Unknown endpoint: " + path);
        };
        return new Reply(200, result);
    }

    private static JsonObject readBody(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[16384];
        int read;
        while ((read = in.read(chunk)) != -1) {
            if (buffer.size() + read > MAX_BODY_BYTES) {
                throw new ApiException(413, "Request body is larger than " + MAX_BODY_BYTES + " bytes");
            }
            buffer.write(chunk, 0, read);
        }
        String text = buffer.toString(StandardCharsets.UTF_8);
        if (text.isBlank()) {
            throw new ApiException(400, "A JSON object body is required");
        }
        JsonElement parsed;
        try {
            parsed = JsonParser.parseString(text);
        } catch (RuntimeException e) {
            throw new ApiException(400, "Body is not valid JSON");
        }
        if (!parsed.isJsonObject()) {
            throw new ApiException(400, "Body must be a JSON object");
        }
        return parsed.getAsJsonObject();
    }

    private static String queryParam(String rawQuery, String name) {
        if (rawQuery == null) {
            return "";
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (URLDecoder.decode(key, StandardCharsets.UTF_8).equals(name)) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static JsonObject error(String message) {
        JsonObject body = new JsonObject();
        body.addProperty("status", "error");
        body.addProperty("message", message == null ? "" : message);
        return body;
    }

    private record Reply(int status, JsonObject body) {
    }

    /** A refusal with its HTTP status; the message is sent back in the body. */
    static final class ApiException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        ApiException(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
