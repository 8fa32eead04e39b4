/*
 * Holds the shared base for tracked events: a name and a context map, plus an abstract builder
 * that fills that map. Every builder key is a string resource resolved through the application
 * context, and every stored value is a String. The builder constructor tries to pre-fill the
 * current subscription and the server date and time. build() calls checkState() and then
 * newTrackable(), where the subclass turns the collected name and map into an Action or a State
 * whose send() reports them.
 */
package no.talrimex.faktura.bl.tracking.omniture;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TelenorApplication;
import no.talrimex.faktura.bl.subscription.SubscriptionManager;
import no.talrimex.faktura.data.SubscriptionModel;
import no.talrimex.faktura.data.TelenorRetailer;
import no.talrimex.faktura.data.mobileproduct.Product;
import no.talrimex.faktura.data.salestip.SalesTip;
import no.talrimex.faktura.util.TelenorUtil;

public abstract class Event implements Trackable {
	
    protected final String mName;
    protected final Map<String, Object> mContextData;

	protected Event(String name, Map<String, Object> contextData) {
		mName = name;
		// Copies the builder's map, so later changes to the builder do not alter an event that is
		// already built.
		mContextData = new HashMap<>(contextData);
	}
    
    
    public static abstract class Builder {
    	
    	/**
    	 * These formatters are static and shared; SimpleDateFormat is not thread-safe, so builders
    	 * should be used from one thread. "HH" is a 24-hour clock, so 14:05 is
    	 * written as "14:05".
    	 */
    	private static final SimpleDateFormat sDateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    	private static final SimpleDateFormat sTimeFormatter = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
    	
    	/**
    	 * Starts empty, so build() fails with "Missing action" until setName is called.
    	 */
    	protected String mName = "";
        protected Map<String, Object> mContextData = new HashMap<>();
        
        protected Builder() {
        	// Both pre-fills run here, so every builder starts with these entries whenever they
        	// can be produced. Later calls can overwrite them, and removeCurrentSubscription can
        	// clear the subscription entries.
        	try {
        		addCurrentSubscription();
        	} catch (IllegalStateException ise) {
        		// No current subscription is available, e.g. when the user is not logged in
        	}
        	
        	try {
        		addCurrentDateAndTime();
        	} catch (IllegalStateException ise) {
        		// Ignored
        	}
        }
        
        public Event.Builder setName(int resId) {
        	// The name is resolved once, here, from the app resources; keys are instead resolved
        	// on each put through the application context.
        	mName = TelenorApplication.getAppResources().getString(resId);
        	return this;
        }
        
        public Event.Builder addAntivirusStatus(boolean antivirusState) {
        	putContextData(R.string.tracking_object_security_antivirus_state, antivirusState ? "1" : "0");
        	return this;
        }
        
        public Event.Builder addCurrentDateAndTime() {
        	// Uses getServerTime() rather than the device clock, and stores the date (yyyy-MM-dd)
        	// and the time as two separate entries.
        	Date date = TelenorUtil.getServerTime().getTime();
        	putContextData(R.string.tracking_object_content_time, sTimeFormatter.format(date));
        	putContextData(R.string.tracking_object_content_date, sDateFormatter.format(date));
        	return this;
        }
        
        public Event.Builder addCurrentSubscription() {
        	SubscriptionModel subscription = SubscriptionManager.getInstance().getCurrentSubscription();
        	return addSubscription(subscription);
        }
        
        public Event.Builder addSubscription(SubscriptionModel subscription) {
        	// A null subscription throws IllegalStateException, which the constructor catches for
        	// the current subscription; the three flags are stored as "true" or "false" text.
        	if(subscription == null) {
    			throw new IllegalStateException("No subscription selected");
    		}
        	putContextData(R.string.tracking_object_subscription_msisdn, subscription.msisdn);
        	putContextData(R.string.tracking_object_subscription_name, subscription.name);
        	putContextData(R.string.tracking_object_subscription_business, Boolean.toString(subscription.isCorporate));
        	putContextData(R.string.tracking_object_subscription_private, Boolean.toString(subscription.isPrivate));
        	putContextData(R.string.tracking_object_subscription_prepaid, Boolean.toString(subscription.isPrepaid));
        	return this;
        }
        
        public Event.Builder removeCurrentSubscription() {
        	// Removes exactly the five keys that addSubscription writes.
        	removeContextData(R.string.tracking_object_subscription_msisdn);
        	removeContextData(R.string.tracking_object_subscription_name);
        	removeContextData(R.string.tracking_object_subscription_business);
        	removeContextData(R.string.tracking_object_subscription_private);
        	removeContextData(R.string.tracking_object_subscription_prepaid);
        	return this;
        }
        
        public Event.Builder addRetailer(TelenorRetailer retailer) {
        	putContextData(R.string.tracking_object_retailer_name, retailer.getName());
        	putContextData(R.string.tracking_object_retailer_city, retailer.getCity());
        	putContextData(R.string.tracking_object_retailer_post_code, retailer.getPostCode());
        	return this;
        }
        
        @Deprecated
		public Event.Builder addCutoffLimitChange(String from, String to) {
			putContextData(R.string.tracking_object_data_cutoff_limit_from, from);
			putContextData(R.string.tracking_object_data_cutoff_limit_to, to);
			return this;
		}
		
		public Event.Builder addSimpleProduct(Product product) {
			// The products value is ";" plus the id, so id 42 gives ";42"; the type stored is the
			// resolved addon string.
			String products = ";" + product.productId;

			putContextData(R.string.tracking_object_products, products);
			
			putContextData(R.string.tracking_object_product_name, product.productName);
			putContextData(R.string.tracking_object_product_type, R.string.tracking_object_product_type_addon);
			return this;
		}
		
		public Event.Builder addLoadedSubscriptions(List<SubscriptionModel> subscriptions) {
			List<String> names = new ArrayList<>();
			for(SubscriptionModel subscription : subscriptions) {
				names.add(subscription.name);
			}
			// Writes straight to the map. Names are joined with ";", so ["A", "B"] gives "A;B" and
			// an empty list gives an empty string.
			mContextData.put(getString(R.string.tracking_object_subscriptions), TextUtils.join(";", names));
			return this;
		}
		
		public Event.Builder addSalesTip(SalesTip salesTip) {
        	putContextData(R.string.tracking_object_salestip_id, salesTip.salesTipId);
        	putContextData(R.string.tracking_object_salestip_title, salesTip.teaserHeader);
        	return this;
        }

    	
		/**
		 * Resolves both the key and the value from resources, so the map holds the text and never
		 * the id.
		 */
		protected void putContextData(int keyResId, int dataResId) {
			mContextData.put(getString(keyResId), getString(dataResId));
		}

		protected void putContextData(int keyResId, String data) {
			mContextData.put(getString(keyResId), data);
		}

		protected void removeContextData(int keyResId) {
			if(hasContextData(keyResId)) {
				mContextData.remove(getString(keyResId));
			}
		}

		protected String getContextData(int keyResId) {
			// Casts to String, which relies on every map value being a String, as both
			// putContextData overloads store.
			return (String) mContextData.get(getString(keyResId));
		}

		protected boolean hasContextData(int keyResId) {
			return mContextData.containsKey(getString(keyResId));
		}

		private String getString(int resId) {
			return TelenorApplication.getContext().getString(resId);
		}

		/**
		 * Subclasses extend this check by calling super.checkState() first, as Action.Builder
		 * does.
		 */
		protected void checkState() {
			if (TextUtils.isEmpty(mName)) {
				throw new IllegalStateException("Missing action");
			}
		}

		/**
		 * Declared final so validation always runs before construction; an invalid builder throws
		 * IllegalStateException and creates nothing.
		 */
		public final Trackable build() {
			checkState();
			return newTrackable();
		}
    	
		protected abstract Trackable newTrackable();
    	
    }

}
