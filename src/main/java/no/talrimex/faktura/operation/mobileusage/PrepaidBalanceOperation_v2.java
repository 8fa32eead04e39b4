/*
 * Fetches the prepaid balance for a given msisdn and maps it into an Unbilled object. execute
 * checks the access token, sends a GET to the prepaid URL, parses the reply and keeps the result
 * in mUnbilledInstance for getResponse. The counter type is used only to prefix the cache file
 * name, so replies requested under different counter types are cached apart.
 */
package no.talrimex.faktura.operation.mobileusage;

import no.talrimex.faktura.bl.UserManager;
import no.talrimex.faktura.data.mobileusage.Unbilled;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.TelenorConstants;
import no.talrimex.faktura.operation.TelenorOperation;

import org.json.JSONException;
import org.json.JSONObject;

public class PrepaidBalanceOperation_v2 extends TelenorOperation {
    private Unbilled mUnbilledInstance;
    private String mCounterType;

    public PrepaidBalanceOperation_v2(Operation.OperationContext context, IOperationListener completionListener, String counterType, String msisdn) {
        super(context, completionListener);
        mCounterType = counterType;
        setMsisdn(msisdn);
    }

    @Override
    protected String getCacheFileName() {
        // A null counter type produces the prefix "null", because string concatenation does not
        // throw on null.
        return mCounterType + super.getCacheFileName();
    }

    @Override
    public void execute() throws Exception {
        super.execute();

        if (!UserManager.getInstance().hasValidAccessToken()) {
            throw new Exception("logged_out");
        }

        String rawResponse = getRawResponse();
        mUnbilledInstance = parseUnbilledUsage(rawResponse);
    }

    private String getRawResponse() throws Exception {
        return getRawResponse(createGetUrl(), "GET", createHeaders(), null, null);
    }

    public Unbilled getResponse() {
        return mUnbilledInstance;
    }

    /**
     * Creates the API url.
     *
     * @return String URL to call
     */
    private String createGetUrl() {
        // The useStub query value is whatever super.getDebugStatus returns, appended as text after
        // "/prepaid".
        String url = TelenorConstants.URL_USAGE
                + getMsisdnWithPrefix()
                + "/prepaid"
                + "?useStub=" + super.getDebugStatus();

        return url;
    }


    private Unbilled parseUnbilledUsage(String rawData) throws JSONException {
        Unbilled unbilledInstance = new Unbilled();
        // The reply must be a JSON object; an empty string or array text throws JSONException.
        JSONObject root = new JSONObject(rawData);

        // The recharge date is stored in the lastBillingDate field; a missing date becomes "" and
        // a missing balance becomes NaN.
        unbilledInstance.lastBillingDate = root.optString("lastRechargeDate");
        unbilledInstance.amount = root.optDouble("balance");

        return unbilledInstance;
    }
}
