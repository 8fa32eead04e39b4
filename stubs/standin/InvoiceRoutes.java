// Stand-in for the app's backend, invoice area (mobile-invoice/v1): the invoices of the customer's
// subscriptions, the cost of postponing one and the postponement itself, which moves its due date
// and adds the interest. An invoice that is paid, overdue, already postponed or not the customer's
// to pay cannot be postponed. State: seed/invoices.json.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.Locale;

import standin.BackendServer.Reply;
import standin.BackendServer.Request;

final class InvoiceRoutes {

    private static final String[] INVOICE_KEYS = {"invoiceId", "accountNumber", "kid", "invoiceDate", "dueDate",
            "newDueDate", "paidDate", "status"};

    private InvoiceRoutes() {
    }

    static void register(BackendServer server) {
        server.get("mobile-invoice/v1/", request -> list(server, request));
        server.get("mobile-invoice/v1/deferral/([^/]+)/cost", request -> withInvoice(server, request, invoice -> cost(server, request, invoice)));
        server.post("mobile-invoice/v1/deferral/([^/]+)", request -> withInvoice(server, request, invoice -> postpone(server, request, invoice)));
    }

    interface InvoiceHandler {
        Reply handle(JsonObject invoice);
    }

    private static Reply withInvoice(BackendServer server, Request request, InvoiceHandler handler) {
        JsonObject subscriptions = SubscriptionRoutes.subscriptionsOf(server, AuthRoutes.customerId(server, request));
        for (JsonElement invoice : server.state().getAsJsonArray("invoices")) {
            if (invoice.getAsJsonObject().get("invoiceId").getAsString().equals(request.group(1))
                    && subscriptions.has(invoice.getAsJsonObject().get("msisdn").getAsString())) {
                return handler.handle(invoice.getAsJsonObject());
            }
        }
        return Reply.error(404, 1404, "mobile-invoice-1");
    }

    private static Reply list(BackendServer server, Request request) {
        String customerId = AuthRoutes.customerId(server, request);
        JsonObject subscriptions = SubscriptionRoutes.subscriptionsOf(server, customerId);
        JsonArray list = new JsonArray();
        for (JsonElement element : server.state().getAsJsonArray("invoices")) {
            JsonObject invoice = element.getAsJsonObject();
            if (!subscriptions.has(invoice.get("msisdn").getAsString())) {
                continue;
            }
            JsonObject output = BackendServer.pick(invoice, INVOICE_KEYS);
            for (String amount : new String[] {"originalAmount", "fee", "remainingAmount"}) {
                output.addProperty(amount, String.format(Locale.ROOT, "%.2f", invoice.get(amount).getAsDouble()));
            }
            output.addProperty("userIsPayer", invoice.get("payer").getAsString().equals(customerId));
            list.add(output);
        }
        return Reply.json(list);
    }

    /** Unpaid, not yet due, not postponed before, and the customer's own to pay. */
    private static boolean postponable(JsonObject invoice, String customerId) {
        return invoice.get("deferrable").getAsBoolean() && invoice.get("status").getAsString().equalsIgnoreCase("Open")
                && invoice.get("newDueDate").getAsString().isEmpty() && invoice.get("payer").getAsString().equals(customerId)
                && !BackendServer.today().isAfter(BackendServer.parseDate(invoice.get("dueDate").getAsString()));
    }

    /** {"interestRate"}: the rate in percent, or "" when the invoice cannot be postponed. */
    private static Reply cost(BackendServer server, Request request, JsonObject invoice) {
        JsonObject cost = new JsonObject();
        cost.addProperty("interestRate", postponable(invoice, AuthRoutes.customerId(server, request))
                ? server.area("deferral").get("interestRate").getAsString() : "");
        return Reply.json(cost);
    }

    private static Reply postpone(BackendServer server, Request request, JsonObject invoice) {
        if (!postponable(invoice, AuthRoutes.customerId(server, request))) {
            return Reply.error(409, 1409, "mobile-invoice-1");
        }
        JsonObject deferral = server.area("deferral");
        int days = deferral.get("days").getAsInt();
        LocalDate newDueDate = BackendServer.parseDate(invoice.get("dueDate").getAsString()).plusDays(days);
        double interest = Math.round(invoice.get("remainingAmount").getAsDouble()
                * Double.parseDouble(deferral.get("interestRate").getAsString()) / 100 * days / 365 * 100) / 100.0;
        invoice.addProperty("newDueDate", BackendServer.date(newDueDate));
        invoice.addProperty("fee", invoice.get("fee").getAsDouble() + interest);
        invoice.addProperty("remainingAmount", invoice.get("remainingAmount").getAsDouble() + interest);
        JsonObject reply = new JsonObject();
        reply.add("invoiceId", invoice.get("invoiceId"));
        reply.add("newDueDate", invoice.get("newDueDate"));
        reply.addProperty("interest", interest);
        return Reply.json(reply);
    }
}
