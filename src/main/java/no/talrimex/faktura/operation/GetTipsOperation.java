/*
 * Loads sales tips for one page with an authenticated GET and parses the "salesTips" array into
 * SalesTip objects. The list is passed through SalesTipUtils.filterOrderedTips before getResponse
 * exposes it. The URL carries a brand chosen by TelenorApplication.isDjuice and a timeout value,
 * and the cache file is kept separate per language string. Each tip is obtained from
 * SalesTip.getInstance with the page name given to the constructor and then filled from optional
 * JSON fields. Enum fields are found by exact name and left null when the enum has no such name.
 */
package no.talrimex.faktura.operation;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TelenorApplication;
import no.talrimex.faktura.bl.UserManager;
import no.talrimex.faktura.bl.salestip.SalesTipUtils;
import no.talrimex.faktura.data.salestip.SalesTip;
import no.talrimex.faktura.data.salestip.SalesTipProductInformation;
import no.talrimex.faktura.data.salestip.SalesTipSubscription;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.TelenorConstants;
import no.talrimex.faktura.util.logging.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get tips
 */
public class GetTipsOperation extends TelenorOperation {
    private List<SalesTip> salesTips;
    /**
     * Passed to SalesTip.getInstance for every parsed tip.
     */
    private final SalesTip.PAGE_NAME mPageName;


    public GetTipsOperation(SalesTip.PAGE_NAME pageName, Operation.OperationContext operationContext,
            IOperationListener listener) {
        super(operationContext, listener);
        mPageName = pageName;
    }

    /**
     * Return cache file name.
     * It has common_current_language in it to keep separate caches per language.
     */
    @Override
    protected String getCacheFileName() {
        // Example: a language string "nb" gives "nb" plus the base cache name.
        return TelenorApplication.getContext().getString(R.string.common_current_language)
                + super.getCacheFileName();
    }

    /**
     * Execute the operation
     */
    @Override
    public void execute() throws Exception {
        super.execute();

        if (!UserManager.getInstance().hasValidAccessToken()) {
            throw new Exception("logged_out");
        }

        String url = createGetUrl();
        String method = "GET";
        HashMap<String, String> headers = createHeaders();

        String rawResponse = getRawResponse(url, method, headers, null, null);
        salesTips = parseResponse(rawResponse);
        // The filtered list replaces the parsed one, so callers only ever see the filtered result.
        salesTips = SalesTipUtils.filterOrderedTips(salesTips);
    }

    public List<SalesTip> getResponse() {
        return salesTips;
    }

    public String createGetUrl() {
        // Produces e.g. "...?brand=TELENOR&timeout=30000", or brand=DJUICE when isDjuice is true.
        String url = TelenorConstants.URL_TIPS + "?" + "brand=";

        if (TelenorApplication.isDjuice()) {
            url += "DJUICE";
        } else {
            url += "TELENOR";
        }

        url += "&timeout=30000";

        return url;
    }

    /**
     * Parse response from server
     *
     * @param input JSON string
     * @throws JSONException
     */
    private ArrayList<SalesTip> parseResponse(String input) throws JSONException {
        ArrayList<SalesTip> salesTipList = new ArrayList<>();
        // An empty or null body is an error here, while a body without "salesTips" gives an empty
        // list.
        if (TextUtils.isEmpty(input)) {
            throw new JSONException("Response was empty");
        }

        JSONObject json_obj = new JSONObject(input);

        if (!json_obj.has("salesTips")) {
            salesTipList = new ArrayList<>();
        } else {
            JSONArray salesTips = json_obj.getJSONArray("salesTips");

            for (int i = 0; i < salesTips.length(); i++) {
                // The cast requires every array element to be a JSON object, otherwise a
                // ClassCastException ends the parse.
                JSONObject tipObject = (JSONObject) salesTips.get(i);

                SalesTip salesTip = parseTip(tipObject);
                salesTipList.add(salesTip);
            }
        }

        return salesTipList;
    }

    private SalesTip parseTip(JSONObject tipObj) throws JSONException {
        SalesTip tip = SalesTip.getInstance(mPageName);
        if (tipObj != null) {
            JSONObject salesTipProductInfObject = tipObj.optJSONObject("salesTipProductInformation");
            if (salesTipProductInfObject != null) {
                // The product information fields are set only when their objects are present;
                // otherwise they keep what getInstance gave the tip.
                tip.salesTipProductInformation = new SalesTipProductInformation(salesTipProductInfObject);
            }
            JSONObject currentProductInfObject = tipObj.optJSONObject("currentProductInformation");
            if (currentProductInfObject != null) {
                tip.currentProductInformation = new SalesTipProductInformation(currentProductInfObject);
            }
            JSONObject salesTipIdObj = tipObj.optJSONObject("salesTipId");
            // Unlike the other nested objects, salesTipId is read without a presence check, so
            // every tip must carry it.
            tip.salesTipId = salesTipIdObj.optString("id");

            // parse subscription
            JSONObject subscriptionObj = tipObj.optJSONObject("subscription");
            if (subscriptionObj != null) {
                SalesTipSubscription subscription = new SalesTipSubscription();
                subscription.subscriptionId = subscriptionObj.optString("subscriptionId");
                JSONObject subscriptionIdentifier = subscriptionObj.optJSONObject("endUserId");
                if (subscriptionIdentifier != null) {
                    subscription.endUserId = subscriptionIdentifier.optString("id");

                    String subscriptionIdentifierTypeString = subscriptionIdentifier.optString("endUserIdType");
                    if (subscriptionIdentifierTypeString != null &&
                            subscriptionIdentifierTypeString.length() > 0) {
                        // An identifier type unknown to the enum leaves subscriptionIdentifierType
                        // null.
                        subscription.subscriptionIdentifierType = valueOrNull(
                                SalesTipSubscription.SUBSCRIPTION_IDENTIFIER_TYPE.class, subscriptionIdentifierTypeString);
                    }
                }
                subscription.name = subscriptionObj.optString("name");
                subscription.userCustomerName = subscriptionObj.optString("userCustomerName");
                tip.subscription = subscription;
            }
            // optString turns missing text fields into "" rather than null.
            tip.teaserHeader = tipObj.optString("teaserHeader");
            tip.teaserBody = tipObj.optString("teaserBody");
            tip.descriptionHeader = tipObj.optString("descriptionHeader");
            tip.descriptionBody = tipObj.optString("descriptionBody");
            tip.imageURL = tipObj.optString("image");

            if (tipObj.has("externalLink")) {
                // When "externalLink" is present it must be an object, since getJSONObject throws
                // otherwise.
                tip.externalLink = tipObj.getJSONObject("externalLink").optString("url");
            }
            String salesTipTypeString = tipObj.optString("salesTipCategory");
            if (salesTipTypeString != null && salesTipTypeString.length() > 0) {
                // Enum names must match exactly, including case; an empty or unknown category
                // leaves the field unset.
                tip.salesTipCategory = valueOrNull(SalesTip.SALES_TIP_TYPE.class, salesTipTypeString);
            }
            // The same exact-name rule applies to product type and action type.
            String salesTipProductTypeString = tipObj.optString("salesTipProductType");
            if (salesTipProductTypeString != null && salesTipProductTypeString.length() > 0) {
                tip.salesTipProductType =
                        valueOrNull(SalesTip.SALES_TIP_PRODUCT_TYPE.class, salesTipProductTypeString);
            }
            String salesTipActionTypeString = tipObj.optString("salesTipActionType");
            if (salesTipActionTypeString != null && salesTipActionTypeString.length() > 0) {
                tip.salesTipActionType =
                        valueOrNull(SalesTip.SALES_TIP_ACTION_TYPE.class, salesTipActionTypeString);
            }
            JSONObject productAlternativesObj = tipObj.optJSONObject("productAlternatives");
            if(productAlternativesObj != null){
                Log.d("");
            }

        }

        // With a null tipObj the tip is returned with only the state getInstance gave it.
        return tip;
    }

    /** The constant of that name, or null for a name the enum does not know. */
    private static <E extends Enum<E>> E valueOrNull(Class<E> type, String name) {
        try {
            // Enum.valueOf is case-sensitive, so "VOICE" can match a constant where "voice" falls
            // into the null branch.
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

}
