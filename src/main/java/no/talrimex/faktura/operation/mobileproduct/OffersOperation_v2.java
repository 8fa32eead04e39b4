/*
 * Requests the offers available to a subscriber by adding an "offers" segment after the base
 * product URL, with parsing and post-processing inherited from BaseOperation_v2.
 */
package no.talrimex.faktura.operation.mobileproduct;

import android.net.Uri;

import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;

public class OffersOperation_v2 extends BaseOperation_v2 {

    private static final String PATH_OFFERS = "offers";

    public OffersOperation_v2(Operation.OperationContext operationContext,
                              String msisdn, IOperationListener operationListener) {
        super(operationContext, operationListener);

        // Called even with a null number, as OffersRoamingOperation_v2 and ProductOperation_v2
        // pass null; the effect of that depends on the parent.
        setMsisdn(msisdn);
    }

    @Override
    protected Uri.Builder getUriBuilder() {
        Uri.Builder builder = super.getUriBuilder();

        builder.appendPath(PATH_OFFERS);

        return builder;
    }
}
