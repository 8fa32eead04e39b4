// Stand-in for the app's backend, store area: the shops (stores/v1/stores), with their
// coordinates, as the retailer map and list show them. State: seed/stores.json.
package standin;

import standin.BackendServer.Reply;

final class StoreRoutes {

    private StoreRoutes() {
    }

    static void register(BackendServer server) {
        server.get("stores/v1/stores", request -> Reply.json(server.state().getAsJsonArray("stores").deepCopy()));
    }
}
