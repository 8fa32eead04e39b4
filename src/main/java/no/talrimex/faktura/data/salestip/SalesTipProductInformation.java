/*
 * Parses the product part of a sales tip: its prices, its terminal and subscription products, and
 * lists of campaign, binding and add-on products. Each product or price is built by
 * SalesTipProduct or SalesTipPrice from its own JSON object. The campaign list is also exposed as
 * the campaign changes for the sales-tip UI helper.
 */
package no.talrimex.faktura.data.salestip;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import no.talrimex.faktura.ui.salestips.SalesTipHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class SalesTipProductInformation implements Serializable, SalesTipHelper.CampaignInformation {

    public SalesTipProduct terminalProduct;
    public SalesTipProduct subscriptionProduct;
    public List<SalesTipProduct> addonProducts;
    public List<SalesTipProduct> bindingProducts;
    public List<SalesTipProduct> campaignProducts;
    public boolean freeOfCharge;
    public double totalCostFirstYear;
    public SalesTipPrice monthlyPrice;
    public SalesTipPrice initialPrice;
    public SalesTipPrice deliveryPrice;

    /**
     * The argument must not be null, since its methods are called without a check.
     */
    public SalesTipProductInformation(JSONObject productInformation) {
        freeOfCharge = productInformation.optBoolean("freeOfCharge");
        JSONObject price = productInformation.optJSONObject("price");
        // Without a price object, totalCostFirstYear stays 0.0 and all three prices stay null.
        // With one, a missing total becomes NaN, and each price is set only if its own object
        // exists.
        if (price != null) {
            totalCostFirstYear = price.optDouble("totalCostFirstYear");
            JSONObject monthlyCost = price.optJSONObject("monthlyCost");
            if (monthlyCost != null) {
                this.monthlyPrice = new SalesTipPrice(monthlyCost);
            }
            JSONObject initialCost = price.optJSONObject("initialCost");
            if (initialCost != null) {
                this.initialPrice = new SalesTipPrice(initialCost);
            }
            JSONObject deliveryCost = price.optJSONObject("deliveryCost");
            if (deliveryCost != null) {
                this.deliveryPrice = new SalesTipPrice(deliveryCost);
            }
        }
        // An absent terminal or subscription object leaves that field null.
        JSONObject terminalProduct = productInformation.optJSONObject("terminalProduct");
        if (terminalProduct != null) {
            this.terminalProduct = new SalesTipProduct(terminalProduct);
        }
        JSONObject subscriptionProduct = productInformation.optJSONObject("subscriptionProduct");
        if (subscriptionProduct != null) {
            this.subscriptionProduct = new SalesTipProduct(subscriptionProduct);
        }
        JSONArray campaignProds = productInformation.optJSONArray("campaigns");
        // Campaigns and bindings stay null when their arrays are absent, but become empty lists
        // when the arrays are present and empty.
        if (campaignProds != null) {
            this.campaignProducts = new ArrayList<>();
            for (int index = 0; index < campaignProds.length(); index++) {
                // An array entry that is not an object gives null here. That yields a product with
                // default fields rather than a skipped entry.
                this.campaignProducts.add(new SalesTipProduct(campaignProds.optJSONObject(index)));
            }
        }
        JSONArray bindingProds = productInformation.optJSONArray("bindings");
        if (bindingProds != null) {
            this.bindingProducts = new ArrayList<>();
            for (int index = 0; index < bindingProds.length(); index++) {
                this.bindingProducts.add(new SalesTipProduct(bindingProds.optJSONObject(index)));
            }
        }
        JSONArray addonProds = productInformation.optJSONArray("addOnProducts");
        // Unlike campaigns and bindings, add-ons always get a list, so callers see an empty list
        // when the array is missing.
        this.addonProducts = new ArrayList<>();
        if (addonProds != null) {
            for (int index = 0; index < addonProds.length(); index++) {
                this.addonProducts.add(new SalesTipProduct(addonProds.optJSONObject(index)));
            }
        }
    }

    /**
     * Returns null when the JSON had no campaigns array.
     */
    @Override
    public List<SalesTipProduct> getCampaignChanges() {
        return campaignProducts;
    }
}
