// Stand-in for the app's backend, product area: a subscription's inventory and offers
// (mobile-product/v2/<M>/inventory|offers[/roaming/mcc/<mcc>]), orders that add or cancel
// products (POST inventory), the products kept out of the inventory view (config-shaped), and the
// roaming countries and their prices (mobile-roaming/v1). State: seed/products.json (families,
// products, each subscription's inventory, roaming zones, countries).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import standin.BackendServer.Reply;
import standin.BackendServer.Request;

final class ProductRoutes {

    private static final String BASE = "mobile-product/v2/" + BackendServer.M + "/";
    private static final String[] PRODUCT_KEYS = {"productId", "productName", "serviceTag", "productCategory",
            "isCancellable", "isRoaming", "sortOrder", "bindings", "discounts", "prices", "usageQuotas"};

    private ProductRoutes() {
    }

    static void register(BackendServer server) {
        server.get(BASE + "inventory", request -> products(server, request, true, null));
        server.get(BASE + "inventory/roaming/mcc/([0-9]+)", request -> products(server, request, true, request.group(2)));
        server.get(BASE + "offers", request -> products(server, request, false, null));
        server.get(BASE + "offers/roaming/mcc/([0-9]+)", request -> products(server, request, false, request.group(2)));
        server.post(BASE + "inventory", request -> SubscriptionRoutes.withSubscription(server, request,
                (msisdn, subscription) -> order(server, request, msisdn)));
        server.get("mobile-app-config/v1/mobileApp/[^/]+/config/productsExcludedFromInventory", request -> excluded(server));
        server.get("mobile-roaming/v1/countries", request -> countries(server));
        server.get("mobile-roaming/v1/mcc/([0-9]+)", request -> pricesIn(server, request.group(1)));
    }

    static JsonObject product(BackendServer server, int productId) {
        for (JsonElement product : server.state().getAsJsonArray("products")) {
            if (product.getAsJsonObject().get("productId").getAsInt() == productId) {
                return product.getAsJsonObject();
            }
        }
        return null;
    }

    /** The subscription's inventory entries (the state's own list). */
    static JsonArray inventory(BackendServer server, String msisdn) {
        JsonObject inventory = server.area("inventory");
        if (!inventory.has(msisdn)) {
            inventory.add(msisdn, new JsonArray());
        }
        return inventory.getAsJsonArray(msisdn);
    }

    /** An entry counts until its validTo has passed; an empty validTo has no end. */
    static boolean isActive(JsonObject entry) {
        String validTo = entry.get("validTo").getAsString();
        return validTo.isEmpty() || BackendServer.parseTime(validTo).isAfter(ZonedDateTime.now(BackendServer.ZONE));
    }

    static boolean isRoaming(BackendServer server, JsonObject product) {
        return product.get("isRoaming").getAsBoolean() || "ABROAD".equals(family(server, product).get("productFamilyTag").getAsString());
    }

    private static JsonObject family(BackendServer server, JsonObject product) {
        for (JsonElement family : server.state().getAsJsonArray("productFamilies")) {
            if (family.getAsJsonObject().get("productFamilyId").equals(product.get("family"))) {
                return family.getAsJsonObject();
            }
        }
        throw new IllegalStateException("no family for product " + product.get("productId"));
    }

    /**
     * The inventory (products with their orders) or the offers (products that can be ordered: not
     * held, or held but bought per period), as product families; with an mcc, only roaming
     * products valid in that country.
     */
    private static Reply products(BackendServer server, Request request, boolean inventory, String mcc) throws Exception {
        return SubscriptionRoutes.withSubscription(server, request, (msisdn, subscription) -> {
            String language = "no".equals(request.query.get("textLanguage")) ? "no" : "en";
            String zone = mcc == null ? null : zoneOf(server, mcc);
            JsonArray families = new JsonArray();
            for (JsonElement familyElement : server.state().getAsJsonArray("productFamilies")) {
                JsonObject family = familyElement.getAsJsonObject();
                JsonArray products = new JsonArray();
                for (JsonElement productElement : server.state().getAsJsonArray("products")) {
                    JsonObject product = productElement.getAsJsonObject();
                    if (!product.get("family").equals(family.get("productFamilyId")) || (mcc != null && !validIn(server, product, zone))) {
                        continue;
                    }
                    JsonArray orders = new JsonArray();
                    for (JsonElement entry : inventory(server, msisdn)) {
                        if (entry.getAsJsonObject().get("productId").equals(product.get("productId")) && isActive(entry.getAsJsonObject())) {
                            orders.add(BackendServer.pick(entry.getAsJsonObject(), "inventoryProductId", "validFrom", "validTo", "status"));
                        }
                    }
                    if (inventory ? orders.size() > 0 : orders.size() == 0 || product.has("validDays")) {
                        JsonObject output = BackendServer.pick(product, PRODUCT_KEYS);
                        output.add("texts", texts(product, language));
                        output.add("orders", inventory ? orders : new JsonArray());
                        products.add(output);
                    }
                }
                if (products.size() > 0) {
                    JsonObject output = BackendServer.pick(family, "productFamilyId", "name", "sortOrder", "mutuallyExclusive", "productFamilyTag");
                    output.add("products", products);
                    families.add(output);
                }
            }
            return Reply.json(families);
        });
    }

    private static boolean validIn(BackendServer server, JsonObject product, String zone) {
        if (!isRoaming(server, product) || zone == null) {
            return false;
        }
        return !product.has("zones") || product.getAsJsonArray("zones").contains(new JsonPrimitive(zone));
    }

    /** Texts in the asked language: a text's value is one string or {"no","en"}. */
    private static JsonArray texts(JsonObject product, String language) {
        JsonArray texts = new JsonArray();
        for (JsonElement element : product.getAsJsonArray("texts")) {
            JsonObject text = element.getAsJsonObject().deepCopy();
            if (text.get("value").isJsonObject()) {
                text.add("value", text.getAsJsonObject("value").get(language));
            }
            texts.add(text);
        }
        return texts;
    }

    /**
     * POST addProductIds=..&removeInventoryProductIds=..: adds products (a product of a mutually
     * exclusive family replaces the one held there) and cancels held ones that can be cancelled.
     */
    private static Reply order(BackendServer server, Request request, String msisdn) {
        Map<String, String> form = request.form();
        JsonArray inventory = inventory(server, msisdn);
        List<JsonObject> added = new ArrayList<>();
        List<JsonObject> removed = new ArrayList<>();
        for (String id : ids(form.get("removeInventoryProductIds"))) {
            JsonObject entry = null;
            for (JsonElement element : inventory) {
                if (element.getAsJsonObject().get("inventoryProductId").getAsString().equals(id) && isActive(element.getAsJsonObject())) {
                    entry = element.getAsJsonObject();
                }
            }
            if (entry == null) {
                return Reply.error(404, 1404, "mobile-product-1");
            }
            if (!product(server, entry.get("productId").getAsInt()).get("isCancellable").getAsBoolean()) {
                return Reply.error(409, 1409, "mobile-product-1");
            }
            removed.add(entry);
        }
        for (String id : ids(form.get("addProductIds"))) {
            JsonObject product = id.matches("\\d+") ? product(server, Integer.parseInt(id)) : null;
            if (product == null) {
                return Reply.error(404, 1404, "mobile-product-1");
            }
            if (family(server, product).get("mutuallyExclusive").getAsBoolean()) {
                for (JsonElement element : inventory) {
                    JsonObject held = product(server, element.getAsJsonObject().get("productId").getAsInt());
                    if (held.get("family").equals(product.get("family")) && isActive(element.getAsJsonObject()) && !removed.contains(element.getAsJsonObject())) {
                        removed.add(element.getAsJsonObject());
                    }
                }
            }
            added.add(product);
        }
        JsonArray changes = new JsonArray();
        for (JsonObject entry : removed) {
            inventory.remove(entry);
            changes.add(change(product(server, entry.get("productId").getAsInt()), "REMOVED"));
        }
        ZonedDateTime now = ZonedDateTime.now(BackendServer.ZONE);
        for (JsonObject product : added) {
            JsonObject entry = new JsonObject();
            entry.addProperty("inventoryProductId", server.newId());
            entry.add("productId", product.get("productId"));
            entry.addProperty("validFrom", BackendServer.time(now));
            entry.addProperty("validTo", product.has("validDays") ? BackendServer.time(now.plusDays(product.get("validDays").getAsLong())) : "");
            entry.addProperty("status", "NEW_OPEN");
            inventory.add(entry);
            changes.add(change(product, "ADDED"));
        }
        JsonObject receipt = new JsonObject();
        receipt.addProperty("receiptId", "P-" + server.newId());
        receipt.add("changes", changes);
        return Reply.json(receipt);
    }

    private static List<String> ids(String list) {
        List<String> ids = new ArrayList<>();
        if (list != null) {
            for (String id : list.split(",")) {
                if (!id.trim().isEmpty()) {
                    ids.add(id.trim());
                }
            }
        }
        return ids;
    }

    private static JsonObject change(JsonObject product, String result) {
        JsonObject change = new JsonObject();
        change.add("productName", product.get("productName"));
        change.addProperty("result", result);
        return change;
    }

    /** {"key","value":"901,..."}: the products the inventory view leaves out. */
    private static Reply excluded(BackendServer server) {
        StringBuilder ids = new StringBuilder();
        for (JsonElement product : server.state().getAsJsonArray("products")) {
            if (product.getAsJsonObject().has("excludedFromInventory") && product.getAsJsonObject().get("excludedFromInventory").getAsBoolean()) {
                ids.append(ids.length() > 0 ? "," : "").append(product.getAsJsonObject().get("productId").getAsInt());
            }
        }
        JsonObject value = new JsonObject();
        value.addProperty("key", "productsExcludedFromInventory");
        value.addProperty("value", ids.toString());
        return Reply.json(value);
    }

    private static JsonObject country(BackendServer server, String mcc) {
        for (JsonElement country : server.state().getAsJsonArray("countries")) {
            if (country.getAsJsonObject().get("mcc").getAsString().equals(mcc)) {
                return country.getAsJsonObject();
            }
        }
        return null;
    }

    private static String zoneOf(BackendServer server, String mcc) {
        JsonObject country = country(server, mcc);
        return country == null ? null : country.get("zone").getAsString();
    }

    /** {"countries":[{"name","mcc"}]} by name. */
    private static Reply countries(BackendServer server) {
        List<JsonObject> countries = new ArrayList<>();
        for (JsonElement country : server.state().getAsJsonArray("countries")) {
            countries.add(BackendServer.pick(country.getAsJsonObject(), "name", "mcc"));
        }
        countries.sort(Comparator.comparing(country -> country.get("name").getAsString()));
        JsonArray list = new JsonArray();
        countries.forEach(list::add);
        JsonObject reply = new JsonObject();
        reply.add("countries", list);
        return Reply.json(reply);
    }

    /** The prices in a country for consumers ("privat") and companies ("bedrift"). */
    private static Reply pricesIn(BackendServer server, String mcc) {
        JsonObject country = country(server, mcc);
        if (country == null) {
            return Reply.error(404, 1404, "mobile-roaming-1");
        }
        JsonArray segments = new JsonArray();
        for (Map.Entry<String, JsonElement> segment : server.area("roamingZones").getAsJsonObject(country.get("zone").getAsString()).entrySet()) {
            JsonObject output = new JsonObject();
            output.addProperty("name", segment.getKey());
            output.add("prices", segment.getValue().deepCopy());
            segments.add(output);
        }
        JsonObject reply = new JsonObject();
        reply.add("country", BackendServer.pick(country, "name", "mcc"));
        reply.add("segments", segments);
        return Reply.json(reply);
    }
}
