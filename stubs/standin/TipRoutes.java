// Stand-in for the app's backend, sales-tips area (sales-tips/v1/tips): the tips for the
// customer's subscriptions of a brand, built from the subscription products ("changeTo") or the
// add-on products ("addOn") they offer, and the tracking of a tip being presented, clicked or
// ordered; an ordered tip, or one whose offer the subscription already has, is not offered again.
// State: seed/tips.json.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.ZonedDateTime;

import standin.BackendServer.Reply;
import standin.BackendServer.Request;

final class TipRoutes {

    private TipRoutes() {
    }

    static void register(BackendServer server) {
        server.get("sales-tips/v1/tips", request -> tips(server, request));
        server.post("sales-tips/v1/tips/([^/]+)/(PRESENTED|CLICKED|ORDERED)", request -> track(server, request));
    }

    private static JsonObject tip(BackendServer server, String id) {
        for (JsonElement tip : server.state().getAsJsonArray("tips")) {
            if (tip.getAsJsonObject().get("id").getAsString().equals(id)) {
                return tip.getAsJsonObject();
            }
        }
        return null;
    }

    private static boolean ordered(BackendServer server, String id) {
        for (JsonElement event : server.state().getAsJsonArray("tipTracking")) {
            if (event.getAsJsonObject().get("tipId").getAsString().equals(id) && "ORDERED".equals(event.getAsJsonObject().get("type").getAsString())) {
                return true;
            }
        }
        return false;
    }

    /** GET ?brand=TELENOR|DJUICE: {"salesTips":[...]}. */
    private static Reply tips(BackendServer server, Request request) {
        String customerId = AuthRoutes.customerId(server, request);
        JsonObject subscriptions = SubscriptionRoutes.subscriptionsOf(server, customerId);
        JsonArray list = new JsonArray();
        for (JsonElement element : server.state().getAsJsonArray("tips")) {
            JsonObject tip = element.getAsJsonObject();
            JsonObject subscription = subscriptions.getAsJsonObject(tip.get("msisdn").getAsString());
            if (subscription == null || !subscription.get("brand").getAsString().equalsIgnoreCase(request.query.getOrDefault("brand", ""))
                    || ordered(server, tip.get("id").getAsString())
                    || (tip.has("changeTo") && tip.get("changeTo").equals(subscription.get("productId")))
                    || (tip.has("addOn") && holds(server, tip.get("msisdn").getAsString(), tip.get("addOn").getAsInt()))) {
                continue;
            }
            list.add(salesTip(server, tip, subscription, customerId));
        }
        JsonObject reply = new JsonObject();
        reply.add("salesTips", list);
        return Reply.json(reply);
    }

    private static JsonObject salesTip(BackendServer server, JsonObject tip, JsonObject subscription, String customerId) {
        JsonObject salesTip = BackendServer.pick(tip, "teaserHeader", "teaserBody", "descriptionHeader", "descriptionBody", "image");
        JsonObject id = new JsonObject();
        id.add("id", tip.get("id"));
        salesTip.add("salesTipId", id);
        salesTip.add("salesTipCategory", tip.get("category"));
        salesTip.add("salesTipProductType", tip.get("productType"));
        salesTip.add("salesTipActionType", tip.get("actionType"));
        if (tip.has("externalLink")) {
            JsonObject link = new JsonObject();
            link.add("url", tip.get("externalLink"));
            salesTip.add("externalLink", link);
        }
        JsonObject endUserId = new JsonObject();
        endUserId.add("id", tip.get("msisdn"));
        endUserId.addProperty("endUserIdType", "MSISDN");
        JsonObject user = CustomerRoutes.customer(server, subscription.get("user").getAsString(), false);
        JsonObject tipSubscription = new JsonObject();
        tipSubscription.add("subscriptionId", tip.get("msisdn"));
        tipSubscription.add("endUserId", endUserId);
        tipSubscription.add("name", SubscriptionRoutes.product(server, subscription).get("name"));
        tipSubscription.addProperty("userCustomerName", (user.get("firstName").getAsString() + " " + user.get("lastName").getAsString()).trim());
        salesTip.add("subscription", tipSubscription);
        if (tip.has("changeTo")) {
            salesTip.add("salesTipProductInformation", productInformation(server, tip.get("changeTo").getAsString()));
            salesTip.add("currentProductInformation", productInformation(server, subscription.get("productId").getAsString()));
        } else if (tip.has("addOn")) {
            salesTip.add("salesTipProductInformation", addOnInformation(server, tip.get("addOn").getAsInt()));
        }
        return salesTip;
    }

    private static boolean holds(BackendServer server, String msisdn, int productId) {
        for (JsonElement entry : ProductRoutes.inventory(server, msisdn)) {
            if (entry.getAsJsonObject().get("productId").getAsInt() == productId && ProductRoutes.isActive(entry.getAsJsonObject())) {
                return true;
            }
        }
        return false;
    }

    /** An add-on product as a tip's product information: its prices, and the product as the add-on. */
    private static JsonObject addOnInformation(BackendServer server, int productId) {
        JsonObject product = ProductRoutes.product(server, productId);
        double monthly = 0;
        double initial = 0;
        for (JsonElement price : product.getAsJsonArray("prices")) {
            if (price.getAsJsonObject().get("type").getAsString().startsWith("MONTHLY")) {
                monthly = price.getAsJsonObject().get("value").getAsDouble();
            } else {
                initial = price.getAsJsonObject().get("value").getAsDouble();
            }
        }
        JsonObject addOn = new JsonObject();
        addOn.addProperty("id", productId);
        addOn.add("name", product.get("productName"));
        addOn.addProperty("type", "ADD_ON");
        JsonObject information = information(monthly, initial);
        information.getAsJsonArray("addOnProducts").add(addOn);
        return information;
    }

    /** A subscription product as a tip's product information: its price and quotas. */
    private static JsonObject productInformation(BackendServer server, String productId) {
        JsonObject product = server.area("subscriptionProducts").getAsJsonObject(productId);
        double monthly = 0;
        boolean reducedSpeed = false;
        for (JsonElement price : product.getAsJsonArray("prices")) {
            if ("MONTHLY_LIST_PRICE".equals(price.getAsJsonObject().get("type").getAsString())) {
                monthly = price.getAsJsonObject().get("price").getAsDouble();
            }
            reducedSpeed |= "DATA_TRAFFIC_PRICE".equals(price.getAsJsonObject().get("type").getAsString());
        }
        JsonObject quotas = new JsonObject();
        for (JsonElement element : product.getAsJsonArray("included")) {
            JsonObject included = element.getAsJsonObject();
            String key = "included" + (included.get("trafficType").getAsString().equals("TALK") ? "Voice"
                    : included.get("trafficType").getAsString().charAt(0) + included.get("trafficType").getAsString().substring(1).toLowerCase()) + "Quota";
            JsonObject quota = new JsonObject();
            quota.addProperty("unlimited", "UNLIMITED".equals(included.get("quotaType").getAsString()));
            quota.add("amount", included.get("value"));
            quota.add("unit", included.get("unit"));
            quotas.add(key, quota);
        }
        // data beyond the quota at reduced speed: the speed drops after the included data
        if (reducedSpeed && quotas.has("includedDataQuota")) {
            quotas.add("dataChokeQuota", quotas.get("includedDataQuota").deepCopy());
        }
        JsonObject subscriptionProduct = new JsonObject();
        subscriptionProduct.addProperty("id", Integer.parseInt(productId));
        subscriptionProduct.addProperty("mainSubProductId", Integer.parseInt(productId));
        subscriptionProduct.add("name", product.get("name"));
        subscriptionProduct.addProperty("type", "SUBSCRIPTION");
        subscriptionProduct.add("usageQuotas", quotas);
        JsonObject information = information(monthly, 0);
        information.add("subscriptionProduct", subscriptionProduct);
        return information;
    }

    /** A tip's product information with its prices, and no campaigns, bindings or add-ons yet. */
    private static JsonObject information(double monthly, double initial) {
        JsonObject price = new JsonObject();
        price.addProperty("totalCostFirstYear", monthly * 12 + initial);
        price.add("monthlyCost", cost(monthly));
        price.add("initialCost", cost(initial));
        price.add("deliveryCost", cost(0));
        JsonObject information = new JsonObject();
        information.addProperty("freeOfCharge", false);
        information.add("price", price);
        information.add("campaigns", new JsonArray());
        information.add("bindings", new JsonArray());
        information.add("addOnProducts", new JsonArray());
        return information;
    }

    private static JsonObject cost(double amount) {
        JsonObject cost = new JsonObject();
        cost.addProperty("amount", amount);
        cost.addProperty("currency", "NOK");
        cost.addProperty("discounted", false);
        cost.addProperty("discountedMonths", 0);
        cost.addProperty("discountedListAmount", 0);
        return cost;
    }

    /** POST <id>/<PRESENTED|CLICKED|ORDERED>?pageName=..: recorded. */
    private static Reply track(BackendServer server, Request request) {
        if (tip(server, request.group(1)) == null) {
            return Reply.error(404, 1404, "sales-tips-1");
        }
        JsonObject event = new JsonObject();
        event.addProperty("tipId", request.group(1));
        event.addProperty("type", request.group(2));
        event.addProperty("pageName", request.query.getOrDefault("pageName", ""));
        event.addProperty("at", BackendServer.time(ZonedDateTime.now(BackendServer.ZONE).withNano(0)));
        server.state().getAsJsonArray("tipTracking").add(event);
        return Reply.json(event);
    }
}
