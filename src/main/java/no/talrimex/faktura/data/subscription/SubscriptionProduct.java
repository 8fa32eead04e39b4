/*
 * Holds one subscription product's data and passes it to the sales-tip screen through its two
 * interfaces. The product carries prices, campaign discounts, bindings and included usage quotas.
 * Each quota getter picks the included quota for one traffic type and converts it to a sales-tip
 * quota. The campaign getter turns each discount into a sales-tip product.
 */
package no.talrimex.faktura.data.subscription;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import no.talrimex.faktura.bl.subscription.PriceUtils;
import no.talrimex.faktura.bl.subscription.SubscriptionUtils;
import no.talrimex.faktura.data.mobileproduct.ProductText;
import no.talrimex.faktura.data.salestip.SalesTipProduct;
import no.talrimex.faktura.data.salestip.SalesTipTrafficQuota;
import no.talrimex.faktura.ui.salestips.SalesTipHelper;

public class SubscriptionProduct implements Serializable, SalesTipHelper.ProductInformation,
        SalesTipHelper.CampaignInformation {
    public int subscriptionProductId;
    public String name;
    public int sortOrder;
    public boolean isSubscribed;
    public List<ProductText> texts = new ArrayList<ProductText>();
    public List<UsagePrice> prices = new ArrayList<UsagePrice>();
    public List<SubscriptionProductCampaign> discounts = new ArrayList<SubscriptionProductCampaign>();
    public List<SubscriptionProductBinding> bindings = new ArrayList<SubscriptionProductBinding>();
    public List<UsageQuota> included = new ArrayList<UsageQuota>();

    /**
     * Always returns null; no initial price is given for a subscription product.
     */
    public Price getInitialPrice() {
        return null;
    }

    public Price getMonthlyPrice() {
        // Built anew on each call from the current prices and discounts lists, so changes to those
        // public lists show up on the next call.
        return PriceUtils.createMonthlyPrice(prices, discounts);
    }

    @Override
    public SalesTipTrafficQuota getIncludedDataQuota() {
    	return SubscriptionUtils.convertToSalesTipTrafficQuota(SubscriptionUtils.getUsageQuoteByTrafficType(included, UsageQuota.TRAFFICTYPE.DATA));
    }

    @Override
    public SalesTipTrafficQuota getIncludedSmsQuota() {
    	return SubscriptionUtils.convertToSalesTipTrafficQuota(SubscriptionUtils.getUsageQuoteByTrafficType(included, UsageQuota.TRAFFICTYPE.SMS));
    }

    @Override
    public SalesTipTrafficQuota getIncludedMmsQuota() {
    	return SubscriptionUtils.convertToSalesTipTrafficQuota(SubscriptionUtils.getUsageQuoteByTrafficType(included, UsageQuota.TRAFFICTYPE.MMS));
    }

    @Override
    public SalesTipTrafficQuota getIncludedVoiceQuota() {
    	// Voice quota is looked up with the TALK traffic type, since UsageQuota has no separate
    	// voice type.
    	return SubscriptionUtils.convertToSalesTipTrafficQuota(SubscriptionUtils.getUsageQuoteByTrafficType(included, UsageQuota.TRAFFICTYPE.TALK));
    }

    @Override
    public SalesTipTrafficQuota getDataChokeQuota() {
    	// No choke quota is kept for subscription products, so this always returns null.
    	return null;
    }

    @Override
    public List<SalesTipProduct> getCampaignChanges() {
    	// Makes one sales-tip product per discount, in list order, carrying only the campaign name
    	// and product id; no discounts gives an empty list.
    	ArrayList<SalesTipProduct> campaignProducts = new ArrayList<SalesTipProduct>();
    	for (SubscriptionProductCampaign discount : discounts) {
            SalesTipProduct product = new SalesTipProduct(null);
            product.name = discount.campaignName;
            product.productId = discount.productId;
            campaignProducts.add(product);
		}    	
    	return campaignProducts;
    }
}
