/*
 * Helper that keeps only the subscribed campaigns from a list.
 */
package no.talrimex.faktura.bl.subscription;

import java.util.ArrayList;
import java.util.List;

import no.talrimex.faktura.data.subscription.SubscriptionProductCampaign;

public class SubscriptionProductCampaingUtils {

    private SubscriptionProductCampaingUtils() {

    }
    public static List<SubscriptionProductCampaign> filterSubscribedDiscounts(List<SubscriptionProductCampaign> discounts) {
        // Builds a fresh list in input order, so callers can filter without altering the source;
        // no matches gives an empty list, not null.
        List<SubscriptionProductCampaign> filteredDiscounts = new ArrayList<SubscriptionProductCampaign>();
        for(SubscriptionProductCampaign discount : discounts) {
            if(discount.isSubscribed) {
                filteredDiscounts.add(discount);
            }
        }
        return filteredDiscounts;
    }
}
