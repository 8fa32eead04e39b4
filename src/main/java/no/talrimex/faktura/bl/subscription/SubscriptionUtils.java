/*
 * Static helpers over subscription product data. They flatten product families into one product
 * list and find a product's text or a usage quota by type. They also turn a quota into a
 * SalesTipTrafficQuota, format download bandwidth, and order subscriptions so mobile broadband
 * comes last. Each lookup scans its list in order and returns the first match or null.
 */
package no.talrimex.faktura.bl.subscription;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import no.talrimex.faktura.data.SubscriptionModel;
import no.talrimex.faktura.data.SubscriptionType;
import no.talrimex.faktura.data.mobileproduct.ProductText;
import no.talrimex.faktura.data.salestip.SalesTipTrafficQuota;
import no.talrimex.faktura.data.subscription.SubscriptionProduct;
import no.talrimex.faktura.data.subscription.SubscriptionProductFamily;
import no.talrimex.faktura.data.subscription.UsageQuota;

public class SubscriptionUtils {

    public static List<SubscriptionProduct> collectSubscriptionProducts(List<SubscriptionProductFamily> families) {
        // Products keep family order, then their order within each family.
        List<SubscriptionProduct> collectProducts = new LinkedList<>();

        for (SubscriptionProductFamily family : families) {
            for (SubscriptionProduct subscriptionProduct : family.subscriptions) {
                collectProducts.add(subscriptionProduct);
            }
        }

        return collectProducts;
    }

    public static String getText(SubscriptionProduct subscription, ProductText.TYPE type) {
        for (ProductText productText : subscription.texts) {
            // The first match wins, so any later texts of the same type are ignored.
            if (productText.type.equals(type)) {
                return productText.value;
            }
        }

        return null;
    }

    public static UsageQuota getUsageQuoteByTrafficType(List<UsageQuota> usageQuotas, UsageQuota.TRAFFICTYPE type) {
        for (UsageQuota usageQuota : usageQuotas) {
            if (usageQuota.trafficType.equals(type)) {
                return usageQuota;
            }
        }
        return null;
    }

    public static SalesTipTrafficQuota convertToSalesTipTrafficQuota(UsageQuota usageQuota) {
        if (usageQuota == null) {
            return null;
        }

        SalesTipTrafficQuota salesTipTrafficQuota = new SalesTipTrafficQuota(null);
        salesTipTrafficQuota.unit = usageQuota.unit;
        salesTipTrafficQuota.amount = usageQuota.value;
        // The unit and value are copied as they stand whatever the quota type; only an UNLIMITED
        // quotaType sets isUnlimited.
        salesTipTrafficQuota.isUnlimited = usageQuota.quotaType.equals(UsageQuota.QUOTATYPE.UNLIMITED);
        return salesTipTrafficQuota;
    }

    public static String getDownloadBandWidth(SubscriptionProduct subscriptionProduct) {
        String downloadBandWidth = "";
        UsageQuota bandwidth = getUsageQuoteByTrafficType(subscriptionProduct.included, UsageQuota.TRAFFICTYPE.BANDWIDTH);
        if (bandwidth != null) {
            // A quota with value 100 and unit "Mbit" gives "100 Mbit"; with no BANDWIDTH quota the
            // result stays the empty string.
            downloadBandWidth = bandwidth.value + " " + bandwidth.unit;
        }
        return downloadBandWidth;
    }

    // Mobile broadband subscriptions are placed after all others
    public static void sortSubscriptionContactsByType(List<SubscriptionModel> contacts) {
        // Collections.sort is stable, so entries in the same group keep their order: [MBB A, other
        // B, MBB C, other D] becomes [B, D, A, C].
        Collections.sort(contacts, new Comparator<SubscriptionModel>() {
            @Override
            public int compare(SubscriptionModel lhs, SubscriptionModel rhs) {
                if (SubscriptionType.MBB.equals(lhs.subscriptionType) && !SubscriptionType.MBB.equals(rhs.subscriptionType)) {
                    return 1;
                }

                if (!SubscriptionType.MBB.equals(lhs.subscriptionType) && SubscriptionType.MBB.equals(rhs.subscriptionType)) {
                    return -1;
                }

                // Two MBB entries, or two non-MBB entries, compare equal, so only the MBB split
                // changes the order.
                return 0;
            }
        });
    }
}
