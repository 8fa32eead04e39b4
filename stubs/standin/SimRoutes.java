// Stand-in for the app's backend, SIM area: barring of a SIM card (GET status, POST block,
// DELETE unblock; the X-Telenor-Barring-Pin header must be that card's PIN) and its PUK codes.
// The cards, their PINs and PUKs are the subscription area's (seed/subscriptions.json); the barrings
// are kept here (seed/sims.json), by the card's msisdn.
package standin;

import com.google.gson.JsonObject;

import java.util.Map;

import standin.BackendServer.Reply;
import standin.BackendServer.Request;

final class SimRoutes {

    private SimRoutes() {
    }

    static void register(BackendServer server) {
        String barring = "mobile-subscription-barring-service/v1/" + BackendServer.M + "/barring";
        server.get(barring, request -> withSimCard(server, request, sim -> Reply.json(barringStatus(server, msisdn(sim)))));
        server.post(barring, request -> withSimCard(server, request, sim -> bar(server, request, sim, true)));
        server.delete(barring, request -> withSimCard(server, request, sim -> bar(server, request, sim, false)));
        server.get("mobile-sim-service/v1/sims/" + BackendServer.M + "/pukcodes",
                request -> withSimCard(server, request, sim -> Reply.json(BackendServer.pick(sim, "puk1", "puk2"))));
    }

    interface SimHandler {
        Reply handle(JsonObject sim) throws Exception;
    }

    /** Runs the handler for the path's SIM card if it belongs to one of the customer's subscriptions. */
    private static Reply withSimCard(BackendServer server, Request request, SimHandler handler) throws Exception {
        Map.Entry<String, JsonObject> sim = SubscriptionRoutes.simCard(server, BackendServer.msisdn(request.group(1)));
        if (sim == null || !SubscriptionRoutes.subscriptionsOf(server, AuthRoutes.customerId(server, request)).has(sim.getKey())) {
            return Reply.error(404, 1404, "mobile-sim-service-1");
        }
        return handler.handle(sim.getValue());
    }

    private static String msisdn(JsonObject sim) {
        return sim.get("msisdn").getAsString();
    }

    /** {"barred","cause","description"} of the card with this msisdn. */
    static JsonObject barringStatus(BackendServer server, String simMsisdn) {
        JsonObject barring = server.area("barring");
        if (barring.has(simMsisdn)) {
            return barring.getAsJsonObject(simMsisdn).deepCopy();
        }
        JsonObject open = new JsonObject();
        open.addProperty("barred", false);
        open.addProperty("cause", "");
        open.addProperty("description", "");
        return open;
    }

    /** Blocks or unblocks the card when the PIN is the card's: {"orderId"}. */
    private static Reply bar(BackendServer server, Request request, JsonObject sim, boolean block) {
        if (!sim.get("pin").getAsString().equals(request.headers.get("x-telenor-barring-pin"))) {
            return Reply.error(403, 1403, "mobile-subscription-barring-service-1");
        }
        JsonObject barring = server.area("barring");
        if (barring.has(msisdn(sim)) == block) {
            return Reply.error(409, 1409, "mobile-subscription-barring-service-1");
        }
        if (block) {
            JsonObject status = new JsonObject();
            status.addProperty("barred", true);
            status.addProperty("cause", "BLOCKED_BY_USER");
            status.addProperty("description", "Blocked by the user " + BackendServer.date(BackendServer.today()));
            barring.add(msisdn(sim), status);
        } else {
            barring.remove(msisdn(sim));
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("orderId", "B-" + server.newId());
        return Reply.json(reply);
    }
}
