/*
 * Resolves a brand and a corporate flag from an IMSI with two chained GET requests. The first asks
 * for the latest MSISDN of the IMSI, and the second asks for the subscription of that MSISDN with
 * "tel:" put in front. Each step keeps its URL and raw reply in fields, including error bodies, so
 * callers can inspect them after success or failure. Brand and corporate flag come only from the
 * second reply. The cache file name carries the IMSI.
 */
package no.talrimex.faktura.operation;

import no.talrimex.faktura.bl.UserManager;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.TelenorConstants;
import no.talrimex.faktura.util.AccessTokenExpiredException;
import no.talrimex.faktura.util.ServerCodeException;
import no.talrimex.faktura.util.ServerErrorException;

import org.json.JSONObject;

/**
 * Returns brandOfUser when given IMSI number.<br>
 * The <b>CacheFileName</b> is prefixed with the <b>IMSI</b>.
 */
public class GetBrandOfUserOperation extends TelenorOperation {
    private static final String KEY_IS_CORPORATE = "isCorporate";
    private static final String KEY_BRAND = "brand";
    private static final String KEY_MSISDN = "msisdn";
    private String mGetLatestMSISDNUrl;
    private String mGetSubscriptionUrl;
    private String mGetLatestMSISDNUrlRawResponse;
    private String mGetSubscriptionUrlRawResponse;
    private final String mIMSI;
    private String mBrand;
    private boolean mIsCorporate;

    public GetBrandOfUserOperation(Operation.OperationContext operationContext,
                                   IOperationListener listener, String IMSI) {
        super(operationContext, listener);
        mIMSI = IMSI;
    }

    @Override
    protected String getCacheFileName() {
        // The cache name is prefixed with the IMSI, so each IMSI has its own cache; a null IMSI
        // becomes the text "null".
        return (mIMSI == null ? "null" : mIMSI) + super.getCacheFileName();
    }

    @Override
    public void execute() throws Exception {
        super.execute();
        // With a null IMSI no request is made: the URL and response getters return null, getBrand
        // returns null and isCorporate returns false.
        if (mIMSI != null) {
            if (!UserManager.getInstance().hasValidAccessToken()) {
                throw new Exception("logged_out");
            }
            mGetLatestMSISDNUrl = createGetLatestMSISDNUrl();
            try {
                mGetLatestMSISDNUrlRawResponse = getRawResponse(mGetLatestMSISDNUrl, "GET", createHeaders(), null, null);
            } catch (ServerCodeException e) {
                mGetLatestMSISDNUrlRawResponse = e.getErrorResponse();
                throw e;
            } catch (ServerErrorException e) {
                mGetLatestMSISDNUrlRawResponse = e.getErrorResponse();
                throw e;
            }
            // extract MSISDN
            JSONObject latestMsisdnJson = new JSONObject(mGetLatestMSISDNUrlRawResponse);
            // getString throws JSONException if "msisdn" is missing; a value such as "4790000000"
            // becomes "tel:4790000000", which is used as the endUserId in the subscription URL.
            String MSISDN = "tel:" + latestMsisdnJson.getString(KEY_MSISDN);
            // with MSISDN get Subscription
            mGetSubscriptionUrl = createGetSubscriptionUrl(MSISDN);
            try {
                // The token was checked once before the first request, so this call skips
                // validation. An AccessTokenExpiredException is reported as a ServerCodeException
                // with code 401 and body "401", and any other failure stores its message as the
                // raw response before being rethrown.
                mGetSubscriptionUrlRawResponse = getRawResponseWithoutTokenValidation(mGetSubscriptionUrl, "GET", createHeaders(), null, null);
            } catch (ServerCodeException e) {
                mGetSubscriptionUrlRawResponse = e.getErrorResponse();
                throw e;
            } catch (ServerErrorException e) {
                mGetSubscriptionUrlRawResponse = e.getErrorResponse();
                throw e;
            } catch (AccessTokenExpiredException e) {
                mGetSubscriptionUrlRawResponse = "401";
                throw new ServerCodeException(401, mGetSubscriptionUrlRawResponse);
            } catch (Exception e) {
                mGetSubscriptionUrlRawResponse = e.getMessage();
                throw e;
            }
            // extract information
            JSONObject subscriptionJson = new JSONObject(mGetSubscriptionUrlRawResponse);
            // A reply without "brand" gives an empty string, and one without "isCorporate" gives
            // false.
            mBrand = subscriptionJson.has(KEY_BRAND) ? subscriptionJson.getString(KEY_BRAND) : "";
            mIsCorporate = subscriptionJson.has(KEY_IS_CORPORATE) ? subscriptionJson.getBoolean(KEY_IS_CORPORATE) : false;

        }
    }

    public String getLastGetLatestMSISDNUrl() {
        return mGetLatestMSISDNUrl;
    }

    public String getLastGetSubscriptionUrl() {
        return mGetSubscriptionUrl;
    }

    public String getLastGetLatestMSISDNUrlRawResponse() {
        return mGetLatestMSISDNUrlRawResponse;
    }

    public String getLastGetSubscriptionUrlRawResponse() {
        return mGetSubscriptionUrlRawResponse;
    }

    private String createGetLatestMSISDNUrl() {
        return TelenorConstants.URL_GET_LATEST_MSISDN.replace("{imsi}", mIMSI);
    }

    private String createGetSubscriptionUrl(String endUserId) {
        return TelenorConstants.URL_GET_SUBSCRIPTION.replace("{endUserId}", endUserId);
    }

    public String getBrand() {
        return mBrand;
    }

    /**
     * Boxes the primitive field, so the result is never null.
     */
    public Boolean isCorporate() {
        return mIsCorporate;
    }
}
