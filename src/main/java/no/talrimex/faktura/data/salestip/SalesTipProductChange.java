/*
 * Serializable record of one product added or removed by an order, with its termination cost and
 * end date.
 */
package no.talrimex.faktura.data.salestip;

import java.io.Serializable;

public class SalesTipProductChange implements Serializable {

    public int productId;
    public String productName;
    public PRODUCT_RESULT result;
    public int terminationCost;
    public String endDate;

    public enum PRODUCT_RESULT {
        ADDED,
        REMOVED
    }
}
