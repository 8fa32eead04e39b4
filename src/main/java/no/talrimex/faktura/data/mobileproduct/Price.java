/*
 * Serializable price entry: its kind (startup or monthly, list or discounted), its currency, a Tax
 * value for VAT, and the amount as a double.
 */
package no.talrimex.faktura.data.mobileproduct;

import java.io.Serializable;

public class Price implements Serializable {

    public TYPE type;
    public CURRENCY currency;
    public Tax valueAddedTax;
    public double value;

    public enum TYPE {
        STARTUP_LIST_PRICE, STARTUP_DISCOUNTED_PRICE, MONTHLY_LIST_PRICE, MONTHLY_DISCOUNTED_PRICE
    }

    public enum CURRENCY {
        NOK
    }
}
