/*
 * Serializable discount on a product: its name and whether it is subscribed.
 */
package no.talrimex.faktura.data.mobileproduct;

import java.io.Serializable;

public class Discount implements Serializable  {

    public String discountName;
    public boolean isSubscribed;
}
