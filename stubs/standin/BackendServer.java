// Stand-in for the app's backend: the REST API the operations call,
// the login pages and the install-tracking host. A JDK HttpServer on 127.0.0.1 and a free port; the
// app reaches it through its backend setting (PreferencesConnector.setBackendUrl) and the
// install-tracking setting (PreferencesConnector.setDoubleClickActivityUrl). Its state comes from
// the area files of seed/ and changes with the requests; every answer is computed from that state.
// The routes of each area are in their own class (AuthRoutes, SubscriptionRoutes, ...); this class is
// the server, the state and the helpers they share.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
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
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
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
        /** A redirect (302) to the given address, as the sign-in pages answer. */
        public static Reply redirect(String location) {
            Reply reply = new Reply(302, "", "text/html; charset=utf-8");
            reply.headers.put("Location", location);
            return reply;
        }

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

    /** The msisdn path segment: "tel:4790000001" (sent raw or percent-encoded, decoded here). */
    public static final String M = "(tel:[^/]+)";

    /** Dates and times are those of the operator's time zone. */
    public static final ZoneId ZONE = ZoneId.of("Europe/Oslo");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /** Offset without a colon (+0100): both the JDK's and Android's "ZZZZZ" parse it. */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");
    private static final Pattern RELATIVE_DATE = Pattern.compile("\\{(date|time):([+-]\\d+)}");

    private final Path seed;
    private final List<Route> routes = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private JsonObject state;
    private HttpServer server;
    private long nextId;

    public BackendServer() throws IOException {
        this(seedDirectory());
    }

    /** @param seed the folder of area files (*.json) whose top-level keys make up the state */
    public BackendServer(Path seed) throws IOException {
        this.seed = seed;
        reset();
        AuthRoutes.register(this);
        SubscriptionRoutes.register(this);
        UsageRoutes.register(this);
        ProductRoutes.register(this);
        TipRoutes.register(this);
        InvoiceRoutes.register(this);
        SimRoutes.register(this);
        StoreRoutes.register(this);
        CustomerRoutes.register(this);
        SecurityRoutes.register(this);
        // last: its config path also holds keys that other areas answer
        ConfigRoutes.register(this);
    }

    /** seed/ beside this file, looked up from the working directory upwards. */
    private static Path seedDirectory() {
        for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            Path seed = dir.resolve("stubs/standin/seed");
            if (Files.isDirectory(seed)) {
                return seed;
            }
        }
        throw new IllegalStateException("stubs/standin/seed not found");
    }

    /**
     * Back to the seeded state: the top-level keys of every area file, with the relative dates
     * ("{date:-3}", "{time:+27}": days from today) made absolute. The request log is emptied.
     */
    public synchronized void reset() throws IOException {
        Map<String, Path> files = new TreeMap<>();
        try (DirectoryStream<Path> dir = Files.newDirectoryStream(seed, "*.json")) {
            dir.forEach(file -> files.put(file.getFileName().toString(), file));
        }
        JsonObject merged = new JsonObject();
        for (Path file : files.values()) {
            try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(in).getAsJsonObject().entrySet()) {
                    if (merged.has(entry.getKey())) {
                        throw new IllegalStateException(file + ": key " + entry.getKey() + " is another area's");
                    }
                    merged.add(entry.getKey(), resolveDates(entry.getValue()));
                }
            }
        }
        state = merged;
        requests.clear();
        nextId = 5000;
    }

    private static JsonElement resolveDates(JsonElement element) {
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                entry.setValue(resolveDates(entry.getValue()));
            }
        } else if (element.isJsonArray()) {
            for (int i = 0; i < element.getAsJsonArray().size(); i++) {
                element.getAsJsonArray().set(i, resolveDates(element.getAsJsonArray().get(i)));
            }
        } else if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            Matcher matcher = RELATIVE_DATE.matcher(element.getAsString());
            if (matcher.matches()) {
                ZonedDateTime day = today().plusDays(Long.parseLong(matcher.group(2))).atStartOfDay(ZONE);
                return new JsonPrimitive(matcher.group(1).equals("date") ? date(day.toLocalDate()) : time(day));
            }
        }
        return element;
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
        } catch (AuthRoutes.Unauthorized e) {
            reply = Reply.error(401, 1401, "oauth-1");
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
        Reply refused = AuthRoutes.refused(this, request);
        if (refused != null) {
            return refused;
        }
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

    /** A new id for orders, receipts, codes and the like; unique until the next reset. */
    public synchronized String newId() {
        return String.valueOf(++nextId);
    }

    /** The area's part of the state: the object under one top-level key of its seed file. */
    public JsonObject area(String key) {
        return state.getAsJsonObject(key);
    }

    /** "tel:4790000001", "tel:+4790000001" or "tel:90000001" as the stored form 4790000001. */
    public static String msisdn(String segment) {
        String digits = segment.replaceFirst("^tel:", "").replace("+", "").trim();
        return digits.length() == 8 ? "47" + digits : digits;
    }

    public static LocalDate today() {
        return LocalDate.now(ZONE);
    }

    public static String date(LocalDate day) {
        return DATE.format(day);
    }

    public static String time(ZonedDateTime moment) {
        return TIME.format(moment);
    }

    public static LocalDate parseDate(String text) {
        return LocalDate.parse(text.substring(0, 10), DATE);
    }

    public static ZonedDateTime parseTime(String text) {
        return ZonedDateTime.parse(text, TIME);
    }

    /** The first moment of the current billing month (billing follows the calendar month). */
    public static ZonedDateTime periodStart() {
        return today().withDayOfMonth(1).atStartOfDay(ZONE);
    }

    /** A copy with only the given keys of the source (those it has). */
    public static JsonObject pick(JsonObject source, String... keys) {
        JsonObject copy = new JsonObject();
        for (String key : keys) {
            if (source.has(key)) {
                copy.add(key, source.get(key).deepCopy());
            }
        }
        return copy;
    }

    public static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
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
