package no.talrimex.faktura.bl.salestip;

import java.util.ArrayList;
import java.util.List;

import no.talrimex.faktura.data.salestip.SalesTipProduct;
import no.talrimex.faktura.data.subscription.SubscriptionProductCampaign;
import no.talrimex.faktura.data.subscription.UsagePrice;

public class SalesTipProductUtils {


    /**
     * Returns a list of products that contain MONTHLY_PRICE_ADJUSTMENT in their campaign.
     *
     * @param productChanges products to filter
     * @param subscriptionProductsCampaign campaigns to match the products against
     *
     */
    public static List<SalesTipProduct> filterMonthlyPriceOverriderProducts(List<SalesTipProduct> productChanges, List<SubscriptionProductCampaign> subscriptionProductsCampaign){
        // A product is added once for each matching MONTHLY_PRICE_ADJUSTMENT price, so two such
        // prices produce duplicates in the output.
        List<SalesTipProduct> salesTipProductsOutput = new ArrayList<SalesTipProduct>();
        for (SalesTipProduct salesTipProduct : productChanges) {
            for (SubscriptionProductCampaign subscription : subscriptionProductsCampaign){
                if (subscription.productId == salesTipProduct.productId) {
                    for (UsagePrice price: subscription.prices) {
                        if (UsagePrice.TYPE.MONTHLY_PRICE_ADJUSTMENT.equals(price.type)) {
                            salesTipProductsOutput.add(salesTipProduct);
                        }
                    }
                }
            }
        }
        return salesTipProductsOutput;
    }

    /**
     * Returns a list of products based on subscription product campaign/discount list
     * @param productChanges products to filter
     * @param subscriptionProductsCampaign campaigns to match the products against
     * @return the products with a matching campaign
     */
    public static List<SalesTipProduct> filterBySubscriptionProductCampaign(List<SalesTipProduct> productChanges, List<SubscriptionProductCampaign> subscriptionProductsCampaign){

        List<SalesTipProduct> salesTipProductsOutput = new ArrayList<SalesTipProduct>();

        for (SalesTipProduct salesTipProduct : productChanges)
            for (SubscriptionProductCampaign subscription : subscriptionProductsCampaign){
                // A product matching several campaign entries is added once per match.
                if (subscription.productId == salesTipProduct.productId)
                    salesTipProductsOutput.add(salesTipProduct);
            }
        return salesTipProductsOutput;

    }
}
