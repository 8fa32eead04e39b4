package no.talrimex.faktura.data.subscription;

import java.io.Serializable;

import no.talrimex.faktura.ui.UiHelper;
import no.talrimex.faktura.ui.roaming.PriceItemListAdapter;

/**
 * One priced element of a subscription, identified by type, and shown as a row in price item
 * lists.
 */
public class UsagePrice implements Serializable, PriceItemListAdapter.PriceItem {
    public static enum TYPE {
        /** Represents a product to be included in the subscription */
        MONTHLY_LIST_PRICE,
        /** Represents discounted price of subscription excluding discounts for extra products and services */
        MONTHLY_ACTUAL_PRICE,
        /**
         * Represents a discount directly applied to subscription. Note that MONTHLY_ACTUAL_PRICE gives would give the
         * correct price, but MONTHLY_ACTUAL_PRICE + MONTHLY_PRICE_ADJUSTMENT can be used to determine how much, in
         * percent, was "saved".
         */
        MONTHLY_PRICE_ADJUSTMENT,
        /** Presents the price showing the renewal of subscription (actual order contract) */
        STARTUP_LIST_PRICE,

        /** Price per minute in net calls related to Telenor Mobile national calls */
        MINUTE_PRICE_TELENOR_MOBILE,
        /** Price per minute in net calls related to Telenor fixed national calls */
        MINUTE_PRICE_FIXED,
        /** Price per minute in net calls related to other operators' national calls */
        MINUTE_PRICE_OTHER_OPERATORS,
        /** Price for call initiation in net calls related to Telenor fixed national calls */
        START_PRICE_FIXED,
        /** Price for call initiation in net calls related to Telenor Mobile national call */
        START_PRICE_TELENOR_MOBILE,
        /** Price for call initiation in net calls related to other operators national call */
        START_PRICE_OTHER_OPERATORS,

        /** Common price for data traffic */
        DATA_TRAFFIC_PRICE,
        /** SMS common price */
        SMS_PRICE,
        /** SMS from web message */
        SMS_PRICE_WEB,
        /** MMS common price */
        MMS_PRICE,
        /** MMS from web message */
        MMS_PRICE_WEB;
    }

    /** Type of price element */
    public TYPE type;

    /** Price value */
    public double price;

    /** Currency for price */
    public no.talrimex.faktura.data.mobileproduct.Price.CURRENCY currency;
    
	/** Name of price text */
	public String name;
    
    /**
     * Formats the raw double with the app number format; currency is not included in the result.
     */
    @Override
    public String getPriceAsString(){
        return UiHelper.NumberFormat.formatPrice(price);
    }

	/**
	 * Row label in price lists; may be null if name was never set.
	 */
	@Override
	public String getName() {
		return name;
	}

}
