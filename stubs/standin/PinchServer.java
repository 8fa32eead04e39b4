// Stand-in for the beacon-campaign backend of com.selsaren.library (PinchApi, all POST with JSON
// bodies under <base>/api/). Runs on 127.0.0.1 on a free port; the library reaches it through its
// "ApiUrl" setting (SharedPrefManager.setApiUrl). Keeps what it receives; /registerBeacons answers
// the campaign of pinch-seed.json whose beacon (UUID, Major, Minor) is reported within its
// MaxDistance, else an empty body.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class PinchServer {

    private final JsonArray campaigns;
    private final List<JsonObject> devices = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private final List<JsonObject> regions = new ArrayList<>();
    private final List<JsonObject> beaconReports = new ArrayList<>();
    private final List<JsonObject> campaignStatuses = new ArrayList<>();
    private final List<JsonObject> errors = new ArrayList<>();
    private final Map<String, String> tokens = new LinkedHashMap<>();
    private final Map<String, JsonElement> userData = new LinkedHashMap<>();
    private HttpServer server;

    public PinchServer() throws IOException {
        this(seedFile());
    }

    public PinchServer(Path seed) throws IOException {
        try (Reader in = Files.newBufferedReader(seed, StandardCharsets.UTF_8)) {
            campaigns = JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("campaigns");
        }
    }

    /** pinch-seed.json beside this file, looked up from the working directory upwards. */
    private static Path seedFile() {
        for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            Path seed = dir.resolve("stubs/standin/pinch-seed.json");
            if (Files.exists(seed)) return seed;
        }
        throw new IllegalStateException("stubs/standin/pinch-seed.json not found");
    }

    public PinchServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** Base URL to give the library. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api".length());
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "");
            return;
        }
        JsonObject body;
        try (Reader in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            body = JsonParser.parseReader(in).getAsJsonObject();
        } catch (RuntimeException e) {
            reply(exchange, 400, "");
            return;
        }
        String answer;
        synchronized (this) {
            answer = answer(path, body);
            notifyAll();
        }
        if (answer == null) {
            reply(exchange, 404, "");
        } else {
            reply(exchange, 200, answer);
        }
    }

    /** Keeps the request and computes the reply body; null for an unknown path. */
    private String answer(String path, JsonObject body) {
        JsonObject reply = new JsonObject();
        switch (path) {
            case "/registerDevice":
                devices.add(body);
                reply.addProperty("PromptBluetooth", !body.has("BluetoothEnabled")
                        || !body.get("BluetoothEnabled").getAsBoolean());
                return reply.toString();
            case "/registerBeacons":
                beaconReports.add(body);
                JsonObject campaign = campaignFor(body);
                return campaign == null ? "" : campaign.toString();
            case "/registerBeaconRegion":
                regions.add(body);
                return reply.toString();
            case "/registerCampaignStatus":
                campaignStatuses.add(body);
                return reply.toString();
            case "/registerEvent":
                events.add(body.get("EventName").getAsString());
                return reply.toString();
            case "/registerError":
                errors.add(body);
                return reply.toString();
            case "/updatePushNotificationToken":
                tokens.put(body.get("PinchID").getAsString(), body.get("Token").getAsString());
                reply.addProperty("response", "Token stored for " + body.get("PinchID").getAsString());
                return reply.toString();
            case "/registerUserData":
                String model = body.get("ModelName").getAsString();
                userData.put(model, body.get("UserData"));
                reply.addProperty("response", model + " stored");
                return reply.toString();
            default:
                return null;
        }
    }

    /** The seeded campaign whose beacon is in the report and within its MaxDistance (metres). */
    private JsonObject campaignFor(JsonObject report) {
        String uuid = report.get("UUID").getAsString();
        JsonArray beacons = JsonParser.parseString(report.get("BeaconData").getAsString()).getAsJsonArray();
        for (JsonElement seeded : campaigns) {
            JsonObject c = seeded.getAsJsonObject();
            if (!c.get("UUID").getAsString().equalsIgnoreCase(uuid)) continue;
            for (JsonElement b : beacons) {
                JsonObject beacon = b.getAsJsonObject();
                double distance = beacon.get("Accuracy").getAsDouble(); // -1: unknown
                if (beacon.get("Major").getAsInt() == c.get("Major").getAsInt()
                        && beacon.get("Minor").getAsInt() == c.get("Minor").getAsInt()
                        && distance >= 0 && distance <= c.get("MaxDistance").getAsDouble()) {
                    return c.getAsJsonObject("Campaign");
                }
            }
        }
        return null;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Waits until the condition on the received requests holds; false on timeout. */
    public synchronized boolean waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) return false;
            wait(left);
        }
        return true;
    }

    public synchronized List<JsonObject> devices() {
        return new ArrayList<>(devices);
    }

    public synchronized List<String> events() {
        return new ArrayList<>(events);
    }

    public synchronized List<JsonObject> campaignStatuses() {
        return new ArrayList<>(campaignStatuses);
    }

    public synchronized Map<String, JsonElement> userData() {
        return new LinkedHashMap<>(userData);
    }
}
