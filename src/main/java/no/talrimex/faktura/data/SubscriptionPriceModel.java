/*
 * Serializable price plan with a name, a description, a VAT flag, a nullable Double monthly price
 * and a usage price list that starts empty.
 */
package no.talrimex.faktura.data;

import java.io.Serializable;
import java.util.ArrayList;

public class SubscriptionPriceModel implements Serializable {

    public ArrayList<SubscriptionUsagePrice> usage = new ArrayList<SubscriptionUsagePrice>();
    public String name;
    public boolean isVATIncluded;
    public Double monthlyPrice;
    public String description;
}
