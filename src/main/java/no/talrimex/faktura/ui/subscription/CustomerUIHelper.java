/*
 * Builds display strings from a customer: the address and the postal line become empty strings
 * when there is no address.
 */
package no.talrimex.faktura.ui.subscription;

import android.text.TextUtils;

import no.talrimex.faktura.data.customers.Customer;

public class CustomerUIHelper {

	public static String getUserAddress(Customer customer){
		return customer.address == null ? "" : customer.address.streetName + " " + customer.address.streetNumber + " " + customer.address.entranceCode;
	}

	/**
	 * Falls back to the organization name only when the first and last names are both null or
	 * empty. Otherwise the two names are joined with a space.
	 */
	public static String getDisplayName(Customer user) {
		return TextUtils.isEmpty(user.firstName) && TextUtils.isEmpty(user.lastName) ? user.organizationName :
				user.firstName + " " + user.lastName;
	}

	public static String getPostal(Customer customer) {
		return customer.address == null ? "" : customer.address.postalCode + " " + customer.address.postalPlace;
	}
}
