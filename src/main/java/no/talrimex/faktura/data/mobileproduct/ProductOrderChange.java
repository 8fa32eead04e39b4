/*
 * Serializable record of one changed product, by name, and whether it was added or removed.
 */
package no.talrimex.faktura.data.mobileproduct;

import java.io.Serializable;

public class ProductOrderChange implements Serializable {

    public String productName;
    public RESULT result;

    public enum RESULT {
        ADDED, REMOVED
    }
}
