/*
 * Formats one product entry for the tracking products and events values. The builder collects an
 * id, a quantity (1 by default), a headline price and four list or discounted prices, and build()
 * fixes them in final fields. toString() renders the entry, and getEvents() names the four price
 * events that the entry contains.
 */
package no.talrimex.faktura.bl.tracking.omniture;

import android.text.TextUtils;

import java.util.Arrays;

public class Products {
	
	private static final String SEPARATOR = ";";

	private static final String EVENT_SEPARATOR = ",";
	private static final String PRICE_SEPARATOR = "|";

	private static final String MONTHLY_LIST_PRICE = "event80";
	private static final String MONTHLY_DISCOUNTED_PRICE = "event81";
	private static final String STARTUP_LIST_PRICE = "event82";
	private static final String STARTUP_DISCOUNTED_PRICE = "event83";
	
	public final int productId;
	public final int quantity;
	public final double monthlyListPrice;
	public final double monthlyDiscountedPrice;
	public final double startupListPrice;
	public final double startupDiscountedPrice;
	public final double price;

	private Products(int productId, int quantity, double price, double monthlyListPrice, double monthlyDiscountedPrice,
			double startupListPrice, double startupDiscountedPrice) {
		this.productId = productId;
		this.quantity = quantity;
		this.price = price;
		this.monthlyListPrice = monthlyListPrice;
		this.monthlyDiscountedPrice = monthlyDiscountedPrice;
		this.startupDiscountedPrice = startupDiscountedPrice;
		this.startupListPrice = startupListPrice;
	}
	
	/**
	 * The list is fixed and does not depend on the prices: it is always
	 * "event80,event81,event82,event83".
	 */
	public String getEvents() {
		return TextUtils.join(EVENT_SEPARATOR, Arrays.asList(
        		MONTHLY_LIST_PRICE, MONTHLY_DISCOUNTED_PRICE, STARTUP_LIST_PRICE, STARTUP_DISCOUNTED_PRICE
        	));
	}
	
	@Override
	public String toString() {
		String events = TextUtils.join(PRICE_SEPARATOR, Arrays.asList(
        		MONTHLY_LIST_PRICE + "=" + monthlyListPrice, MONTHLY_DISCOUNTED_PRICE + "=" + monthlyDiscountedPrice,
        		STARTUP_LIST_PRICE + "=" + startupListPrice, STARTUP_DISCOUNTED_PRICE + "=" + startupDiscountedPrice
        	));
		// Fields are joined by ";" with a leading one, and the four prices by "|". For example, id
		// 7, quantity 1, price 99.0, monthly 99.0 and 79.0, and startup 0.0 and 0.0 give
		// ";7;1;99.0;event80=99.0|event81=79.0|event82=0.0|event83=0.0".
		String products = SEPARATOR + productId + SEPARATOR + quantity + SEPARATOR + price + SEPARATOR + events;
		return products;
	}
	
	public static class Builder {

		public int productId;
		public double price;
		public int quantity = 1;
		public double monthlyListPrice;
		public double monthlyDiscountedPrice;
		public double startupListPrice;
		public double startupDiscountedPrice;
		
		public Products.Builder setProductId(int productId) {
			this.productId = productId;
			return this;
		}
		
		public Products.Builder setPrice(double price) {
			this.price = price;
			return this;
		}
		
		public Products.Builder setQuantity(int quantity) {
			this.quantity = quantity;
			return this;
		}
		
		public Products.Builder setMonthlyListPrice(double monthlyListPrice) {
			this.monthlyListPrice = zeroIfNan(monthlyListPrice);
			return this;
		}
		
		public Products.Builder setMonthlyDiscountedPrice(double monthlyDiscountedPrice) {
			this.monthlyDiscountedPrice = zeroIfNan(monthlyDiscountedPrice);
			return this;
		}
		
		public Products.Builder setStartupListPrice(double startupListPrice) {
			this.startupListPrice = zeroIfNan(startupListPrice);
			return this;
		}
		
		public Products.Builder setStartupDiscountedPrice(double startupDiscountedPrice) {
			this.startupDiscountedPrice = zeroIfNan(startupDiscountedPrice);
			return this;
		}
		
		/**
		 * NaN becomes 0 for the four price fields only; setPrice and the integer setters store
		 * their input unchanged.
		 */
		private double zeroIfNan(double value) {
			return Double.isNaN(value) ? 0 : value;
		}
		
		public Products build() {
			return new Products(productId, quantity, price, 
				monthlyListPrice, monthlyDiscountedPrice, startupListPrice, startupDiscountedPrice);
		}
	}
}
