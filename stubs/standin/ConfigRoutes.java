// Stand-in for the app's backend, configuration area: the config values the app reads
// (mobile-app-config, also the texts of the backend's error codes) and the install-tracking
// (ad) host the app reports its first start to. State: seed/config.json.
package standin;

import com.google.gson.JsonObject;

import standin.BackendServer.Reply;
import standin.BackendServer.Request;

final class ConfigRoutes {

    private ConfigRoutes() {
    }

    static void register(BackendServer server) {
        server.get("mobile-app-config/v1/mobileApp/[^/]+/config/(.+)", request -> configValue(server, request));
        server.get("ddm/activity/(.+)", request -> installTracking(server, request));
    }

    /** {"key","value"}; an error text's key is "<resource>:<code>:<EN|NO>". */
    private static Reply configValue(BackendServer server, Request request) {
        String key = request.group(1);
        JsonObject config = server.area("config");
        if (!config.has(key)) {
            return Reply.error(404, 1404, "mobile-app-config-1");
        }
        JsonObject value = new JsonObject();
        value.addProperty("key", key);
        value.add("value", config.get(key));
        return Reply.json(value);
    }

    /** Counts the hit and keeps its parameters (src=..;cat=..;type=..;dc_muid=..;ord=..). */
    private static Reply installTracking(BackendServer server, Request request) {
        JsonObject tracking = server.area("installTracking");
        tracking.addProperty("hits", tracking.get("hits").getAsInt() + 1);
        tracking.addProperty("last", request.group(1));
        return new Reply(200, "", "text/plain");
    }
}
