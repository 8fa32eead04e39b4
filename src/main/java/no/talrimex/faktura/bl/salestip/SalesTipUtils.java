package no.talrimex.faktura.bl.salestip;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import no.talrimex.faktura.bl.mobileproduct.ProductUtils;
import no.talrimex.faktura.data.mobileproduct.Product;
import no.talrimex.faktura.data.salestip.SalesTip;

/**
 * Util class for filtering and other utility functionality for SalesTips
 *
 */
public class SalesTipUtils {

    /**
     * Static, in memory only, and never cleared. Duplicate ids are allowed.
     */
    private static List<String> mOrderedTipIds = new ArrayList<String>();

    /**
     * Find and return SalesTip in the given list by matching the salesTipId
     *
     * @param tips list of tips to search
     * @param salesTipId id to look for
     * @return The matching SalesTip, or null if none matches
     */
    public static final SalesTip getById(List<SalesTip> tips, String salesTipId) {

        SalesTip filteredTip = null;

        for (SalesTip tip : tips) {
            // Throws if a tip has a null salesTipId. A null salesTipId argument simply finds no
            // match.
            if (tip.salesTipId.equals(salesTipId)) {
                filteredTip = tip;
                break;
            }
        }

        return filteredTip;

    }

    /**
     * Filter the list of given tips by action type
     *
     * @param tips list of tips to be filtered
     * @param type The SalesTip.SALES_TIP_ACTION_TYPE to filter by
     * @return A new list of tips with only SalesTip.SALES_TIP_ACTION_TYPE of type
     */
    public static final List<SalesTip> filterByActionType(List<SalesTip> tips, SalesTip.SALES_TIP_ACTION_TYPE type) {

        List<SalesTip> newTips = new ArrayList<SalesTip>();

        for (SalesTip tip : tips) {
            if (tip.salesTipActionType.equals(type)) {
                newTips.add(tip);
            }
        }

        return newTips;

    }

    public static List<SalesTip> filterByNotCategoryType(List<SalesTip> tips, SalesTip.SALES_TIP_TYPE type) {

        List<SalesTip> newTips = new ArrayList<SalesTip>();

        for (SalesTip tip : tips) {
            // Tips with a null category throw a NullPointerException here.
            if (!tip.salesTipCategory.equals(type)) {
                newTips.add(tip);
            }
        }

        return newTips;

    }

    public static List<SalesTip> filterByCategoryType(List<SalesTip> tips, SalesTip.SALES_TIP_TYPE type) {

        List<SalesTip> newTips = new ArrayList<SalesTip>();

        for (SalesTip tip : tips) {
            if (tip.salesTipCategory.equals(type)) {
                newTips.add(tip);
            }
        }

        return newTips;

    }

    public static final List<SalesTip> filterBySubscription(List<SalesTip> tips, String subscriptionId) {

        List<SalesTip> newTips = new ArrayList<SalesTip>();

        for (SalesTip tip : tips) {
            // Throws if a tip has no subscription or its endUserId is null.
            if (tip.subscription.endUserId.equals(subscriptionId)) {
                newTips.add(tip);
            }
        }

        return newTips;

    }

    /**
     * Filters a List of {@link SalesTip}s according to the {@link Product}s that are available to the user. <br>
     * <br>
     * A tip is kept only if the product id of its first addon product (Tilleggsproduktnr.) is found among the
     * available products.
     *
     * @param salesTips     the list od {@link SalesTip}s to be filtered
     * @param user_products the list of {@link Product}s available to the user
     * @return a new list with all tips that are not filtered out
     */
    public static final List<SalesTip> filterByAvailableProducts(List<SalesTip> salesTips, List<Product> user_products) {

        List<SalesTip> newTips = new ArrayList<SalesTip>();

        for (SalesTip tip : salesTips) {

            // get all products with productID equal to Tilleggsproduktnr.
            List<Product> available = ProductUtils.getProductById(user_products, tip.salesTipProductInformation.addonProducts.get(0).productId);

            // if any matching product is available, we keep it
            if (available.size() != 0) {
                newTips.add(tip);
            }

        }

        return newTips;

    }

    public static final void storeTipOrder(@NonNull String salesTipId) {
        mOrderedTipIds.add(salesTipId);
    }

    @NonNull
    public static final List<SalesTip> filterOrderedTips(@NonNull List<SalesTip> tips) {

        final List<SalesTip> newTips = new ArrayList<SalesTip>();

        for (SalesTip tip : tips) {
            if (!mOrderedTipIds.contains(tip.salesTipId)) {
                newTips.add(tip);
            }
        }

        return newTips;

    }

    public static List<SalesTip> filterByPhoneNumber(List<SalesTip> tips, String phoneNumber) {

        final List<SalesTip> filteredTips = new ArrayList<SalesTip>();

        // Add tip if phone number matches end user phone number
        for (SalesTip tip : tips) {

            if (tip.subscription != null && tip.subscription.endUserId != null) {

                // Strips spaces from the tip's endUserId in place, so the caller's SalesTip
                // objects are changed.
                tip.subscription.endUserId = tip.subscription.endUserId.replaceAll(" ", "");

                // Check calling number against tip number
                if (phoneNumber != null && phoneNumber.length() > 0 && phoneNumber.contains(tip.subscription.endUserId.replaceAll(" ", ""))) {
                    filteredTips.add(tip);
                }

            }

        }

        return filteredTips;

    }

}
