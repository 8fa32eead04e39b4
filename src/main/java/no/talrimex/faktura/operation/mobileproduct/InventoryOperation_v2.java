/*
 * Requests the subscriber's current inventory by adding an "inventory" segment to the base product
 * URL. After the base post-processing, each family's product list is replaced by the result of
 * ProductUtils.removeEmptyOrderProducts. The roaming inventory operations build on this URL.
 */
package no.talrimex.faktura.operation.mobileproduct;

import android.net.Uri;

import java.util.List;

import no.talrimex.faktura.bl.mobileproduct.ProductUtils;
import no.talrimex.faktura.data.mobileproduct.ProductFamily;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;

public class InventoryOperation_v2 extends BaseOperation_v2 {

    /**
     * Public so InventoryPostOperation_v2 can build the same path by string concatenation.
     */
    public static final String PATH_INVENTORY = "inventory";

    public InventoryOperation_v2(Operation.OperationContext operationContext, IOperationListener listener) {
        super(operationContext, listener);
    }

    @Override
    protected Uri.Builder getUriBuilder() {
        Uri.Builder builder = super.getUriBuilder();

        builder.appendPath(PATH_INVENTORY);

        return builder;
    }

    @Override
    protected void onParseFinished(List<ProductFamily> response) {
        super.onParseFinished(response);

        for (ProductFamily inventory : response) {
            // Runs after super, so products are already split to one order each; the family's list
            // field is reassigned rather than changed in place.
            inventory.products = ProductUtils.removeEmptyOrderProducts(inventory.products);
        }
    }
}
