// Stand-in for the app's backend, customer area: the signed-in customer (customers/v1), their
// contact details and residence address, and the app-service customer information; the parties
// here are also the users, owners and payers of the subscriptions; a user whose customer is not among
// them is refused. State: seed/customers.json.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.function.Function;

import standin.BackendServer.Reply;
import standin.BackendServer.Request;

final class CustomerRoutes {

    private static final String[] CUSTOMER_KEYS = {"firstName", "middleName", "lastName", "userId", "birthDate",
            "isOrganization", "organizationName", "organizationNumber", "address"};

    private CustomerRoutes() {
    }

    static void register(BackendServer server) {
        server.get("customers/v1", request -> ofCustomer(server, request, id -> Reply.json(customer(server, id, false))));
        server.get("customers/v1/contactdetails", request -> ofCustomer(server, request, id -> contactDetails(server, id)));
        server.get("customers/v1/addresses/residence",
                request -> ofCustomer(server, request, id -> Reply.json(customer(server, id, true))));
        server.get("mytelenor-app-service/v1/customer/information", request -> ofCustomer(server, request, id -> information(server, id)));
    }

    /** The answer about the signed-in user's customer; refused when there is no such customer. */
    private static Reply ofCustomer(BackendServer server, Request request, Function<String, Reply> answer) {
        String id = AuthRoutes.customerId(server, request);
        return party(server, id) == null ? Reply.error(404, 1404, "customers-1") : answer.apply(id);
    }

    static JsonObject party(BackendServer server, String id) {
        return server.area("parties").getAsJsonObject(id);
    }

    /** A party in the API's Customer shape; with residence, its residence address if it has one. */
    static JsonObject customer(BackendServer server, String id, boolean residence) {
        JsonObject party = party(server, id);
        JsonObject customer = BackendServer.pick(party, CUSTOMER_KEYS);
        if (residence && party.has("residence")) {
            customer.add("address", party.get("residence").deepCopy());
        }
        return customer;
    }

    private static Reply contactDetails(BackendServer server, String customerId) {
        JsonObject party = party(server, customerId);
        return Reply.json(party.has("contactDetails") ? party.get("contactDetails").deepCopy() : new JsonObject());
    }

    /** Whether the customer is an employee, and their subscriptions the operator owns. */
    private static Reply information(BackendServer server, String customerId) {
        JsonObject information = new JsonObject();
        information.addProperty("isTelenorEmployee", party(server, customerId).has("employee")
                && party(server, customerId).get("employee").getAsBoolean());
        JsonArray operatorOwned = new JsonArray();
        for (Map.Entry<String, JsonElement> subscription : SubscriptionRoutes.subscriptionsOf(server, customerId).entrySet()) {
            JsonObject owner = party(server, subscription.getValue().getAsJsonObject().get("owner").getAsString());
            if (owner.has("operatorOwned") && owner.get("operatorOwned").getAsBoolean()) {
                operatorOwned.add(subscription.getKey());
            }
        }
        information.add("msisdnsForTelenorOwnedSubscriptions", operatorOwned);
        return Reply.json(information);
    }
}
