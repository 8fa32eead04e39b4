/*
 * Price of a sales tip, read from a JSON object and exposed through the Price interface.
 */
package no.talrimex.faktura.data.salestip;

import java.io.Serializable;

import no.talrimex.faktura.data.subscription.Price;

import org.json.JSONObject;

public class SalesTipPrice implements Serializable, Price {

    public double amount;

    public String currency;

    public boolean discounted;

    public int discountedMonths;

    public int discountedListAmount;

    /**
     * A null object leaves every field at its Java default. Missing keys take org.json defaults,
     * so a missing amount becomes NaN and missing ints become 0.
     */
    public SalesTipPrice(JSONObject monthlyPrice) {
        if (monthlyPrice != null) {
            amount = monthlyPrice.optDouble("amount");
            currency = monthlyPrice.optString("currency");
            discounted = monthlyPrice.optBoolean("discounted");
            discountedMonths = monthlyPrice.optInt("discountedMonths");
            discountedListAmount = monthlyPrice.optInt("discountedListAmount");
        }
    }

    @Override
    public double getAmount() {
        return amount;
    }

    @Override
    public boolean isDiscounted() {
        return discounted;
    }

    @Override
    public int getOriginalAmount() {
        // When discounted, returns the list amount; otherwise it returns the amount truncated
        // toward zero, so 199.9 becomes 199.
        return isDiscounted() ? discountedListAmount : (int)getAmount();
    }
}
