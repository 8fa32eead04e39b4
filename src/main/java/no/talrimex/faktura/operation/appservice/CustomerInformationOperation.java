/*
 * Fetches customer type information by combining an ApiContract app-service URI with Gson parsing
 * into CustomerInformation, both given as overrides to the generic NewTelenorOperation base.
 */
package no.talrimex.faktura.operation.appservice;

import android.net.Uri;

import com.google.gson.Gson;

import no.talrimex.faktura.bc.ApiContract;
import no.talrimex.faktura.data.appservices.CustomerInformation;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.operation.NewTelenorOperation;

/**
 * IN: None
 * OUT: Customer type information
 * 
 * */
public class CustomerInformationOperation extends NewTelenorOperation<CustomerInformation> {

	/**
	 * Constructor
	 * @param mContext
	 * @param iOperationListener
	 */
	public CustomerInformationOperation(Operation.OperationContext mContext, IOperationListener iOperationListener) {
		super(mContext, iOperationListener);
	}

	@Override
    protected CustomerInformation parse(String raw) {
		// Gson maps JSON fields onto CustomerInformation by name; a null or empty body yields
		// null, and malformed JSON throws JsonSyntaxException.
		return new Gson().fromJson(raw, CustomerInformation.class);
    }

	@Override
    protected Uri.Builder getUriBuilder() {
	    // buildUpon returns a fresh builder seeded with the shared URI, so added query parameters
	    // leave the original untouched.
	    return ApiContract.MyTelenorAppService.buildCustomerInformationUri().buildUpon();
    }

}
