/*
 * Chooses which monthly price to show for a sales tip product, casting the amount to an int.
 */
package no.talrimex.faktura.bl.salestip;

import no.talrimex.faktura.data.salestip.SalesTipProductInformation;

public class SalesTipProductInformationUtils {

    public static int getPrice(SalesTipProductInformation productInformation, boolean isCurrentSubscription){
        if(productInformation == null){
            throw new IllegalArgumentException();
        }
        // The current subscription always shows its plain amount. Other products show the
        // discounted list amount only when their price is flagged as discounted.
        if(isCurrentSubscription) {
            return (int)productInformation.monthlyPrice.amount;
        } else if(productInformation.monthlyPrice.discounted) {
            return productInformation.monthlyPrice.discountedListAmount;
        } else {
            return (int)productInformation.monthlyPrice.amount;
        }
    }

}
