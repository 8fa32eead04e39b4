/*
 * Describes one binding offered with a subscription product: its kind (terminal or invoice),
 * whether it is subscribed, and its usage prices.
 */
package no.talrimex.faktura.data.subscription;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SubscriptionProductBinding implements Serializable {
    public static enum TYPE {
        TERMINAL,
        INVOICE
    }

    public int productId;
    public String bindingName;
    public TYPE type;
    public boolean isSubscribed;
    public List<UsagePrice> prices = new ArrayList<UsagePrice>();
}
