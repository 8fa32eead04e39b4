// Stand-in for the app's backend, store area: the shops (stores/v1/stores), with their
// coordinates, as the retailer map and list show them. State: seed/stores.json; while the state
// holds no store list, the store service is down and refuses (503, its error text in config.json).
package standin;

import standin.BackendServer.Reply;

final class StoreRoutes {

    private StoreRoutes() {
    }

    static void register(BackendServer server) {
        server.get("stores/v1/stores", request -> server.state().has("stores")
                ? Reply.json(server.state().getAsJsonArray("stores").deepCopy()) : Reply.error(503, 1503, "stores-1"));
    }
}
