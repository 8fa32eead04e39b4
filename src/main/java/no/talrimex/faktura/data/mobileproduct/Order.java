/*
 * Serializable order state of a product: the inventory id, a validity period kept as unparsed
 * strings, and a change status.
 */
package no.talrimex.faktura.data.mobileproduct;

import java.io.Serializable;

public class Order implements Serializable {

    public String inventoryProductId;
    public String validFrom;
    public String validTo;
    public STATUS status;

    public enum STATUS {
        NO_CHANGE, NEW_OPEN, CHANGE_ALTER, REMOVE_CANCEL
    }
}
