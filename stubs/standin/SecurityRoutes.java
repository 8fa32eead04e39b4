// Stand-in for the app's backend, mobile-security area: deactivation of a security licence
// (DELETE mobile-security/v1/licenses/<id>). State: seed/security.json (licences by id).
package standin;

import com.google.gson.JsonObject;

import standin.BackendServer.Reply;

final class SecurityRoutes {

    private SecurityRoutes() {
    }

    static void register(BackendServer server) {
        server.delete("mobile-security/v1/licenses/([^/]+)", request -> {
            JsonObject licenses = server.area("licenses");
            String id = request.group(1);
            if (!licenses.has(id)) {
                return Reply.error(404, 1404, "mobile-security-1");
            }
            // deactivating twice is no error: the licence is inactive either way
            licenses.getAsJsonObject(id).addProperty("status", "DEACTIVATED");
            JsonObject reply = new JsonObject();
            reply.addProperty("licenseId", id);
            reply.addProperty("status", "DEACTIVATED");
            return Reply.json(reply);
        });
    }
}
