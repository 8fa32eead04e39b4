/*
 * Describes one campaign discount on a subscription product; its name and product id become a
 * sales-tip product.
 */
package no.talrimex.faktura.data.subscription;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SubscriptionProductCampaign implements Serializable {
    public int productId;
    public String campaignName;
    public boolean isSubscribed;
    public List<UsagePrice> prices = new ArrayList<UsagePrice>();
}
