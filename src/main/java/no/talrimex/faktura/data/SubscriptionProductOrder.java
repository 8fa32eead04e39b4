/*
 * Serializable order that groups product changes into five lists by kind (campaign, other,
 * binding, add-on and subscription) plus an order id.
 */
package no.talrimex.faktura.data;

import java.io.Serializable;
import java.util.ArrayList;

import no.talrimex.faktura.data.salestip.SalesTipProductChange;

public class SubscriptionProductOrder implements Serializable {

	/**
	 * Every list starts empty, so callers can add to any of them without a null check.
	 */
	public ArrayList<SalesTipProductChange> campaignChanges = new ArrayList<SalesTipProductChange>();
	public ArrayList<SalesTipProductChange> otherChanges = new ArrayList<SalesTipProductChange>();
	public ArrayList<SalesTipProductChange> bindingChanges = new ArrayList<SalesTipProductChange>();
	public ArrayList<SalesTipProductChange> addOnChanges = new ArrayList<SalesTipProductChange>();
	public ArrayList<SalesTipProductChange> subscriptionChanges = new ArrayList<SalesTipProductChange>();
	public String orderId;

}
