/*
 * Inventory request narrowed to one mobile country code: it appends roaming/mcc/<code> after the
 * inventory path. The cache file name is prefixed with the code, and all post-processing is
 * inherited from InventoryOperation_v2.
 */
package no.talrimex.faktura.operation.mobileproduct;

import android.net.Uri;

import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;

public class InventoryRoamingMccOperation_v2 extends InventoryOperation_v2 {
    private static final String PATH_ROAMING = "roaming";
    private static final String PATH_MCC = "mcc";
    private final String mMccCode;

    public InventoryRoamingMccOperation_v2(Operation.OperationContext operationContext,
            IOperationListener listener, String mccCode) {
        super(operationContext, listener);
        mMccCode = mccCode;
    }

    @Override
    protected String getCacheFileName() {
        // Prefixing with the code gives each country code its own cache file name, so cached
        // replies for different codes do not mix.
        return mMccCode + super.getCacheFileName();
    }

    @Override
    protected Uri.Builder getUriBuilder() {
        Uri.Builder builder = super.getUriBuilder();

        builder.appendPath(PATH_ROAMING);
        builder.appendPath(PATH_MCC);
        builder.appendPath(mMccCode);

        return builder;
    }
}
