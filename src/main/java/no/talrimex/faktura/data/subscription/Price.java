package no.talrimex.faktura.data.subscription;

import java.io.Serializable;

/**
 * Contains info about regular or discounted prices.
 */
public interface Price extends Serializable {
    /**
     * Gets the amount. If the price is discounted then this is the discounted
     * price.
     */
    double getAmount();

    /**
     * @return true if this price is a discounted price.
     */
    boolean isDiscounted();

    /**
     * Gets the original amount. If the price is not discounted then the
     * original price is equal the discounted price.
     */
    int getOriginalAmount();

}
