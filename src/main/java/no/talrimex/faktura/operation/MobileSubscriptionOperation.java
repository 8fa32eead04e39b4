/*
 * Fetches the caller's list of mobile subscriptions as a JSON array and turns each element into a
 * SubscriptionModel. execute checks the access token, fetches the body and parses it;
 * getSubscriptions then returns the result. The raw body and the request URL are kept so callers
 * can read them afterwards, and the raw body is kept even when the request fails. In the
 * brand-restricted app mode, only subscriptions of the matching brand are kept.
 */
package no.talrimex.faktura.operation;

import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Calendar;

import no.talrimex.faktura.TelenorApplication;
import no.talrimex.faktura.bc.SimpleDateJsonDeserializer;
import no.talrimex.faktura.bl.UserManager;
import no.talrimex.faktura.data.SubscriptionModel;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.TelenorConstants;
import no.talrimex.faktura.util.ServerCodeException;
import no.talrimex.faktura.util.ServerErrorException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileSubscriptionOperation extends TelenorOperation {
    /**
     * Null until a response has been parsed. Each parse replaces it with a fresh list that holds
     * only the subscriptions that pass the brand filter.
     */
    private ArrayList<SubscriptionModel> mSubscriptions;
    private String mLatestMobileSubscriptionUrl;
    private String mLatestMobileSubscriptionResponse;


    public MobileSubscriptionOperation(Operation.OperationContext context, IOperationListener listener) {
        super(context, listener);
        // Drops the msisdn prefix from the cache file name, so every instance of this operation
        // shares one cache file.
        separateCacheFileBySubscription(false);

    }

    @Override
    public void execute() throws Exception {
        super.execute();
        // The base execute only triggers a logout when the token has expired locally. This check
        // then stops the operation with "logged_out" before any request is sent.
        if (!UserManager.getInstance().hasValidAccessToken())
            throw new Exception("logged_out");
        try {
            mLatestMobileSubscriptionResponse = getRawResponse();
        } catch (ServerCodeException e) {
            mLatestMobileSubscriptionResponse = e.getErrorResponse();
            throw e;
        } catch (ServerErrorException e) {
            mLatestMobileSubscriptionResponse = e.getErrorResponse();
            throw e;
        }
        parseSubscriptionContent(mLatestMobileSubscriptionResponse);
    }

    public String getLatestMobileSubscriptionResponse() {
        return mLatestMobileSubscriptionResponse;
    }

    public String getLatestMobileSubscriptionUrl() {
        return mLatestMobileSubscriptionUrl;
    }

    private String getRawResponse() throws Exception {
        // Records which URL was requested, for getLatestMobileSubscriptionUrl.
        mLatestMobileSubscriptionUrl = TelenorConstants.URL_SUBSCRIPTON_MOBILE;

        return getRawResponse(TelenorConstants.URL_SUBSCRIPTON_MOBILE, "GET", createHeaders(), null, null);
    }

    private void parseSubscriptionContent(String response) throws JSONException {
        JSONArray array = new JSONArray(response);
        mSubscriptions = new ArrayList<SubscriptionModel>();

        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            SubscriptionModel subscription = createSubscriptionModel(json);

            // When TelenorApplication.isDjuice() is true, a subscription is kept only if its brand
            // field matches "djuice", ignoring case. Otherwise every parsed subscription is kept.
            if (TelenorApplication.isDjuice()) {
                String brand = subscription.brand;
                if ("djuice".equalsIgnoreCase(brand)) {
                    mSubscriptions.add(subscription);
                }
            } else {
                mSubscriptions.add(subscription);
            }
        }

    }

    private SubscriptionModel createSubscriptionModel(JSONObject json) throws JSONException {
        SubscriptionModel subscription = new GsonBuilder()
                .registerTypeAdapter(Calendar.class, new SimpleDateJsonDeserializer()).create()
                .fromJson(json.toString(), SubscriptionModel.class);

        // Gson maps the ordinary fields; these flags are then set by hand from the raw JSON.
        // getBoolean and getString throw JSONException when a key is missing or has the wrong
        // type, and that aborts the whole list.
        boolean isSecretNumber = json.getBoolean("hasSecretNumber");
        subscription.isSecretNumber = isSecretNumber;
        String segment = json.getString("marketType");
        // For example, marketType "corporate" gives isCorporate true and isPrivate false. Any
        // other value, such as "BUSINESS", leaves both false.
        subscription.isCorporate = "CORPORATE".equalsIgnoreCase(segment) ? true : false;
        subscription.isPrivate = "PRIVATE".equalsIgnoreCase(segment) ? true : false;
        subscription.isPrepaid = json.getBoolean("prepaid");
        subscription.isPostpaid = json.getBoolean("postpaid");

        return subscription;
    }

    /**
     * @return the subscriptions
     */
    public ArrayList<SubscriptionModel> getSubscriptions() {
        return mSubscriptions;
    }
}
