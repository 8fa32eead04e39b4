/*
 * Runs the parent counters request against the outdated data counters endpoint and flags every
 * parsed counter as outdated. Only the URL and the parse step are overridden, so the token check,
 * the request and the mCounters result all come from the parent's execute.
 */
package no.talrimex.faktura.operation.mobileusage;

import java.util.ArrayList;

import no.talrimex.faktura.data.SubscriptionContact;
import no.talrimex.faktura.data.mobileusage.Counter_v2;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.TelenorConstants;

import org.json.JSONException;

public class OutDatedCountersOperation extends CountersOperation_v2 {

    public OutDatedCountersOperation(Operation.OperationContext context, IOperationListener completionListener, SubscriptionContact contact) {
        super(context, completionListener, contact);
    }

    @Override
    protected String createGetUrl() {
        String url = TelenorConstants.URL_USAGE
                + getMsisdnWithPrefix()
                + "/counters/data/outdated";

        return url;
    }

    @Override
    protected ArrayList<Counter_v2> parse(String rawData) throws JSONException {
        // An empty or malformed reply throws from the parent parse before any flag is set, so a
        // partly flagged list is never returned.
        ArrayList<Counter_v2> arrayList = super.parse(rawData);
        for (Counter_v2 counter : arrayList) {
            counter.isOutdated = true;
        }
        return arrayList;
    }
}
