// Stand-in for the beacon-campaign backend of com.selsaren.library (PinchApi, all POST with JSON
// bodies under <base>/api/, each carrying the device's PinchID). Runs on 127.0.0.1 on a free port;
// the library reaches it through its "ApiUrl" setting (SharedPrefManager.setApiUrl). Refuses (403)
// an AppID header that is not among pinch-seed.json's "Apps"; keeps what each device sends.
// /registerBeacons answers the campaign of pinch-seed.json whose beacon (UUID, Major, Minor) is
// reported within its MaxDistance, else an empty body; a device whose last UserState says
// optedOut gets no campaign.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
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
    private final JsonArray apps;
    /** Every request as {"path", "body", "accepted"}. */
    private final List<JsonObject> received = new ArrayList<>();
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();
    private final Map<String, String> tokens = new LinkedHashMap<>();
    /** PinchID, then ModelName: the last UserData of that model. */
    private final Map<String, Map<String, JsonElement>> userData = new LinkedHashMap<>();
    private HttpServer server;

    public PinchServer() throws IOException {
        this(seedFile());
    }

    public PinchServer(Path seed) throws IOException {
        try (Reader in = Files.newBufferedReader(seed, StandardCharsets.UTF_8)) {
            JsonObject seeded = JsonParser.parseReader(in).getAsJsonObject();
            campaigns = seeded.getAsJsonArray("campaigns");
            apps = seeded.getAsJsonArray("Apps");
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
        String app = exchange.getRequestHeaders().getFirst("AppID");
        boolean known = apps.contains(new JsonPrimitive(app == null ? "" : app));
        String answer;
        synchronized (this) {
            answer = known ? answer(path, body) : null;
            JsonObject request = new JsonObject();
            request.addProperty("path", path);
            request.add("body", body);
            request.addProperty("accepted", answer != null);
            received.add(request);
            notifyAll();
        }
        if (!known) {
            reply(exchange, 403, "");
        } else if (answer == null) {
            reply(exchange, 404, "");
        } else {
            reply(exchange, 200, answer);
        }
    }

    /** Keeps the device's state and computes the reply body; null for an unknown path. */
    private String answer(String path, JsonObject body) {
        String pinchId = body.has("PinchID") ? body.get("PinchID").getAsString() : "";
        JsonObject reply = new JsonObject();
        switch (path) {
            case "/registerDevice":
                devices.put(pinchId, body);
                reply.addProperty("PromptBluetooth", !body.has("BluetoothEnabled")
                        || !body.get("BluetoothEnabled").getAsBoolean());
                return reply.toString();
            case "/registerBeacons":
                JsonElement state = userData(pinchId, "UserState");
                boolean optedOut = state != null && state.getAsJsonObject().get("optedOut").getAsBoolean();
                JsonObject campaign = optedOut ? null : campaignFor(body);
                return campaign == null ? "" : campaign.toString();
            case "/registerBeaconRegion":
            case "/registerCampaignStatus":
            case "/registerEvent":
            case "/registerError":
                return reply.toString();
            case "/updatePushNotificationToken":
                tokens.put(pinchId, body.get("Token").getAsString());
                reply.addProperty("response", "Token stored for " + pinchId);
                return reply.toString();
            case "/registerUserData":
                String model = body.get("ModelName").getAsString();
                userData.computeIfAbsent(pinchId, id -> new LinkedHashMap<>()).put(model, body.get("UserData"));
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

    /** Names of the events of all devices. */
    public synchronized List<String> events() {
        List<String> names = new ArrayList<>();
        for (JsonObject body : received("/registerEvent", null, true)) names.add(body.get("EventName").getAsString());
        return names;
    }

    /** Bodies accepted (else refused) on the path from the device (any for null), oldest first. */
    public synchronized List<JsonObject> received(String path, String pinchId, boolean accepted) {
        List<JsonObject> bodies = new ArrayList<>();
        for (JsonObject request : received) {
            JsonObject body = request.getAsJsonObject("body");
            if (request.get("path").getAsString().equals(path) && request.get("accepted").getAsBoolean() == accepted
                    && (pinchId == null || body.has("PinchID") && body.get("PinchID").getAsString().equals(pinchId))) {
                bodies.add(body);
            }
        }
        return bodies;
    }

    public synchronized JsonObject device(String pinchId) {
        return devices.get(pinchId);
    }

    public synchronized String token(String pinchId) {
        return tokens.get(pinchId);
    }

    public synchronized JsonElement userData(String pinchId, String model) {
        Map<String, JsonElement> models = userData.get(pinchId);
        return models == null ? null : models.get(model);
    }
}
