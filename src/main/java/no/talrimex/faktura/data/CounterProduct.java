/*
 * Serializable holder for a product's name, id, count, initial and monthly prices and VAT flag.
 */
package no.talrimex.faktura.data;

import java.io.Serializable;

public class CounterProduct implements Serializable {

    public double initialPrice;
    public double monthlyPrice;
    public boolean isVATIncluded;
    public String name;
    public int count;
    public int productId;
}
