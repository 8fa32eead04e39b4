// Stand-in for the app's backend, usage area (mobile-usage/v1): a subscription's counters (its
// subscription product's quotas and the data products it holds, drawn down by its usage this
// billing month), the counters of data products that have run out, the prepaid balance, the
// unbilled usage (by type, payer and zone), and the data-roaming cut-off status. State:
// seed/usage.json (usage records of the month, prepaid balances, cut-off settings); it reads the
// subscription products and the inventories of the other areas.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.BackendServer.Reply;
import standin.BackendServer.Request;

final class UsageRoutes {

    private static final String BASE = "mobile-usage/v1/" + BackendServer.M;
    private static final long BYTES_PER_MB = 1024L * 1024L;
    private static final List<String> TYPES = Arrays.asList("data", "talk", "sms", "mms");

    private UsageRoutes() {
    }

    static void register(BackendServer server) {
        server.get(BASE + "/counters", request -> SubscriptionRoutes.withSubscription(server, request,
                (msisdn, subscription) -> Reply.json(counters(server, msisdn, subscription))));
        server.get(BASE + "/counters/data/outdated", request -> SubscriptionRoutes.withSubscription(server, request,
                (msisdn, subscription) -> Reply.json(outdated(server, msisdn))));
        server.get(BASE + "/prepaid", request -> SubscriptionRoutes.withSubscription(server, request,
                (msisdn, subscription) -> prepaid(server, msisdn)));
        server.get(BASE + "/unbilled(?:/([A-Za-z]+))?", request -> SubscriptionRoutes.withSubscription(server, request,
                (msisdn, subscription) -> unbilled(server, request, msisdn, subscription)));
        server.get("mobile-data-roaming-cutoff/v1/" + BackendServer.M, request -> SubscriptionRoutes.withSubscription(server, request,
                (msisdn, subscription) -> cutOff(server, msisdn)));
    }

    private static JsonArray records(BackendServer server, String msisdn) {
        JsonObject records = server.area("usageRecords");
        return records.has(msisdn) ? records.getAsJsonArray(msisdn) : new JsonArray();
    }

    private static boolean roaming(JsonObject record) {
        return record.has("roaming") && record.get("roaming").getAsBoolean();
    }

    private static long number(JsonObject record, String key) {
        return record.has(key) ? record.get(key).getAsLong() : 0;
    }

    /** This month's use of one type in one zone: MB for data, seconds for talk, events otherwise. */
    private static long used(BackendServer server, String msisdn, String type, boolean inRoaming) {
        long used = 0;
        for (JsonElement element : records(server, msisdn)) {
            JsonObject record = element.getAsJsonObject();
            if (record.get("type").getAsString().equals(type) && roaming(record) == inRoaming) {
                used += number(record, type.equals("data") ? "volumeMb" : type.equals("talk") ? "duration" : "events");
            }
        }
        return used;
    }

    /** The end of the billing month, when included quotas renew. */
    private static ZonedDateTime periodEnd() {
        return BackendServer.periodStart().plusMonths(1);
    }

    /** A quota in the counter's unit: MB for data, seconds for talk, the count otherwise. */
    private static long inCounterUnit(String trafficType, long value, String unit) {
        switch (trafficType) {
            case "DATA":
                return "GB".equals(unit) ? value * 1024 : value;
            case "TALK":
                return value * 60;
            default:
                return value;
        }
    }

    private static String counterUnit(String usageType) {
        switch (usageType) {
            case "data":
                return "MB";
            case "talk":
                return "SECOND";
            default:
                return usageType.toUpperCase();
        }
    }

    private static JsonObject counter(String usageType, String counterType, String zone, String description, long assigned,
            long consumed, String validTo, boolean renewable) {
        JsonObject counter = new JsonObject();
        counter.addProperty("unit", counterUnit(usageType));
        counter.addProperty("usageType", usageType);
        counter.addProperty("counterType", counterType);
        counter.addProperty("areaZoneType", zone);
        counter.addProperty("description", description);
        counter.addProperty("assigned", assigned);
        counter.addProperty("consumed", consumed);
        counter.addProperty("balance", Math.max(0, assigned - consumed));
        counter.addProperty("validTo", validTo);
        counter.addProperty("isAutomaticallyRenewable", renewable);
        counter.add("products", new JsonArray());
        return counter;
    }

    /** The data quota of a product in MB, or -1 if it has none. */
    private static long dataQuotaMb(JsonObject product) {
        for (JsonElement quota : product.getAsJsonArray("usageQuotas")) {
            if ("DATA".equals(quota.getAsJsonObject().get("trafficType").getAsString())) {
                return inCounterUnit("DATA", quota.getAsJsonObject().get("value").getAsLong(), quota.getAsJsonObject().get("unit").getAsString());
            }
        }
        return -1;
    }

    /** The counter of a held data product; the product's prices as the counter's product. */
    private static JsonObject productCounter(BackendServer server, JsonObject entry, JsonObject product, long assigned, long consumed) {
        boolean renewable = entry.get("validTo").getAsString().isEmpty();
        JsonObject counter = counter("data", "EXTRA", ProductRoutes.isRoaming(server, product) ? "ROAMING" : "NATIONAL",
                product.get("productName").getAsString(), assigned, consumed,
                renewable ? BackendServer.time(periodEnd()) : entry.get("validTo").getAsString(), renewable);
        JsonObject counterProduct = new JsonObject();
        counterProduct.add("name", product.get("productName"));
        counterProduct.addProperty("count", 1);
        counterProduct.add("productId", product.get("productId"));
        counterProduct.addProperty("initialPrice", 0);
        counterProduct.addProperty("monthlyPrice", 0);
        for (JsonElement price : product.getAsJsonArray("prices")) {
            String type = price.getAsJsonObject().get("type").getAsString();
            counterProduct.add(type.startsWith("MONTHLY") ? "monthlyPrice" : "initialPrice", price.getAsJsonObject().get("value"));
        }
        counterProduct.addProperty("isVATIncluded", true);
        counter.getAsJsonArray("products").add(counterProduct);
        return counter;
    }

    /**
     * The subscription product's quotas (national), then the data products held, in the order
     * they were bought; the month's use fills each in turn.
     */
    private static JsonArray counters(BackendServer server, String msisdn, JsonObject subscription) {
        JsonArray counters = new JsonArray();
        Map<String, Long> left = new LinkedHashMap<>();
        for (String type : TYPES) {
            left.put(type, used(server, msisdn, type, false));
        }
        long roamingData = used(server, msisdn, "data", true);
        for (JsonElement element : SubscriptionRoutes.product(server, subscription).getAsJsonArray("included")) {
            JsonObject quota = element.getAsJsonObject();
            String type = quota.get("trafficType").getAsString().toLowerCase();
            if (!TYPES.contains(type) || "UNLIMITED".equals(quota.get("quotaType").getAsString())) {
                continue;
            }
            long assigned = inCounterUnit(quota.get("trafficType").getAsString(), quota.get("value").getAsLong(), quota.get("unit").getAsString());
            long consumed = Math.min(assigned, left.get(type));
            left.put(type, left.get(type) - consumed);
            counters.add(counter(type, "INCLUDED_IN_SUBSCRIPTION", "NATIONAL", quota.get("name").getAsString(), assigned, consumed,
                    BackendServer.time(periodEnd()), true));
        }
        List<JsonObject> held = new ArrayList<>();
        for (JsonElement entry : ProductRoutes.inventory(server, msisdn)) {
            if (ProductRoutes.isActive(entry.getAsJsonObject())) {
                held.add(entry.getAsJsonObject());
            }
        }
        held.sort((a, b) -> BackendServer.parseTime(a.get("validFrom").getAsString()).compareTo(BackendServer.parseTime(b.get("validFrom").getAsString())));
        for (JsonObject entry : held) {
            JsonObject product = ProductRoutes.product(server, entry.get("productId").getAsInt());
            long assigned = dataQuotaMb(product);
            if (assigned < 0) {
                continue;
            }
            boolean inRoaming = ProductRoutes.isRoaming(server, product);
            long consumed = Math.min(assigned, inRoaming ? roamingData : left.get("data"));
            if (inRoaming) {
                roamingData -= consumed;
            } else {
                left.put("data", left.get("data") - consumed);
            }
            counters.add(productCounter(server, entry, product, assigned, consumed));
        }
        return counters;
    }

    /** Data products whose time has run out, with what was used of them. */
    private static JsonArray outdated(BackendServer server, String msisdn) {
        JsonArray counters = new JsonArray();
        for (JsonElement element : ProductRoutes.inventory(server, msisdn)) {
            JsonObject entry = element.getAsJsonObject();
            JsonObject product = ProductRoutes.product(server, entry.get("productId").getAsInt());
            long assigned = dataQuotaMb(product);
            if (!ProductRoutes.isActive(entry) && assigned >= 0) {
                long consumed = entry.has("consumedMb") ? Math.min(assigned, entry.get("consumedMb").getAsLong()) : assigned;
                counters.add(productCounter(server, entry, product, assigned, consumed));
            }
        }
        return counters;
    }

    private static Reply prepaid(BackendServer server, String msisdn) {
        JsonObject prepaid = server.area("prepaid");
        if (!prepaid.has(msisdn)) {
            return Reply.error(404, 2001, "mobile-usage-1");
        }
        return Reply.json(BackendServer.pick(prepaid.getAsJsonObject(msisdn), "balance", "lastRechargeDate"));
    }

    /**
     * GET unbilled[/<type>]?[payer=PRIVATE|NORMAL&]splitRoaming=..: this month's usage per type and
     * zone (every type in both zones when split, else roaming only where used), for the payer when
     * the subscription splits its usage.
     */
    private static Reply unbilled(BackendServer server, Request request, String msisdn, JsonObject subscription) {
        String onlyType = request.group(2) == null ? null : request.group(2).toLowerCase();
        String payer = subscription.get("hasSplitUsage").getAsBoolean() ? request.query.get("payer") : null;
        boolean splitRoaming = Boolean.parseBoolean(request.query.get("splitRoaming"));
        Map<String, JsonObject> sums = new LinkedHashMap<>();
        for (String type : TYPES) {
            sum(sums, type, false, null);
            if (splitRoaming) {
                sum(sums, type, true, null);
            }
        }
        for (JsonElement element : records(server, msisdn)) {
            JsonObject record = element.getAsJsonObject();
            String recordPayer = record.has("payer") ? record.get("payer").getAsString() : "NORMAL";
            if (payer == null || payer.equals(recordPayer)) {
                sum(sums, record.get("type").getAsString(), roaming(record), record);
            }
        }
        ZonedDateTime start = BackendServer.periodStart();
        String from = BackendServer.time(start);
        String to = BackendServer.time(ZonedDateTime.now(BackendServer.ZONE).withNano(0));
        JsonArray records = new JsonArray();
        double amount = 0;
        for (JsonObject sum : sums.values()) {
            if (onlyType == null || onlyType.equals(sum.get("type").getAsString())) {
                sum.addProperty("fromDate", from);
                sum.addProperty("toDate", to);
                amount += sum.get("amount").getAsDouble();
                records.add(sum);
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("lastBillingDate", BackendServer.time(start.minusDays(1)));
        reply.addProperty("amount", Math.round(amount * 100) / 100.0);
        reply.addProperty("fromDate", from);
        reply.addProperty("toDate", to);
        reply.add("records", records);
        return Reply.json(reply);
    }

    /** Adds a record (or nothing) to the sum of its type and zone. */
    private static void sum(Map<String, JsonObject> sums, String type, boolean inRoaming, JsonObject record) {
        JsonObject sum = sums.get(type + inRoaming);
        if (sum == null) {
            String label = type.equals("data") ? "Data" : type.equals("talk") ? "Calls" : type.equals("other") ? "Other" : type.toUpperCase();
            sum = new JsonObject();
            sum.addProperty("type", type);
            sum.addProperty("header", label);
            sum.addProperty("text", label + (inRoaming ? " abroad" : " in Norway"));
            sum.addProperty("amount", 0.0);
            sum.addProperty("duration", 0);
            sum.addProperty("volume", 0L);
            sum.addProperty("events", 0);
            sum.addProperty("isRoaming", inRoaming);
            sums.put(type + inRoaming, sum);
        }
        if (record != null) {
            if (record.has("text")) {
                sum.add("text", record.get("text"));
            }
            sum.addProperty("amount", Math.round((sum.get("amount").getAsDouble() + (record.has("amount") ? record.get("amount").getAsDouble() : 0)) * 100) / 100.0);
            sum.addProperty("duration", sum.get("duration").getAsLong() + number(record, "duration"));
            sum.addProperty("volume", sum.get("volume").getAsLong() + number(record, "volumeMb") * BYTES_PER_MB);
            sum.addProperty("events", sum.get("events").getAsLong() + number(record, "events"));
        }
    }

    /** The cut-off limit against this month's data roaming cost. */
    private static Reply cutOff(BackendServer server, String msisdn) {
        JsonObject settings = server.area("roamingCutoff").has(msisdn) ? server.area("roamingCutoff").getAsJsonObject(msisdn) : null;
        JsonObject status = new JsonObject();
        double cost = 0;
        for (JsonElement element : records(server, msisdn)) {
            JsonObject record = element.getAsJsonObject();
            if (record.get("type").getAsString().equals("data") && roaming(record) && record.has("amount")) {
                cost += record.get("amount").getAsDouble();
            }
        }
        int limit = settings == null ? 0 : settings.get("currentLimit").getAsInt();
        status.add("topupInformation", settings == null ? blocked() : settings.get("topupInformation").deepCopy());
        status.addProperty("currentLimit", limit);
        status.addProperty("consumption", (int) Math.ceil(cost));
        status.addProperty("consumptionUnit", settings == null ? "NOK" : settings.get("consumptionUnit").getAsString());
        status.addProperty("balance", Math.max(0, limit - (int) Math.ceil(cost)));
        status.addProperty("limitMonthExpireTime", BackendServer.time(periodEnd()));
        for (String flag : new String[] {"limitMonthEnabled", "consumptionNotificationEnabled", "userHasDataRoamingCutoff"}) {
            status.addProperty(flag, settings != null && settings.get(flag).getAsBoolean());
        }
        return Reply.json(status);
    }

    private static JsonObject blocked() {
        JsonObject topup = new JsonObject();
        topup.addProperty("userCanTopup", false);
        topup.addProperty("status", "BLOCKED_BY_PRODUCT");
        topup.add("topups", new JsonArray());
        return topup;
    }
}
