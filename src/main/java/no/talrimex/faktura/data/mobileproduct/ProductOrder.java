/*
 * Serializable result of a product order: a receipt id and the list of changes, which starts
 * empty.
 */
package no.talrimex.faktura.data.mobileproduct;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class ProductOrder implements Serializable {

    public String receiptId;
    public List<ProductOrderChange> changes = new LinkedList<>();
}
