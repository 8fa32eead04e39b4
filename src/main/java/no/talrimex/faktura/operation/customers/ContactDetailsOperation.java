/*
 * Fetches the customer's contact details by pairing the ApiContract contact-details URI with Gson
 * parsing into ContactDetails, supplied as overrides to the generic NewTelenorOperation base.
 */
package no.talrimex.faktura.operation.customers;

import android.net.Uri;

import com.google.gson.Gson;

import no.talrimex.faktura.bc.ApiContract;
import no.talrimex.faktura.data.customers.ContactDetails;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.operation.NewTelenorOperation;

/**
 * IN: None
 * OUT: {@link ContactDetails} object
 *  
 * */
public class ContactDetailsOperation extends NewTelenorOperation<ContactDetails> {

	/**
	 * Constructor
	 * @param mContext
	 * @param iOperationListener
	 */
	public ContactDetailsOperation(Operation.OperationContext mContext, IOperationListener iOperationListener) {
		super(mContext, iOperationListener);
	}

	@Override
    protected ContactDetails parse(String raw) {
		// Unknown JSON fields are ignored and missing ones keep their defaults; a null or empty
		// body gives null, and bad JSON throws.
		return new Gson().fromJson(raw, ContactDetails.class);
    }

	@Override
    protected Uri.Builder getUriBuilder() {
	    // buildUpon copies the URI into a new builder, so edits by the caller stay local to this
	    // request.
	    return ApiContract.Customers.buildContactDetailsUri().buildUpon();
    }

}
