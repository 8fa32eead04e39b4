// Stand-in for the app's backend, subscription area (mobile-subscription/v1): the customer's
// subscriptions, one subscription (GET, and PUT to change its subscription product), its included
// quotas, prices, alternatives and the validation of a change, its user/owner/payer, its SIM cards
// (list, order a new card, activate a card) and the IMSI lookup. State: seed/subscriptions.json
// (subscription products, subscriptions, SIM cards, SIM orders).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import standin.BackendServer.Reply;
import standin.BackendServer.Request;

final class SubscriptionRoutes {

    private static final String BASE = "mobile-subscription/v1/";
    private static final String[] MODEL_KEYS = {"description", "subscriptionType", "brand", "provider", "isPrepaid",
            "isPostpaid", "isPrivate", "isCorporate", "isSecretNumber", "hasSplitUsage", "hasVoicemail", "hasMobilfax",
            "denyPrintedCatalog", "denyElectronicCatalog", "denyShowNumber", "denyDirectoryInquiry", "lastChanged"};

    private SubscriptionRoutes() {
    }

    static void register(BackendServer server) {
        server.get(BASE + "mobile", request -> list(server, request));
        server.get(BASE + "imsi/([^/]+)/msisdn", request -> msisdnOfImsi(server, request));
        server.get(BASE + BackendServer.M, request -> withSubscription(server, request,
                (msisdn, subscription) -> Reply.json(model(server, msisdn, AuthRoutes.customerId(server, request)))));
        server.put(BASE + BackendServer.M, request -> withSubscription(server, request,
                (msisdn, subscription) -> placeChange(server, request, subscription)));
        server.get(BASE + BackendServer.M + "/included", request -> withSubscription(server, request,
                (msisdn, subscription) -> Reply.json(product(server, subscription).get("included").deepCopy())));
        server.get(BASE + BackendServer.M + "/prices", request -> withSubscription(server, request,
                (msisdn, subscription) -> prices(server, subscription)));
        server.get(BASE + BackendServer.M + "/alternatives", request -> withSubscription(server, request,
                (msisdn, subscription) -> alternatives(server, subscription)));
        server.get(BASE + BackendServer.M + "/alternatives/validator", request -> withSubscription(server, request,
                (msisdn, subscription) -> Reply.json(changes(server, subscription, request.query))));
        for (String role : new String[] {"user", "owner", "payer"}) {
            server.get(BASE + BackendServer.M + "/" + role, request -> withSubscription(server, request,
                    (msisdn, subscription) -> Reply.json(CustomerRoutes.customer(server, subscription.get(role).getAsString(), false))));
        }
        server.get(BASE + BackendServer.M + "/simcards", request -> withSubscription(server, request,
                (msisdn, subscription) -> Reply.json(simcards(server, msisdn))));
        server.post(BASE + BackendServer.M + "/simcards", request -> withSubscription(server, request,
                (msisdn, subscription) -> orderSimCard(server, request, msisdn)));
        server.put(BASE + BackendServer.M + "/simcards", request -> withSubscription(server, request,
                (msisdn, subscription) -> activateSimCard(server, request, msisdn)));
    }

    interface SubscriptionHandler {
        Reply handle(String msisdn, JsonObject subscription) throws Exception;
    }

    /** Runs the handler for the path's subscription if it is one of the signed-in customer's. */
    static Reply withSubscription(BackendServer server, Request request, SubscriptionHandler handler) throws Exception {
        String msisdn = BackendServer.msisdn(request.group(1));
        JsonObject subscription = subscriptionsOf(server, AuthRoutes.customerId(server, request)).getAsJsonObject(msisdn);
        return subscription == null ? Reply.error(404, 1404, "mobile-subscription-1") : handler.handle(msisdn, subscription);
    }

    /** The customer's subscriptions (user, owner or payer), by msisdn; the state's own objects. */
    static JsonObject subscriptionsOf(BackendServer server, String customerId) {
        JsonObject result = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : server.area("subscriptions").entrySet()) {
            JsonObject subscription = entry.getValue().getAsJsonObject();
            for (String role : new String[] {"user", "owner", "payer"}) {
                if (subscription.get(role).getAsString().equals(customerId)) {
                    result.add(entry.getKey(), subscription);
                    break;
                }
            }
        }
        return result;
    }

    static JsonObject subscription(BackendServer server, String msisdn) {
        return server.area("subscriptions").getAsJsonObject(msisdn);
    }

    /** The subscription product the subscription has now. */
    static JsonObject product(BackendServer server, JsonObject subscription) {
        return server.area("subscriptionProducts").getAsJsonObject(subscription.get("productId").getAsString());
    }

    /** The SIM card with this msisdn and the msisdn of its subscription, or null. */
    static Map.Entry<String, JsonObject> simCard(BackendServer server, String simMsisdn) {
        for (Map.Entry<String, JsonElement> entry : server.area("simcards").entrySet()) {
            for (JsonElement sim : entry.getValue().getAsJsonArray()) {
                if (sim.getAsJsonObject().get("msisdn").getAsString().equals(simMsisdn)) {
                    return Map.entry(entry.getKey(), sim.getAsJsonObject());
                }
            }
        }
        return null;
    }

    /** The subscription in the app's SubscriptionModel shape, with the list's extra spellings. */
    private static JsonObject model(BackendServer server, String msisdn, String customerId) {
        JsonObject subscription = subscription(server, msisdn);
        JsonObject model = BackendServer.pick(subscription, MODEL_KEYS);
        model.addProperty("name", product(server, subscription).get("name").getAsString());
        model.addProperty("msisdn", msisdn);
        model.addProperty("isBarred", SimRoutes.barringStatus(server, msisdn).get("barred").getAsBoolean());
        JsonArray roles = new JsonArray();
        for (String role : new String[] {"user", "owner", "payer"}) {
            if (subscription.get(role).getAsString().equals(customerId)) {
                roles.add(role.toUpperCase());
            }
        }
        model.add("roles", roles);
        model.addProperty("userIsOwner", subscription.get("owner").getAsString().equals(customerId));
        model.addProperty("userIsPayer", subscription.get("payer").getAsString().equals(customerId));
        model.add("simcards", simcards(server, msisdn));
        model.addProperty("hasSecretNumber", subscription.get("isSecretNumber").getAsBoolean());
        model.addProperty("marketType", subscription.get("isCorporate").getAsBoolean() ? "CORPORATE" : "PRIVATE");
        model.addProperty("prepaid", subscription.get("isPrepaid").getAsBoolean());
        model.addProperty("postpaid", subscription.get("isPostpaid").getAsBoolean());
        return model;
    }

    private static Reply list(BackendServer server, Request request) {
        String customerId = AuthRoutes.customerId(server, request);
        JsonArray list = new JsonArray();
        for (String msisdn : subscriptionsOf(server, customerId).keySet()) {
            list.add(model(server, msisdn, customerId));
        }
        return Reply.json(list);
    }

    /** The subscription whose SIM card has this IMSI: {"msisdn"}. */
    private static Reply msisdnOfImsi(BackendServer server, Request request) {
        for (Map.Entry<String, JsonElement> entry : server.area("simcards").entrySet()) {
            for (JsonElement sim : entry.getValue().getAsJsonArray()) {
                if (sim.getAsJsonObject().get("imsi").getAsString().equals(request.group(1))) {
                    JsonObject reply = new JsonObject();
                    reply.addProperty("msisdn", entry.getKey());
                    return Reply.json(reply);
                }
            }
        }
        return Reply.error(404, 1404, "mobile-subscription-1");
    }

    private static Reply prices(BackendServer server, JsonObject subscription) {
        JsonObject reply = new JsonObject();
        // consumers see prices with VAT, companies without
        reply.addProperty("isVATIncluded", subscription.get("isPrivate").getAsBoolean());
        reply.add("prices", product(server, subscription).get("prices").deepCopy());
        reply.add("campaigns", subscribed(subscription.getAsJsonArray("campaigns")));
        reply.add("bindings", subscribed(subscription.getAsJsonArray("bindings")));
        return Reply.json(reply);
    }

    private static JsonArray subscribed(JsonArray items) {
        JsonArray copy = items.deepCopy();
        for (JsonElement item : copy) {
            item.getAsJsonObject().addProperty("isSubscribed", true);
        }
        return copy;
    }

    /** The subscription products of the same market and payment, as one family. */
    private static Reply alternatives(BackendServer server, JsonObject subscription) {
        JsonObject current = product(server, subscription);
        JsonArray products = new JsonArray();
        for (Map.Entry<String, JsonElement> entry : server.area("subscriptionProducts").entrySet()) {
            JsonObject product = entry.getValue().getAsJsonObject();
            if (!sameKind(product, current)) {
                continue;
            }
            boolean subscribed = product == current;
            JsonObject alternative = BackendServer.pick(product, "name", "sortOrder", "texts", "prices", "included");
            alternative.addProperty("subscriptionProductId", Integer.parseInt(entry.getKey()));
            alternative.addProperty("isSubscribed", subscribed);
            alternative.add("discounts", subscribed ? subscribed(subscription.getAsJsonArray("campaigns")) : new JsonArray());
            alternative.add("bindings", subscribed ? subscribed(subscription.getAsJsonArray("bindings")) : new JsonArray());
            products.add(alternative);
        }
        JsonObject family = new JsonObject();
        family.add("subscriptions", products);
        JsonArray families = new JsonArray();
        families.add(family);
        return Reply.json(families);
    }

    private static boolean sameKind(JsonObject product, JsonObject other) {
        return product.get("market").equals(other.get("market")) && product.get("prepaid").equals(other.get("prepaid"));
    }

    /**
     * What an order (query changeId = new subscription product, addProducts = ids of add-on
     * products) changes, and whether it is valid: {"isValidOrder", "subscriptionChanges", ...}.
     */
    static JsonObject changes(BackendServer server, JsonObject subscription, Map<String, String> order) {
        JsonObject result = new JsonObject();
        JsonArray subscriptionChanges = new JsonArray();
        JsonArray campaignChanges = new JsonArray();
        JsonArray addOnChanges = new JsonArray();
        boolean valid = true;
        String changeId = order.getOrDefault("changeId", "");
        if (!changeId.isEmpty()) {
            JsonObject current = product(server, subscription);
            JsonObject target = server.area("subscriptionProducts").getAsJsonObject(changeId);
            valid = target != null && target != current && sameKind(target, current) && !inQuarantine(server, subscription);
            if (target != null && target != current) {
                subscriptionChanges.add(change(subscription.get("productId").getAsInt(), current.get("name").getAsString(), "REMOVED",
                        BackendServer.date(BackendServer.today())));
                subscriptionChanges.add(change(Integer.parseInt(changeId), target.get("name").getAsString(), "ADDED", ""));
                // a campaign belongs to the subscription product it was given with
                for (JsonElement campaign : subscription.getAsJsonArray("campaigns")) {
                    campaignChanges.add(change(campaign.getAsJsonObject().get("productId").getAsInt(),
                            campaign.getAsJsonObject().get("campaignName").getAsString(), "REMOVED", BackendServer.date(BackendServer.today())));
                }
            }
        }
        String addProducts = order.getOrDefault("addProducts", "");
        for (String id : addProducts.split(",")) {
            if (id.trim().isEmpty()) {
                continue;
            }
            JsonObject product = id.trim().matches("\\d+") ? ProductRoutes.product(server, Integer.parseInt(id.trim())) : null;
            if (product == null) {
                valid = false;
            } else {
                addOnChanges.add(change(product.get("productId").getAsInt(), product.get("productName").getAsString(), "ADDED", ""));
            }
        }
        result.addProperty("isValidOrder", valid && (subscriptionChanges.size() > 0 || addOnChanges.size() > 0));
        result.add("subscriptionChanges", subscriptionChanges);
        result.add("campaignChanges", campaignChanges);
        result.add("bindingChanges", new JsonArray());
        result.add("addOnChanges", addOnChanges);
        result.add("otherChanges", new JsonArray());
        return result;
    }

    private static JsonObject change(int productId, String name, String result, String endDate) {
        JsonObject change = new JsonObject();
        change.addProperty("productId", productId);
        change.addProperty("productName", name);
        change.addProperty("result", result);
        change.addProperty("terminationCost", 0);
        change.addProperty("endDate", endDate);
        return change;
    }

    /** A subscription may change product once per configured number of days. */
    private static boolean inQuarantine(BackendServer server, JsonObject subscription) {
        int days = Integer.parseInt(server.area("config").get("quarantineTimeInDaysForSubscriptionChange").getAsString());
        return !BackendServer.today().isAfter(BackendServer.parseDate(subscription.get("lastChanged").getAsString()).plusDays(days));
    }

    /** PUT ?changeId=..&endUserId=..: places the change of subscription product. */
    private static Reply placeChange(BackendServer server, Request request, JsonObject subscription) {
        JsonObject changes = changes(server, subscription, request.query);
        if (!changes.get("isValidOrder").getAsBoolean() || !request.query.containsKey("changeId")) {
            return inQuarantine(server, subscription) ? Reply.error(409, 1409, "mobile-subscription-1")
                    : Reply.error(400, 1400, "mobile-subscription-1");
        }
        subscription.addProperty("productId", Integer.parseInt(request.query.get("changeId")));
        subscription.addProperty("lastChanged", BackendServer.date(BackendServer.today()));
        subscription.add("campaigns", new JsonArray());
        changes.remove("isValidOrder");
        changes.addProperty("orderId", "ORD-" + server.newId());
        return Reply.json(changes);
    }

    /** The subscription's SIM cards in the app's SimCard shape, each with its barring status. */
    private static JsonArray simcards(BackendServer server, String msisdn) {
        JsonArray list = new JsonArray();
        for (JsonElement element : server.area("simcards").getAsJsonArray(msisdn)) {
            JsonObject sim = BackendServer.pick(element.getAsJsonObject(), "msisdn", "simCardType", "isGolden", "network",
                    "mobileDeviceInformation");
            sim.add("barringStatus", SimRoutes.barringStatus(server, sim.get("msisdn").getAsString()));
            list.add(sim);
        }
        return list;
    }

    /** POST msisdnForSimCard=..: orders a new SIM card for one of the subscription's numbers. */
    private static Reply orderSimCard(BackendServer server, Request request, String msisdn) {
        String simMsisdn = BackendServer.msisdn(request.form().getOrDefault("msisdnForSimCard", ""));
        Map.Entry<String, JsonObject> sim = simCard(server, simMsisdn);
        if (sim == null || !sim.getKey().equals(msisdn)) {
            return Reply.error(404, 1404, "mobile-sim-service-1");
        }
        JsonObject order = new JsonObject();
        order.addProperty("receiptId", "R-" + server.newId());
        order.addProperty("msisdn", msisdn);
        order.addProperty("simMsisdn", simMsisdn);
        order.addProperty("ordered", BackendServer.date(BackendServer.today()));
        order.addProperty("status", "ORDERED");
        server.area("simOrders").add(order.get("receiptId").getAsString(), order);
        return Reply.json(BackendServer.pick(order, "receiptId"));
    }

    /** PUT iccId=..&msisdnForSimCard=..: the number moves to the card with that ICC-ID (20 digits). */
    private static Reply activateSimCard(BackendServer server, Request request, String msisdn) {
        Map<String, String> form = request.form();
        String simMsisdn = BackendServer.msisdn(form.getOrDefault("msisdnForSimCard", ""));
        String iccId = form.getOrDefault("iccId", "").trim();
        Map.Entry<String, JsonObject> sim = simCard(server, simMsisdn);
        if (sim == null || !sim.getKey().equals(msisdn)) {
            return Reply.error(404, 1404, "mobile-sim-service-1");
        }
        for (Map.Entry<String, JsonElement> cards : server.area("simcards").entrySet()) {
            for (JsonElement card : cards.getValue().getAsJsonArray()) {
                if (card.getAsJsonObject().get("iccId").getAsString().equals(iccId)) {
                    return Reply.error(400, 1400, "mobile-sim-service-1");
                }
            }
        }
        if (!iccId.matches("\\d{20}")) {
            return Reply.error(400, 1400, "mobile-sim-service-1");
        }
        sim.getValue().addProperty("iccId", iccId);
        JsonObject receipt = new JsonObject();
        receipt.addProperty("receiptId", "R-" + server.newId());
        for (Map.Entry<String, JsonElement> order : server.area("simOrders").entrySet()) {
            if (order.getValue().getAsJsonObject().get("simMsisdn").getAsString().equals(simMsisdn)) {
                order.getValue().getAsJsonObject().addProperty("status", "ACTIVATED");
            }
        }
        return Reply.json(receipt);
    }
}
