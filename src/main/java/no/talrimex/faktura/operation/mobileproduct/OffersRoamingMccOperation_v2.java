/*
 * Requests offers for one country code at offers/roaming/mcc/<code> under the base product URL,
 * with the cache file name prefixed by the code. It sets no number itself. After the base
 * processing, every returned product is flagged as roaming.
 */
package no.talrimex.faktura.operation.mobileproduct;

import android.net.Uri;

import java.util.List;

import no.talrimex.faktura.data.mobileproduct.ProductFamily;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;

public class OffersRoamingMccOperation_v2 extends BaseOperation_v2 {

    private static final String PATH_OFFERS = "offers";
    private static final String PATH_ROAMING = "roaming";
    private static final String PATH_MCC = "mcc";
    private final String mccCode;

    public OffersRoamingMccOperation_v2(Operation.OperationContext operationContext,
                                        IOperationListener operationListener, String mccCode) {
        super(operationContext, operationListener);
        this.mccCode = mccCode;
    }

    @Override
    protected String getCacheFileName() {
        // Prefixing with the code gives each country code its own cache file name.
        return mccCode + super.getCacheFileName();
    }

    @Override
    protected Uri.Builder getUriBuilder() {
        Uri.Builder builder = super.getUriBuilder();

        builder.appendPath(PATH_OFFERS);
        builder.appendPath(PATH_ROAMING);
        builder.appendPath(PATH_MCC);
        builder.appendPath(mccCode);

        return builder;
    }

    @Override
    protected void onParseFinished(List<ProductFamily> response) {
        super.onParseFinished(response);

        // Runs after super so that products from non-ABROAD families are also flagged.
        // OffersDataBoostersOperation, when abroad, keeps only roaming products, so without this
        // step those products would be dropped.
        setAllRoaming(response);
    }
}
