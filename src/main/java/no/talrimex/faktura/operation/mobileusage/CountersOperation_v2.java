/*
 * Fetches the usage counters for one subscription's number and turns the JSON array in the reply
 * into a list of Counter_v2 objects. The constructor derives the msisdn from the contact's phone
 * number. execute checks the access token, builds the GET URL from that number, fetches the raw
 * text and stores the parsed list in mCounters, which getResponse hands back. createGetUrl and
 * parse are protected overrides, so a subclass can reuse the same request and parse flow against
 * another endpoint and adjust the parsed list.
 */
package no.talrimex.faktura.operation.mobileusage;

import android.text.TextUtils;

import java.util.ArrayList;

import no.talrimex.faktura.bl.UserManager;
import no.talrimex.faktura.data.AreaZoneType;
import no.talrimex.faktura.data.CounterProduct;
import no.talrimex.faktura.data.CounterType;
import no.talrimex.faktura.data.SubscriptionContact;
import no.talrimex.faktura.data.UsageUnit;
import no.talrimex.faktura.data.mobileusage.Counter_v2;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.TelenorConstants;
import no.talrimex.faktura.operation.TelenorOperation;
import no.talrimex.faktura.util.CalendarUtil;
import no.talrimex.faktura.util.TelenorUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountersOperation_v2 extends TelenorOperation {

    /**
     * Stays null until execute has parsed a reply, so getResponse returns null if execute failed
     * before parsing.
     */
    public ArrayList<Counter_v2> mCounters;
    public SubscriptionContact contact;


    public CountersOperation_v2(Operation.OperationContext context, IOperationListener completionListener, SubscriptionContact contact) {
        super(context, completionListener);
        // With a null contact neither the contact nor the msisdn is set here, so the URL uses
        // whatever msisdn the superclass already holds.
        if (contact != null) {
            this.contact = contact;
            setMsisdn(TelenorUtil.getMsisdFromPhonenumber(contact.getPhoneNumber(), TelenorUtil.MsisdnFormat.WITHOUT_PREFIX));
        }
    }

    @Override
    public void init() throws Exception {
        super.init();
    }

    @Override
    public void execute() throws Exception {
        super.execute();

        // Runs after super.execute and before any request, so no call is made without a valid
        // token and the caller receives the "logged_out" message instead.
        if (!UserManager.getInstance().hasValidAccessToken()) {
            throw new Exception("logged_out");
        }

        String rawResponse = getRawResponse();
        mCounters = parse(rawResponse);
    }

    private String getRawResponse() throws Exception {
        return getRawResponse(createGetUrl(), "GET", createHeaders(), null, null);
    }

    @Override
    public void clean() throws Exception {
        super.clean();
    }

    /**
     * For example, the URL_USAGE base followed by the prefixed number and then "/counters".
     */
    protected String createGetUrl() {
        String url = TelenorConstants.URL_USAGE
                + getMsisdnWithPrefix()
                + "/counters";

        return url;
    }

    public ArrayList<Counter_v2> getResponse() {
        return mCounters;
    }

    /**
     * This method will parse raw JSON data and return a list of <b>Counter</b>'s
     *
     * @param rawData data object to parse
     *
     * @return returns a list of <b>Counter</b>'s
     *
     * @throws JSONException if the data is empty or cannot be parsed
     */
    protected ArrayList<Counter_v2> parse(String rawData) throws JSONException {
        // A null or empty reply fails here as a JSONException rather than later inside the
        // JSONArray constructor.
        if (TextUtils.isEmpty(rawData)) {
            throw new JSONException("Response was empty");
        }


        // The reply must be a top-level JSON array; an object or other text throws JSONException.
        JSONArray root = new JSONArray(rawData);
        ArrayList<Counter_v2> list = new ArrayList<Counter_v2>();

        for (int i = 0; i < root.length(); i++) {
            JSONObject jsonObject = root.getJSONObject(i);
            Counter_v2 counter = new Counter_v2();

            String unit = jsonObject.optString("unit");
            String validTo = jsonObject.optString("validTo");
            String usageType = jsonObject.optString("usageType");
            counter.usageType = parseUsageType(usageType);
            // optString gives "" for an absent field, and valueOf throws IllegalArgumentException
            // for "" or any unknown name; here that exception propagates as is, unlike the unit
            // below.
            counter.counterType = CounterType.valueOf(jsonObject.optString("counterType"));
            counter.areaZoneType = AreaZoneType.valueOf(jsonObject.optString("areaZoneType"));
            counter.description = jsonObject.optString("description");

            // Assigned stays null when the key is absent, so callers can tell a missing value from
            // zero; consumed and balance fall back to 0 instead.
            counter.assigned = jsonObject.has("assigned") ? Long.valueOf(jsonObject.optLong("assigned")) : null;
            counter.consumed = jsonObject.optLong("consumed");
            counter.balance = jsonObject.optLong("balance");

            // An unknown or missing unit name is rethrown as JSONException, so one bad counter
            // fails the whole parse and no list is returned.
            try {
                counter.unit = UsageUnit.valueOf(unit);
            } catch (IllegalArgumentException e) {
                throw new JSONException("failed to parse UsageUnit: " + unit);
            }

            counter.validTo = CalendarUtil.parseDate(validTo);
            counter.isAutomaticallyRenewable = jsonObject.optBoolean("isAutomaticallyRenewable");


            // Without a "products" key this code does not assign the products list; a present but
            // empty array gives an empty list, and getJSONArray throws if the value is not an
            // array.
            if (jsonObject.has("products")) {
                counter.products = new ArrayList<CounterProduct>();
                JSONArray productsJsonArray = jsonObject.getJSONArray("products");
                for (int j = 0; j < productsJsonArray.length(); j++) {
                    JSONObject productJsonObject = productsJsonArray.getJSONObject(j);
                    CounterProduct counterProduct = new CounterProduct();
                    counterProduct.name = productJsonObject.optString("name");
                    counterProduct.count = productJsonObject.optInt("count");
                    counterProduct.productId = productJsonObject.optInt("productId");
                    // Missing prices become NaN through optDouble, while missing count and
                    // productId become 0.
                    counterProduct.initialPrice = productJsonObject.optDouble("initialPrice");
                    counterProduct.monthlyPrice = productJsonObject.optDouble("monthlyPrice");
                    counterProduct.isVATIncluded = productJsonObject.optBoolean("isVATIncluded");

                    counter.products.add(counterProduct);
                }
            }


            list.add(counter);
        }

        return list;
    }
}
