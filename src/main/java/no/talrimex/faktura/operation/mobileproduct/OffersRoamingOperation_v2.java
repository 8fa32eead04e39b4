/*
 * Offers request on the plain offers URL, built without a number, that keeps only the products the
 * base processing flagged as roaming.
 */
package no.talrimex.faktura.operation.mobileproduct;

import java.util.List;

import no.talrimex.faktura.data.mobileproduct.ProductFamily;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;

public class OffersRoamingOperation_v2 extends OffersOperation_v2 {

    public OffersRoamingOperation_v2(Operation.OperationContext operationContext,
                                     IOperationListener operationListener) {
        // Passes null as the number to OffersOperation_v2.
        super(operationContext, null, operationListener);
    }

    @Override
    protected void onParseFinished(List<ProductFamily> response) {
        super.onParseFinished(response);

        filterForRoaming(response);
    }
}
