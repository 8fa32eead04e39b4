/*
 * Fetches the subscription alternatives for one number from the server and turns them into a list
 * of products. The caller builds the operation with a number, runs execute, then reads getResult.
 * Execute first checks the login, then builds a GET URL under the subscription base, sends it with
 * the standard headers, and parses the JSON reply with Gson.
 */
package no.talrimex.faktura.operation.subscription;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import no.talrimex.faktura.bl.UserManager;
import no.talrimex.faktura.bl.subscription.SubscriptionUtils;
import no.talrimex.faktura.data.subscription.SubscriptionProduct;
import no.talrimex.faktura.data.subscription.SubscriptionProductFamily;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.TelenorConstants;
import no.talrimex.faktura.operation.TelenorOperation;

/**
 * Operation to load the subscription alternatives
 */
public class SubscriptionAlternativesOperation extends TelenorOperation {

    private static final String PATH_ALTERNATIVES = "alternatives";

    /**
     * Stays null until execute finishes; it is assigned only after parsing returns, so a request
     * or parse that throws leaves the earlier value in place.
     */
    private List<SubscriptionProduct> mResult;

    /**
     * Creates an instance of SubscriptionAlternativesOperation
     *
     * @param opc     the {@link no.talrimex.faktura.network.framework.Operation.OperationContext}
     * @param msisdn  the subscription number
     * @param listener the listener
     */
    public SubscriptionAlternativesOperation(Operation.OperationContext opc, String msisdn,
             IOperationListener listener) {
        super(opc, listener);
        setMsisdn(msisdn);
    }

    @Override
    public void execute() throws Exception {
        super.execute();
        // The token check runs after the base setup but before any request, so a logged-out user
        // gets an exception with the message "logged_out" and no network call is made.
        if (!UserManager.getInstance().hasValidAccessToken()) {
            throw new Exception("logged_out");
        }
        String rawResult = getRawResponse();
        mResult = parse(rawResult);
    }

    private String getRawResponse() throws Exception {
        final String url = createGetUrl();
        return getRawResponse(url, "GET", createHeaders(), null, null);
    }

    private String createGetUrl() {
        // Produces base URL/<number with prefix>/alternatives; appendPath percent-encodes each
        // segment before adding it.
        Uri.Builder uriBuilder = Uri.parse(TelenorConstants.URL_SUBSCRIPTON).buildUpon()
                .appendPath(getMsisdnWithPrefix())
                .appendPath(PATH_ALTERNATIVES);
        return  uriBuilder.toString();
    }

    private List<SubscriptionProduct> parse(String rawResult) {
        // The anonymous TypeToken subclass keeps the generic element type that a plain class
        // literal would lose, so Gson builds SubscriptionProductFamily objects. The reply must be
        // a JSON array of families, which SubscriptionUtils.collectSubscriptionProducts then turns
        // into the product list.
        Type listType = new TypeToken<ArrayList<SubscriptionProductFamily>>() {}.getType();
        List<SubscriptionProductFamily> subProdResponse = new Gson().fromJson(rawResult, listType);
        return  SubscriptionUtils.collectSubscriptionProducts(subProdResponse);
    }

    public List<SubscriptionProduct> getResult() {
        return mResult;
    }
}
