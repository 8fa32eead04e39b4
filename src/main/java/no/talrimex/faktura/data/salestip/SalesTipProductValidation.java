/*
 * Result of validating a sales-tip order: a validity flag plus the product changes, grouped as
 * subscription, campaign, binding, add-on and other.
 */
package no.talrimex.faktura.data.salestip;

import java.io.Serializable;
import java.util.List;

public class SalesTipProductValidation implements Serializable {

    public boolean isValidOrder;
    public List<SalesTipProductChange> subscriptionChanges;
    public List<SalesTipProductChange> campaignChanges;
    public List<SalesTipProductChange> bindingChanges;
    public List<SalesTipProductChange> addOnChanges;
    public List<SalesTipProductChange> otherChanges;
}
