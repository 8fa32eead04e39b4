/*
 * Groups a subscription's usage prices, campaigns and bindings, and records whether the amounts
 * include VAT.
 */
package no.talrimex.faktura.data.mobilesubscription;

import java.util.ArrayList;
import java.util.List;

import no.talrimex.faktura.data.subscription.SubscriptionProductBinding;
import no.talrimex.faktura.data.subscription.SubscriptionProductCampaign;
import no.talrimex.faktura.data.subscription.UsagePrice;

public class SubscriptionPriceInfo {

	public boolean isVATIncluded;

	/**
	 * Unlike campaigns and bindings, prices starts as null rather than as an empty list.
	 */
	public List<UsagePrice> prices;
	public List<SubscriptionProductCampaign> campaigns = new ArrayList<>();
	public List<SubscriptionProductBinding> bindings = new ArrayList<>();
}
