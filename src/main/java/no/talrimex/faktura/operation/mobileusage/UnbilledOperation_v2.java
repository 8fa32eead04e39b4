/*
 * Fetches the unbilled usage for one number and parses the totals and the per-record breakdown
 * into an Unbilled object. The payer type, usage type and roaming split given to the constructor
 * shape both the request URL and the cache file name, so differently filtered requests do not
 * share a cached reply. execute checks the access token, sends the GET request and stores the
 * parsed result in mUnbilledInstance for getResponse. Each record in the reply becomes one
 * UnbilledUsageRecord, tagged as roaming or national by its isRoaming flag.
 */
package no.talrimex.faktura.operation.mobileusage;


import no.talrimex.faktura.bl.UserManager;
import no.talrimex.faktura.data.AreaZoneType;
import no.talrimex.faktura.data.mobileusage.Unbilled;
import no.talrimex.faktura.data.usage.UnbilledUsageRecord;
import no.talrimex.faktura.data.usage.UsageType;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.TelenorConstants;
import no.talrimex.faktura.operation.TelenorOperation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnbilledOperation_v2 extends TelenorOperation {
    private Unbilled mUnbilledInstance;
    /**
     * Must not be null: getCacheFileName calls toString on it, and createGetUrl compares it with
     * ALL.
     */
    private SUBSCRIPTION_PAYER_TYPE mSubscriptionType;
    private boolean mSplitRoaming;
    private UsageType mUsageType;

    public UnbilledOperation_v2(Operation.OperationContext context, IOperationListener completionListener, SUBSCRIPTION_PAYER_TYPE subscriptionType,
                                boolean splitRoaming, String selectedMsisdn, UsageType usageType) {
        super(context, completionListener);
        mSubscriptionType = subscriptionType;
        mSplitRoaming = splitRoaming;
        mUsageType = usageType;
        setMsisdn(selectedMsisdn);
    }

    @Override
    protected String getCacheFileName() {
        // For example PRIVATE, a null usage type and splitRoaming true give "PRIVATEnulltrue"
        // followed by the base name.
        return mSubscriptionType.toString() + mUsageType + mSplitRoaming + super.getCacheFileName();
    }

    @Override
    public void execute() throws Exception {
        super.execute();

        if (!UserManager.getInstance().hasValidAccessToken()) {
            throw new Exception("logged_out");
        }

        String rawResponse = getRawResponse(createGetUrl(), "GET", createHeaders(), null, null);
        mUnbilledInstance = parseUnbilledUsage(rawResponse);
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
        String url = TelenorConstants.URL_USAGE
                + getMsisdnWithPrefix()
                + "/unbilled";
        // A null usage type leaves out the extra path segment and requests all usage types.
        if (mUsageType != null) {
            url += "/" + mUsageType;
        }

        String params = "?";

        // ALL sends no payer filter; for the other types the trailing "&" joins the splitRoaming
        // parameter that always follows.
        if (mSubscriptionType != SUBSCRIPTION_PAYER_TYPE.ALL) {
            params += "payer=" + mSubscriptionType.name() + "&";
        }

        params += "splitRoaming=" + mSplitRoaming;

        // For example PRIVATE, no usage type and splitRoaming false give the base, the number,
        // then "/unbilled?payer=PRIVATE&splitRoaming=false".
        url += params;
        return url;
    }


    private Unbilled parseUnbilledUsage(String rawData) throws JSONException {
        Unbilled unbilledInstance = new Unbilled();
        JSONObject root = new JSONObject(rawData);

        String lastBillingDate = root.optString("lastBillingDate");
        // Missing totals fall back to NaN for the amount and "" for each date string.
        double amount = root.optDouble("amount");

        String fromDate = root.optString("fromDate");
        String toDate = root.optString("toDate");
        // optJSONArray returns null when "records" is absent, which is read as an empty list.
        JSONArray records = root.optJSONArray("records");
        if (records == null) {
            records = new JSONArray();
        }

        for (int i = 0; i < records.length(); i++) {
            UnbilledUsageRecord unbilledUsageRecord = new UnbilledUsageRecord();
            JSONObject recordJsonObject = records.optJSONObject(i);

            // Each record carries exactly one usage type, added to its usageTypes list.
            UsageType recordType = parseUsageType(recordJsonObject.optString("type"));
            unbilledUsageRecord.usageTypes.add(recordType);
            unbilledUsageRecord.text = recordJsonObject.optString("text");
            unbilledUsageRecord.header = recordJsonObject.optString("header");
            unbilledUsageRecord.amount = recordJsonObject.optDouble("amount");
            // A missing duration, volume or events count becomes 0, while a missing amount becomes
            // NaN.
            unbilledUsageRecord.duration = recordJsonObject.optInt("duration");
            unbilledUsageRecord.volume = recordJsonObject.optLong("volume");
            unbilledUsageRecord.events = recordJsonObject.optInt("events");
            unbilledUsageRecord.fromDate = recordJsonObject.optString("fromDate");
            unbilledUsageRecord.toDate = recordJsonObject.optString("toDate");

            boolean isRoaming = recordJsonObject.optBoolean("isRoaming");

            // Only the isRoaming flag decides the zone; a missing flag counts as false, so the
            // record is NATIONAL.
            unbilledUsageRecord.areaZoneType = isRoaming ? AreaZoneType.ROAMING: AreaZoneType.NATIONAL;

            unbilledInstance.unbilledUsageRecords.add(unbilledUsageRecord);
        }

        // The totals are assigned only after every record has parsed, and an exception in the loop
        // means no Unbilled is returned.
        unbilledInstance.lastBillingDate = lastBillingDate;
        unbilledInstance.amount = amount;
        unbilledInstance.fromDate = fromDate;
        unbilledInstance.toDate = toDate;

        return unbilledInstance;
    }


    /**
     * ALL adds no payer parameter to the URL; PRIVATE and NORMAL are sent by their constant names.
     */
    public enum SUBSCRIPTION_PAYER_TYPE {
        ALL, PRIVATE, NORMAL
    }
}
