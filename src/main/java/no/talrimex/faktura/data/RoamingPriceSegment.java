/*
 * Roaming price row that a price list adapter can show as a PriceItem.
 */
package no.talrimex.faktura.data;

import java.io.Serializable;

import no.talrimex.faktura.ui.roaming.PriceItemListAdapter;

public class RoamingPriceSegment implements Serializable, PriceItemListAdapter.PriceItem {

    public String description;
    public String countryName;
    public String price;

    @Override
    public String getPriceAsString() {
        // Swaps every '.' for ',', so "1.49" becomes "1,49"; price must not be null.
        return price.replace(".", ",");
    }

    @Override
    public String getName() {
        return description;
    }
}
