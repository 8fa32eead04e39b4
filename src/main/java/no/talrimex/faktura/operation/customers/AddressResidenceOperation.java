/*
 * Fetches the customer's residence address by pairing the ApiContract residence URI with Gson
 * parsing into a Customer, both supplied as overrides to the generic NewTelenorOperation base.
 */
package no.talrimex.faktura.operation.customers;

import android.net.Uri;

import com.google.gson.Gson;

import no.talrimex.faktura.bc.ApiContract;
import no.talrimex.faktura.data.customers.Customer;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.operation.NewTelenorOperation;

/**
 * IN: None
 * OUT: Customer data regarding the residency address
 * 
 * */
public class AddressResidenceOperation extends NewTelenorOperation<Customer> {

	/**
	 * Constructor
	 * @param mContext
	 * @param iOperationListener
	 */
	public AddressResidenceOperation(Operation.OperationContext mContext, IOperationListener iOperationListener) {
		super(mContext, iOperationListener);
	}

	@Override
    protected Customer parse(String raw) {
		// Only the JSON fields that match Customer members are filled; a null or empty body gives
		// null, and malformed JSON throws.
		return new Gson().fromJson(raw, Customer.class);
    }

	@Override
    protected Uri.Builder getUriBuilder() {
	    // A new builder is returned each call, so the caller can extend it without changing the
	    // stored URI.
	    return ApiContract.Customers.buildAddressesResidenceUri().buildUpon();
    }

}
