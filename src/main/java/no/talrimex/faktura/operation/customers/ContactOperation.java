/*
 * Fetches the customer record from the base customers URI and parses it with Gson into a Customer,
 * through the two overrides the generic NewTelenorOperation base takes.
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
 * OUT: {@link Customer} object
 *  
 * */
public class ContactOperation extends NewTelenorOperation<Customer> {

	/**
	 * Constructor
	 * @param mContext
	 * @param iOperationListener
	 */
	public ContactOperation(Operation.OperationContext mContext, IOperationListener iOperationListener) {
		super(mContext, iOperationListener);
	}

	@Override
    protected Customer parse(String raw) {
		// Returns null for a null or empty body and throws JsonSyntaxException on malformed JSON,
		// instead of returning a partly filled object.
		return new Gson().fromJson(raw, Customer.class);
    }

	@Override
    protected Uri.Builder getUriBuilder() {
	    // The builder is a fresh copy, so appending parameters does not alter the shared customers
	    // URI.
	    return ApiContract.Customers.buildCustomersUri().buildUpon();

    }

}
