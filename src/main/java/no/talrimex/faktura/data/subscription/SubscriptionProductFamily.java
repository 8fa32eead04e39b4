/*
 * Groups the subscription products that belong to one family, in list order.
 */
package no.talrimex.faktura.data.subscription;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionProductFamily {
    public List<SubscriptionProduct> subscriptions = new ArrayList<SubscriptionProduct>();
}
