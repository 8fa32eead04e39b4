/*
 * Fetches the quotas included in the current subscription with an authenticated GET, from a URL
 * made of the subscription base URL, the MSISDN with prefix and "/included". The JSON array reply
 * is turned into a list of IncludedQuota_v2. getResponse returns null before any parse has run and
 * an empty list for an empty reply.
 */
package no.talrimex.faktura.operation;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import no.talrimex.faktura.bl.UserManager;
import no.talrimex.faktura.data.IncludedQuota_v2;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.TelenorConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetIncludedQuotasOperation_v2 extends TelenorOperation {
	private ArrayList<IncludedQuota_v2> mIncludedQuotas;

	public GetIncludedQuotasOperation_v2(Operation.OperationContext operationContext,
			IOperationListener listener) {
		super(operationContext, listener);
	}

    @Override
    public void execute() throws Exception {
        super.execute();

        if (UserManager.getInstance().hasValidAccessToken() == false) {
            throw new Exception("logged_out");
        }

        String url = createGetUrl();
        String method = "GET";
        HashMap<String, String> headers = createHeaders();

        String rawResponse = getRawResponse(url, method, headers, null, null);

        parseIncludedQuotasFrom(rawResponse);
    }

	private String createGetUrl() {
		return TelenorConstants.URL_SUBSCRIPTON + getMsisdnWithPrefix() + "/included";
	}

    public ArrayList<IncludedQuota_v2> getResponse() {
		return mIncludedQuotas;
	}

	/**
	 * Parse a JSONArray of included quotas from the input String into an
	 * ArrayList of IncludedQuota_v2 objects.
	 * @param input JSON array string
	 * @throws JSONException
	 */
	private void parseIncludedQuotasFrom(final String input) throws JSONException {
		// The list is replaced before the empty check, so a null or empty body yields an empty
		// list rather than the previous result.
		mIncludedQuotas = new ArrayList<IncludedQuota_v2>();
        if (TextUtils.isEmpty(input)){
            return;
        }

		JSONArray resultArray = new JSONArray(input);

		for (int index = 0; index < resultArray.length(); index++) {
			// Every element must be a JSON object. Missing fields fall back to optString's "" and
			// optLong's 0.
			JSONObject includedQuotaObject = resultArray.optJSONObject(index);
			String quotaName = includedQuotaObject.optString("name");
			long quotaValue = includedQuotaObject.optLong("value");
			String quotaUnit = includedQuotaObject.optString("unit");
			String quotaType = includedQuotaObject.optString("trafficType");
            String quotaQuotaType = includedQuotaObject.optString("quotaType");
			IncludedQuota_v2 quotaPojo = new IncludedQuota_v2();
			quotaPojo.name = quotaName;
			quotaPojo.value = quotaValue;
			quotaPojo.unit = quotaUnit;
			quotaPojo.type = parseUsageType(quotaType);
            // An unrecognised quotaType throws, which ends the whole parse; the list then holds
            // only the quotas added before it.
            quotaPojo.quotaType = getQuotaTypeFrom(quotaQuotaType);
			mIncludedQuotas.add(quotaPojo);
		}
	}

    private IncludedQuota_v2.QuotaType getQuotaTypeFrom(String quotaQuotaTypeString) throws JSONException {
        IncludedQuota_v2.QuotaType quotaQuotaTypeEnum;
        // Matching ignores case, so "bulk" and "Bulk" both give BULK; a missing field reads as ""
        // and lands in the exception branch.
        if (quotaQuotaTypeString.equalsIgnoreCase("BULK")) {
            quotaQuotaTypeEnum = IncludedQuota_v2.QuotaType.BULK;
        } else if (quotaQuotaTypeString.equalsIgnoreCase("UNLIMITED")) {
            quotaQuotaTypeEnum = IncludedQuota_v2.QuotaType.UNLIMITED;
        } else if (quotaQuotaTypeString.equalsIgnoreCase("PERIODIC")) {
            quotaQuotaTypeEnum = IncludedQuota_v2.QuotaType.PERIODIC;
        } else {
            throw new JSONException("Unexpected quota type value: "+quotaQuotaTypeString);
        }
        return quotaQuotaTypeEnum;
    }
}
