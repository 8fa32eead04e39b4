/*
 * Builds a list of data-booster products by delegating the request to one of three offer
 * operations, chosen from isAbroad and the mcc. execute sends no request of its own: it runs the
 * delegate, takes its list and runs onParseFinished on it again. That repeats the base processing,
 * then filterDataProduct removes products that don't match.
 */
package no.talrimex.faktura.operation.mobileproduct;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.List;

import no.talrimex.faktura.bl.mobileproduct.ProductUtils;
import no.talrimex.faktura.data.mobileproduct.Product;
import no.talrimex.faktura.data.mobileproduct.ProductFamily;
import no.talrimex.faktura.data.mobileproduct.UsageQuota;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;

public class OffersDataBoostersOperation extends BaseOperation_v2 {

    private final boolean mIsAbroad;
    private final BaseOperation_v2 mOperation;
    private final String mMcc;

    public OffersDataBoostersOperation(Operation.OperationContext operationContext, String mMsisdn, boolean isAbroad, String mcc,
            IOperationListener listener) {
        super(operationContext, listener);
        setMsisdn(mMsisdn);
        mIsAbroad = isAbroad;
        mMcc = mcc;
        // Must run after the three assignments above, because getOffersOperation reads mIsAbroad,
        // mMcc and getMsisdn().
        mOperation = getOffersOperation(listener);
    }

    private BaseOperation_v2 getOffersOperation(IOperationListener listener) {
        // Abroad with a null or empty mcc uses OffersRoamingOperation_v2, abroad with an mcc uses
        // OffersRoamingMccOperation_v2, and at home OffersOperation_v2 gets this number. Both
        // roaming delegates are built without the number.
        if (mIsAbroad) {
            if (TextUtils.isEmpty(mMcc)) {
                return new OffersRoamingOperation_v2(mOperationContext, listener);
            } else {
                return new OffersRoamingMccOperation_v2(mOperationContext, listener, mMcc);
            }
        } else {
            return new OffersOperation_v2(mOperationContext, getMsisdn(), listener);
        }
    }

    @Override
    public void execute() throws Exception {
        mOperation.execute();
        mResponse = mOperation.getResponse();
        // The delegate already ran the base processing, so this second pass finds no multi-order
        // products to split and only re-sets flags and re-sorts before filterDataProduct. The list
        // is non-null because parse never returns null.
        onParseFinished(mResponse);
    }

    @Override
    protected void onParseFinished(List<ProductFamily> response) {
        super.onParseFinished(response);
        filterDataProduct(response);
    }

    protected void filterDataProduct(List<ProductFamily> response) {
        for (ProductFamily inventory : response) {
            Iterator<Product> iterator = inventory.products.iterator();
            while (iterator.hasNext()) {
                Product product = iterator.next();
                // Equivalent to isRoaming == mIsAbroad. A product stays only if that holds and it
                // has a DATA usage quota. Example at home: a roaming product is removed, a
                // non-roaming product without a data quota is removed, and a non-roaming one with
                // a data quota is kept.
                if(product.isRoaming ? mIsAbroad : !mIsAbroad) {
                    if(!ProductUtils.hasUsageQuotaType(product, UsageQuota.TYPE.DATA)) {
                        iterator.remove();
                    }
                }
                else {
                    iterator.remove();
                }
            }
        }
    }
}
