/*
 * Fetches the data roaming cut-off status for one subscription. The constructor stores the
 * subscriber number taken from the contact. The getUriBuilder override puts that number on the
 * cut-off URL, and the parse override turns the JSON reply into a DataRoamingCutOffStatus. Both
 * are overrides of NewTelenorOperation hooks.
 */
package no.talrimex.faktura.operation.mobiledataroamingcutoff;

import android.net.Uri;

import com.google.gson.Gson;

import no.talrimex.faktura.data.SubscriptionContact;
import no.talrimex.faktura.data.mobiledataroamingcutoff.DataRoamingCutOffStatus;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.TelenorConstants;
import no.talrimex.faktura.operation.NewTelenorOperation;
import no.talrimex.faktura.util.TelenorUtil;

public class GetDataRoamingCutOffStatusOperation extends
        NewTelenorOperation<DataRoamingCutOffStatus> {

    private DataRoamingCutOffStatus mResponse;

    public GetDataRoamingCutOffStatusOperation(Operation.OperationContext operationContext,
            IOperationListener listener, SubscriptionContact contact) {
        super(operationContext, listener);
        // A null contact is accepted; then no number is set here, and the URL path uses whatever
        // getMsisdnWithPrefix returns from the parent.
        if (contact != null) {
            // The number is stored in the WITHOUT_PREFIX format, while the URL is built from
            // getMsisdnWithPrefix.
            String msisdn = TelenorUtil.getMsisdFromPhonenumber(contact.getPhoneNumber(),
                    TelenorUtil.MsisdnFormat.WITHOUT_PREFIX);
            setMsisdn(msisdn);
        }
    }

    @Override
    protected Uri.Builder getUriBuilder() {
        return Uri.parse(TelenorConstants.URL_DATA_ROAMING_CUTOFF_LIMIT)
                .buildUpon()
                .appendPath(getMsisdnWithPrefix());
    }

    @Override
    protected DataRoamingCutOffStatus parse(String responseTxt) {
        // Malformed JSON makes Gson throw a JsonSyntaxException, which is not caught here.
        DataRoamingCutOffStatus response = new Gson()
                .fromJson(responseTxt, DataRoamingCutOffStatus.class);
        return response;
    }
}
