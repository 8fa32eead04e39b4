/*
 * Builds and sends tracked user actions, chiefly for purchase and subscription flows.
 * Action.Builder takes the Event.Builder context map, which already holds the current subscription
 * and date when those are available. It adds failure flags, API diagnostics, product and
 * subscription price strings, and the sale source read from OmnitureManager. build() runs
 * checkState() and then wraps a copy of the map in an Action, whose send() passes the name and map
 * to OmnitureManager.trackAction. The two enums carry string resource ids that addSaleSource
 * resolves into the sales type and sales location values, with 0 reserved for NONE.
 */
package no.talrimex.faktura.bl.tracking.omniture;

import android.text.TextUtils;

import java.util.Map;

import no.talrimex.faktura.R;
import no.talrimex.faktura.bl.mobileproduct.ProductUtils;
import no.talrimex.faktura.bl.salestip.SalesTipProductInformationUtils;
import no.talrimex.faktura.data.mobileproduct.Price;
import no.talrimex.faktura.data.mobileproduct.Product;
import no.talrimex.faktura.data.salestip.SalesTipProductInformation;
import no.talrimex.faktura.data.subscription.SubscriptionProduct;

public class Action extends Event {
	
	/**
	 * Each constant holds the string resource used as the sales type value; NONE holds 0, which
	 * addSaleSource turns into an empty value instead of looking it up.
	 */
	public static enum SALES_TYPE {
        NONE(0),
        TIP(R.string.tracking_object_sales_type_tip),
        NOTIFICATION(R.string.tracking_object_sales_type_notifiction),
        MANUAL(R.string.tracking_object_sales_type_manual);

        private final int resId;

        SALES_TYPE(int resId) {
            this.resId = resId;
        }
    }

    /**
     * Follows the same scheme as SALES_TYPE: the resource id is resolved into the sales location
     * value, and NONE's 0 yields an empty value that checkState later rejects.
     */
    public static enum SALES_LOCATION {
        NONE(0),
        SUBSCRIPTION_LIST(R.string.tracking_object_sales_location_subscription_list),
        SUBSCRIPTION_SCREEN_TOP(R.string.tracking_object_sales_location_subscription_screen_top),
        SUBSCRIPTION_SCREEN_BOTTOM(R.string.tracking_object_sales_location_subscription_screen_bottom),
        PRODUCT_CATALOG(R.string.tracking_object_sales_location_product_catalog),
        PRODUCT_DETAIL(R.string.tracking_object_sales_location_product_detail),
        ABROAD_SCREEN(R.string.tracking_object_sales_location_abroad_screen),
        ABROAD_SCREEN_BUY_DATA_PRIVATE(R.string.tracking_object_sales_location_abroad_screen_buy_data_private),
        ABROAD_SCREEN_BUY_DATA_BUSINESS(R.string.tracking_object_sales_location_abroad_screen_buy_data_business),
        INVOICE_SCREEN(R.string.tracking_object_sales_location_invoice_screen),
        WE_RECOMMEND(R.string.tracking_object_sales_location_we_recommend),
        SUBSCRIPTION_DETAIL(R.string.tracking_object_sales_location_subscription_detail_screen),
        SUBSCRIPTION_COMPARE(R.string.tracking_object_sales_location_subscription_compare_screen),
        USAGE_DETAILS(R.string.tracking_object_sales_location_usage_details);
        
        public final int resId;

        SALES_LOCATION(int resId) {
            this.resId = resId;
        }
    }
	
	protected Action(String name, Map<String, Object> contextData) {
		super(name, contextData);
	}

	@Override
	public void send() {
		// Reports the stored name and context map as an action; State.send uses trackState
		// instead.
		OmnitureManager.getInstance().trackAction(mName, mContextData);
	}
	
    public static class Builder extends Event.Builder {
		@Override
		protected Trackable newTrackable() {
			// Called only from build() once checkState() has passed; Event's constructor copies
			// mContextData, so reusing this builder afterwards does not change this Action.
			return new Action(mName, mContextData);
		}
		
		/**
		 * Each failure marker below stores the fixed value "1" under its own key, and calling one
		 * twice just overwrites the same entry.
		 */
		public Action.Builder addCancellationFailed() {
			putContextData(R.string.tracking_ecommerce_cancellation_failed, "1");
			return this;
		}
		
		public Action.Builder addPurchaseFailed() {
			putContextData(R.string.tracking_ecommerce_purchase_failed, "1");
			return this;
		}
		
		public Action.Builder addActivateSimFailed() {
			putContextData(R.string.tracking_ecommerce_sim_activate_failed, "1");
			return this;
		}
		
		public Action.Builder addUnblockSimFailed() {
			putContextData(R.string.tracking_ecommerce_unblock_sim_failed, "1");
			return this;
		}

		public Action.Builder addBlockSimFailed() {
			putContextData(R.string.tracking_ecommerce_block_sim_failed, "1");
			return this;
		}

		public Action.Builder addOrderNewSimFailed() {
			putContextData(R.string.tracking_ecommerce_order_new_sim_failed, "1");
			return this;
		}
		
		public Action.Builder addOrderId(String orderId) {
			putContextData(R.string.tracking_ecommerce_orderid, orderId);
			return this;
		}
		
		/**
		 * Stores the price as decimal text, so a price of 49 becomes "49.0".
		 */
		public Action.Builder addCancelPrice(Product product) {
			putContextData(R.string.tracking_object_product_cancelprice, Double.toString(ProductUtils.getPrice(product)));
			return this;
		}
		
		public Action.Builder addApiErrorCode(int errorCode) {
			putContextData(R.string.tracking_object_api_error_code, Integer.toString(errorCode));
			return this;
		}
		
		public Action.Builder addApiResponseCode(int responseCode) {
			putContextData(R.string.tracking_object_api_response_code, Integer.toString(responseCode));
			return this;
		}
		
		public Action.Builder addApiResponse(String response) {
			putContextData(R.string.tracking_object_api_response, response);
			return this;
		}
		
		/**
		 * Joins method and url with one space, so ("GET", "/orders") is stored as "GET /orders".
		 */
		public Action.Builder addApiUrl(String method, String url) {
			putContextData(R.string.tracking_object_api_url, method + " " + url);
			return this;
		}
		
		/**
		 * Calls addSimpleProduct first, then overwrites its short ";id" products entry with the
		 * full Products string and adds the matching events list; the name and type set by
		 * addSimpleProduct are kept.
		 */
		public Action.Builder addDetailedProduct(Product product) {
			addSimpleProduct(product);
			Products products = new Products.Builder().setProductId(product.productId)
					.setPrice(ProductUtils.getPrice(product))
					.setMonthlyListPrice(ProductUtils.getPrice(product, Price.TYPE.MONTHLY_LIST_PRICE))
					.setMonthlyDiscountedPrice(ProductUtils.getPrice(product, Price.TYPE.MONTHLY_DISCOUNTED_PRICE))
					.setStartupListPrice(ProductUtils.getPrice(product, Price.TYPE.STARTUP_LIST_PRICE))
					.setStartupDiscountedPrice(ProductUtils.getPrice(product, Price.TYPE.STARTUP_DISCOUNTED_PRICE))
					.build();
			putContextData(R.string.tracking_object_events, products.getEvents());
			putContextData(R.string.tracking_object_products, products.toString());
			return this;
		}
		
		/**
		 * Uses the type and location saved earlier through OmnitureManager.saveSalesSource. If
		 * either is still NONE, its entry becomes empty and build() throws IllegalStateException
		 * from checkState().
		 */
		public Action.Builder addSaleSource() {
			addSaleSource(OmnitureManager.getInstance().getSalesType(), OmnitureManager.getInstance().getSalesLocation());
			return this;
		}

        private Action.Builder addSaleSource(SALES_TYPE salesType, SALES_LOCATION salesLocation) {
            // A resource id of 0 cannot be looked up, so NONE is written as an empty string rather
            // than passed to putContextData(int, int).
            if (salesType.resId == 0) {
                putContextData(R.string.tracking_ecommerce_sales_type, "");
            } else {
                putContextData(R.string.tracking_ecommerce_sales_type, salesType.resId);
            }
            if (salesLocation.resId == 0) {
                putContextData(R.string.tracking_ecommerce_sales_location, "");
            } else {
                putContextData(R.string.tracking_ecommerce_sales_location, salesLocation.resId);
            }
            return this;
        }
        
        public Action.Builder addSimpleSubscription(int subscriptionId, String subscriptionName) {
        	// The products value is the separator followed by the id, so id 5 gives ";5";
        	// addDetailedSubscription replaces it with the full Products string.
        	String products = ";" + subscriptionId;

			putContextData(R.string.tracking_object_products, products);
			putContextData(R.string.tracking_object_product_name, subscriptionName);
			// The product type value is the resolved subscription type string, where
			// addSimpleProduct stores the addon type.
			putContextData(R.string.tracking_object_product_type, R.string.tracking_object_product_type_subscription);
			return this;
        }
        
        public Action.Builder addDetailedSubscription(int subscriptionId, SalesTipProductInformation subscription) {
        	return addDetailedSubscription(subscriptionId, subscription.subscriptionProduct.name, subscription.monthlyPrice, subscription.initialPrice);
        }
        
        public Action.Builder addDetailedSubscription(int subscriptionId, SubscriptionProduct subscription) {
        	return addDetailedSubscription(subscriptionId, subscription.name, subscription.getMonthlyPrice(), subscription.getInitialPrice());
        }
        
        /**
         * Shared by both public overloads. The simple entries are written first, so the products
         * key ends up holding the detailed string written after them.
         */
        private Action.Builder addDetailedSubscription(int subscriptionId, String name,
        		no.talrimex.faktura.data.subscription.Price monthlyPrice,
        		no.talrimex.faktura.data.subscription.Price initialPrice) {
        	addSimpleSubscription(subscriptionId, name);
        	
        	// The reported price is the monthly price when one exists, otherwise the initial
        	// price; a discounted price reports its current amount, any other its original amount.
        	no.talrimex.faktura.data.subscription.Price price = monthlyPrice != null ? monthlyPrice : initialPrice;
			// For example, with no monthly price and an initial price discounted from 299 to 199,
			// this gives price 199, both monthly fields 0, startup list 299 and startup discounted
			// 199.
			Products products = new Products.Builder().setProductId(subscriptionId)
					.setPrice(price == null ? 0 : (price.isDiscounted() ? price.getAmount() : price.getOriginalAmount()))
					.setMonthlyListPrice(monthlyPrice == null ? 0 : monthlyPrice.getOriginalAmount())
					.setMonthlyDiscountedPrice(monthlyPrice == null ? 0 : monthlyPrice.getAmount())
					.setStartupListPrice(initialPrice == null ? 0 : initialPrice.getOriginalAmount())
					.setStartupDiscountedPrice(initialPrice == null ? 0 : initialPrice.getAmount())
					.build();
			putContextData(R.string.tracking_object_events, products.getEvents());
			putContextData(R.string.tracking_object_products, products.toString());
			return this;
        }
        
        /**
         * Records the subscription being replaced. This overload stores the old price as
         * whole-number text, while the SubscriptionProduct overload below stores the monthly
         * amount as decimal text, so the same price reads "299" here and "299.0" there.
         */
        public Action.Builder addOldSubscription(SalesTipProductInformation subscription) {
			putContextData(R.string.tracking_object_product_oldname, subscription.subscriptionProduct.name);
			putContextData(R.string.tracking_object_product_oldprice, Integer.toString(SalesTipProductInformationUtils.getPrice(subscription, true)));
			return this;
        }
        
        public Action.Builder addOldSubscription(SubscriptionProduct subscription) {
			putContextData(R.string.tracking_object_product_oldname, subscription.name);
			putContextData(R.string.tracking_object_product_oldprice, Double.toString(subscription.getMonthlyPrice().getAmount()));
			return this;
        }
		
		/**
		 * Adds to the base name check: a sales type or sales location key that is present but
		 * empty fails the build. A missing key passes, so actions built without addSaleSource are
		 * accepted.
		 */
		@Override
		protected void checkState() {
			super.checkState();
			if (hasContextData(R.string.tracking_ecommerce_sales_type) &&
					TextUtils.isEmpty(getContextData(R.string.tracking_ecommerce_sales_type))) {
				throw new IllegalStateException("Missing sales type");
			}
			if (hasContextData(R.string.tracking_ecommerce_sales_location) &&
					TextUtils.isEmpty(getContextData(R.string.tracking_ecommerce_sales_location))) {
				throw new IllegalStateException("Missing sales location");
			}
		}
    }
}
