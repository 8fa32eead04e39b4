// Stand-in for the app's backend: the REST API the operations call (notes/backend-and-data.md §5),
// the login pages and the install-tracking host. A JDK HttpServer on 127.0.0.1 and a free port; the
// app reaches it through its backend setting (PreferencesConnector.setBackendUrl) and the
// install-tracking setting (PreferencesConnector.setDoubleClickActivityUrl). Its state comes from
// backend-seed.json and changes with the requests; every answer is computed from that state.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    /** Answers one route; the path groups of its pattern are in request.group(i). */
    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    public static class Request {
        public final String method;
        /** Percent-decoded path below the base URL, without the leading slash. */
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public final String body;
        private Matcher matcher;

        Request(HttpExchange exchange, String body) {
            method = exchange.getRequestMethod();
            path = decode(exchange.getRequestURI().getRawPath()).substring(1);
            query = form(exchange.getRequestURI().getRawQuery());
            exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
            this.body = body;
        }

        public String group(int i) {
            return matcher.group(i);
        }

        /** The body read as form parameters (name=value&...). */
        public Map<String, String> form() {
            return form(body);
        }

        static Map<String, String> form(String text) {
            Map<String, String> values = new LinkedHashMap<>();
            if (text != null && !text.isEmpty()) {
                for (String pair : text.split("&")) {
                    int eq = pair.indexOf('=');
                    values.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            return values;
        }
    }

    public static class Reply {
        public final int status;
        public final String body;
        public final String contentType;
        /** Extra response headers, such as a redirect's Location. */
        public final Map<String, String> headers = new LinkedHashMap<>();

        public Reply(int status, String body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        public static Reply json(JsonElement body) {
            return new Reply(200, body.toString(), "application/json; charset=utf-8");
        }

        public static Reply html(String body) {
            return new Reply(200, body, "text/html; charset=utf-8");
        }

        /** An API error in the backend's shape, as ConnectionUtil parses it. */
        public static Reply error(int status, int errorCode, String resourceId) {
            JsonObject error = new JsonObject();
            error.addProperty("errorCode", errorCode);
            error.addProperty("resourceId", resourceId);
            return new Reply(status, error.toString(), "application/json; charset=utf-8");
        }
    }

    private static class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.handler = handler;
        }
    }

    private final Path seed;
    private final List<Route> routes = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private JsonObject state;
    private HttpServer server;

    public BackendServer() throws IOException {
        this(seedFile());
    }

    public BackendServer(Path seed) throws IOException {
        this.seed = seed;
        reset();
        get("mobile-app-config/v1/mobileApp/[^/]+/config/(.+)", this::configValue);
        get("ddm/activity/(.+)", this::installTracking);
    }

    /** backend-seed.json beside this file, looked up from the working directory upwards. */
    private static Path seedFile() {
        for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            Path seed = dir.resolve("stubs/standin/backend-seed.json");
            if (Files.exists(seed)) {
                return seed;
            }
        }
        throw new IllegalStateException("stubs/standin/backend-seed.json not found");
    }

    /** Back to the seeded state; the request log is emptied. */
    public synchronized void reset() throws IOException {
        try (Reader in = Files.newBufferedReader(seed, StandardCharsets.UTF_8)) {
            state = JsonParser.parseReader(in).getAsJsonObject();
        }
        requests.clear();
    }

    public BackendServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL for the app's backend setting; it ends with "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** "METHOD path?query" of each request so far, oldest first. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The live state; handlers read and change it under this server's lock. */
    public JsonObject state() {
        return state;
    }

    public void get(String path, Handler handler) {
        routes.add(new Route("GET", path, handler));
    }

    public void post(String path, Handler handler) {
        routes.add(new Route("POST", path, handler));
    }

    public void put(String path, Handler handler) {
        routes.add(new Route("PUT", path, handler));
    }

    public void delete(String path, Handler handler) {
        routes.add(new Route("DELETE", path, handler));
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange, read(exchange.getRequestBody()));
            synchronized (this) {
                String query = exchange.getRequestURI().getRawQuery();
                requests.add(request.method + " " + request.path + (query == null ? "" : "?" + query));
                reply = answer(request);
                notifyAll();
            }
        } catch (Exception e) {
            reply = Reply.error(500, 500, "stand-in-1");
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        reply.headers.forEach((k, v) -> exchange.getResponseHeaders().add(k, v));
        exchange.getResponseHeaders().add("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply answer(Request request) throws Exception {
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher matcher = route.path.matcher(request.path);
            if (matcher.matches()) {
                pathKnown = true;
                if (route.method.equals(request.method)) {
                    request.matcher = matcher;
                    return route.handler.handle(request);
                }
            }
        }
        return pathKnown ? Reply.error(405, 405, "stand-in-1") : Reply.error(404, 404, "stand-in-1");
    }

    /** Waits until the condition holds, or the time is up; true when it holds. */
    public synchronized boolean waitFor(java.util.function.BooleanSupplier condition, long millis)
            throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return condition.getAsBoolean();
    }

    private Reply configValue(Request request) {
        String key = request.group(1);
        JsonObject config = state.getAsJsonObject("config");
        if (!config.has(key)) {
            return Reply.error(404, 1404, "mobile-app-config-1");
        }
        JsonObject value = new JsonObject();
        value.addProperty("key", key);
        value.add("value", config.get(key));
        return Reply.json(value);
    }

    /** Counts the install-tracking hit the app reports. */
    private Reply installTracking(Request request) {
        JsonObject tracking = state.getAsJsonObject("installTracking");
        tracking.addProperty("hits", tracking.get("hits").getAsInt() + 1);
        return new Reply(200, "", "text/plain");
    }

    static String decode(String text) {
        return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
