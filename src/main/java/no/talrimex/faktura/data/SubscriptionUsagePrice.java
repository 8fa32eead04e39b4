/*
 * Serializable usage price line shown as a PriceItem, formatting its price through a shared UI
 * helper.
 */
package no.talrimex.faktura.data;

import java.io.Serializable;

import no.talrimex.faktura.ui.UiHelper;
import no.talrimex.faktura.ui.roaming.PriceItemListAdapter;

public class SubscriptionUsagePrice implements Serializable, PriceItemListAdapter.PriceItem {

    /**
     * Name that marks the monthly fee line; isMonthlyFee matches it ignoring case.
     */
    private static final String NAME_MONTHLY_FEE = "Månedspris";

    public String trafficType;
    public String quotaType;
    public String value;
    public String unit;
    public String name;
    public double price;

    public SubscriptionUsagePrice(String name, double price) {
        this.name = name;
        this.price = price;
    }

    @Override
    public String getPriceAsString() {
        return UiHelper.NumberFormat.formatPrice(price);
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isMonthlyFee() {
        // Calling equalsIgnoreCase on the constant keeps a null name from throwing; the result is
        // then just false.
        if (NAME_MONTHLY_FEE.equalsIgnoreCase(this.name)) {
            return true;
        }
        return false;
    }

}
