/*
 * Inventory request on the same URL as InventoryOperation_v2 whose result keeps only products
 * flagged as roaming.
 */
package no.talrimex.faktura.operation.mobileproduct;

import java.util.List;

import no.talrimex.faktura.data.mobileproduct.ProductFamily;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;

public class InventoryRoamingOperation_v2 extends InventoryOperation_v2 {

    public InventoryRoamingOperation_v2(Operation.OperationContext operationContext,
                                        IOperationListener listener) {
        super(operationContext, listener);
    }

    /**
     * Only leave the products that has the isRoaming flag set to true
     */
    @Override
    protected void onParseFinished(List<ProductFamily> response) {
        // Filtering comes after super, so it sees the flags set from ABROAD families and matching
        // product ids; families left empty remain in the list.
        super.onParseFinished(response);

        filterForRoaming(response);
    }

}
