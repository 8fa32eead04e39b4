package no.talrimex.faktura.bl.salestip;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import no.talrimex.faktura.data.salestip.SalesTipProduct;
import no.talrimex.faktura.data.salestip.SalesTipProductChange;

/**
 * Utility class used to manage sales tip product changes
 */
public class SalesTipProductChangeUtils {

    private SalesTipProductChangeUtils() {
        //preventing instances for this class
    }

    /**
     * Filters out product changes whose product id is listed in the campaign product list
     *
     * @param productChanges product changes to filter
     * @param subscriptionProducts campaign products, may be null
     * @return the product changes not found in the campaign list
     */
    public static List<SalesTipProductChange> filterOutProductChangesIfExistsInCampaing(final List<SalesTipProductChange> productChanges,
            @Nullable final List<SalesTipProduct> subscriptionProducts) {
        // Always returns a new list and leaves the input unchanged. A null campaign list keeps
        // every change.
        List<SalesTipProductChange> productChangesOutput = new ArrayList<SalesTipProductChange>();

        for (SalesTipProductChange salesTipProductChange : productChanges) {
            if (subscriptionProducts == null || !existsInCampaign(salesTipProductChange, subscriptionProducts)) {
                productChangesOutput.add(salesTipProductChange);
            }
        }
        return productChangesOutput;
    }

    /**
     * Help method to find out if a product change already exists in the campaign list
     * @param salesTipProductChange product change to look for
     * @param subscriptionProducts campaign products
     * @return true if the id exist in the campaingList
     */
    private static boolean existsInCampaign(final SalesTipProductChange salesTipProductChange, final List<SalesTipProduct> subscriptionProducts) {
        boolean isDuplicate = false;
        for (SalesTipProduct salesTipProduct : subscriptionProducts) {
            // productId is compared with ==. This is value equality for primitive ids, but for
            // boxed or String ids it compares references.
            if (salesTipProduct.productId == salesTipProductChange.productId) {
                isDuplicate = true;
                break;
            }
        }
        return isDuplicate;
    }
}
