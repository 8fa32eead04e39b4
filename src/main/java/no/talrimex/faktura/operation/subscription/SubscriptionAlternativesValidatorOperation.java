/*
 * Asks the server to validate subscription alternatives for one number and parses the answer into
 * a SalesTipProductValidation. The constructor sets the server as the data source. Execute checks
 * the login, then sends a GET to base/<number>/alternatives/validator with the caller's Bundle
 * entries as query parameters. After execute finishes, getResult returns the parsed object.
 */
package no.talrimex.faktura.operation.subscription;

import android.net.Uri;
import android.os.Bundle;

import com.google.gson.Gson;

import java.util.Set;

import no.talrimex.faktura.bl.UserManager;
import no.talrimex.faktura.data.DataSource;
import no.talrimex.faktura.data.salestip.SalesTipProductValidation;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.TelenorConstants;
import no.talrimex.faktura.operation.TelenorOperation;

/**
 * Operation to load alternatives validation
 */
public class SubscriptionAlternativesValidatorOperation extends TelenorOperation {

    private static final String PATH_ALTERNATIVES = "alternatives";
    private static final String PATH_VALIDATOR = "validator";

    private SalesTipProductValidation mResult;
    private Bundle mParams;

    /**
     * Creates an instance of SubscriptionAlternativesValidatorOperation
     *
     * @param opc       the {@link no.talrimex.faktura.network.framework.Operation.OperationContext}
     * @param msisdn    the subscription number
     * @param listener  the listener
     * @param params    query parameters
     */
    public SubscriptionAlternativesValidatorOperation(Operation.OperationContext opc, String msisdn,
             IOperationListener listener, Bundle params) {
        super(opc, listener);
        setMsisdn(msisdn);
        // The request always goes to the server, whatever data source the base operation would
        // otherwise use.
        setDatasDataSource(DataSource.SERVER);
        // Only a reference to the Bundle is kept, and it is read when the URL is built, so changes
        // made to it before execute still appear in the query.
        mParams = params;
    }

    @Override
    public void execute() throws Exception {
        super.execute();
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
        Uri.Builder uriBuilder = Uri.parse(TelenorConstants.URL_SUBSCRIPTON).buildUpon()
                .appendPath(getMsisdnWithPrefix())
                .appendPath(PATH_ALTERNATIVES)
                .appendPath(PATH_VALIDATOR);

        // A null Bundle yields the bare validator URL with no query string. Each value is turned
        // into text with toString, so a Bundle holding key "count" with int 3 adds ?count=3.
        // appendQueryParameter encodes both keys and values.
        if (mParams != null) {
            Set<String> keys = mParams.keySet();
            for (String key: keys) {
                uriBuilder.appendQueryParameter(key, mParams.get(key).toString());
            }
        }

        return  uriBuilder.build().toString();
    }

    private SalesTipProductValidation parse(String rawResult) {
        // The reply is a single JSON object, mapped onto SalesTipProductValidation by field name.
        SalesTipProductValidation result = new Gson().fromJson(rawResult, SalesTipProductValidation.class);
        return  result;
    }

    public SalesTipProductValidation getResult() {
        return mResult;
    }
}
