/*
 * Maps the page a sales tip is shown on to the sales location used for tracking.
 */
package no.talrimex.faktura.bl.tracking.omniture;

import no.talrimex.faktura.data.salestip.SalesTip;

public class OmnitureUtils {

	private OmnitureUtils() {
		
	}
	
	public static Action.SALES_LOCATION getSalesLocationFrom(SalesTip salesTip) {
		Action.SALES_LOCATION salesLocation;
		switch (salesTip.pageName) {
			case SUBSCRIPTION_LIST:
				salesLocation = Action.SALES_LOCATION.SUBSCRIPTION_LIST;
				break;
	
			case SUBSCRIPTION:
				// The subscription page is split by category: retention tips count as the top
				// position, and any other category as the bottom.
				if (SalesTip.SALES_TIP_TYPE.RETENTION.equals(salesTip.salesTipCategory)) {
					salesLocation = Action.SALES_LOCATION.SUBSCRIPTION_SCREEN_TOP;
				} else {
					salesLocation = Action.SALES_LOCATION.SUBSCRIPTION_SCREEN_BOTTOM;
				}
				break;
	
			case SERVICES:
				salesLocation = Action.SALES_LOCATION.PRODUCT_CATALOG;
				break;
	
			case INVOICE:
				salesLocation = Action.SALES_LOCATION.INVOICE_SCREEN;
				break;
	
			case WE_RECOMMEND:
				salesLocation = Action.SALES_LOCATION.WE_RECOMMEND;
				break;
	
			default:
				// Any page without a mapped location throws IllegalStateException.
				throw new IllegalStateException("Unhandled page");
		}
		return salesLocation;
	}
}
