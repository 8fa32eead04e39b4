/*
 * Builds the monthly price shown for a subscription from its usage prices and campaigns. The list
 * price is the first MONTHLY_LIST_PRICE entry. The first campaign that carries a
 * MONTHLY_PRICE_ADJUSTMENT adds that amount on top. Both lookups go through findUsagePriceByType.
 */
package no.talrimex.faktura.bl.subscription;

import java.util.List;

import no.talrimex.faktura.data.subscription.Price;
import no.talrimex.faktura.data.subscription.SubscriptionProductCampaign;
import no.talrimex.faktura.data.subscription.UsagePrice;

public class PriceUtils {

    public static Price createMonthlyPrice(List<UsagePrice> prices, List<SubscriptionProductCampaign> discounts) {
        UsagePrice listUsagePrice = findUsagePriceByType(prices, UsagePrice.TYPE.MONTHLY_LIST_PRICE);

        // A missing list price counts as 0, so the amount can end up being just the adjustment.
        double price = (listUsagePrice == null) ? 0 : listUsagePrice.price;
        double originalPrice = price;
        UsagePrice priceAdjestmentPrice = findPriceForDiscountAdjustment(discounts);
        boolean isDiscounted = priceAdjestmentPrice != null;
        if (isDiscounted) {
            // The adjustment is added, so a negative value lowers the price: a list price of 299
            // with an adjustment of -100 gives amount 199, original 299 and discounted true.
            price = price + priceAdjestmentPrice.price;
        }
        // These copies are needed because the anonymous Price can capture only effectively final
        // locals, and price is reassigned above.
        final boolean finalIsDiscounted = isDiscounted;
        final double finalPrice = price;
        final double finalOriginalPrice = originalPrice;
        return new Price() {
            @Override
            public double getAmount() {
                return finalPrice;
            }

            @Override
            public boolean isDiscounted() {
                return finalIsDiscounted;
            }

            @Override
            public int getOriginalAmount() {
                // The original amount is rounded to the nearest whole number, so 299.5 becomes
                // 300.
                return (int) Math.round(finalOriginalPrice);
            }
        };
    }

    public static UsagePrice findUsagePriceByType(List<UsagePrice> usagePrices, UsagePrice.TYPE type) {
        for (UsagePrice usagePrice : usagePrices) {
            // Entries with a null type are skipped, and the first match in list order wins.
            if (usagePrice.type != null && usagePrice.type.equals(type)) {
                return usagePrice;
            }
        }
        return null;
    }

    public static UsagePrice findPriceForDiscountAdjustment(List<SubscriptionProductCampaign> discounts) {
        // A null campaign list means no discount. Campaigns are checked in order, and the first
        // one with an adjustment wins.
        if (discounts != null) {
            for (SubscriptionProductCampaign discount : discounts) {
                UsagePrice usagePrice = findUsagePriceByType(discount.prices, UsagePrice.TYPE.MONTHLY_PRICE_ADJUSTMENT);
                if (usagePrice != null) {
                    return usagePrice;
                }
            }
        }
        return null;
    }
}
