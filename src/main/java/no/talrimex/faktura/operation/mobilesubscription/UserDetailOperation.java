/*
 * Loads the user's customer record. The address comes from the API contract for the current
 * msisdn, and parse maps the JSON body straight onto Customer.
 */
package no.talrimex.faktura.operation.mobilesubscription;

import android.net.Uri;

import com.google.gson.Gson;

import no.talrimex.faktura.bc.ApiContract;
import no.talrimex.faktura.data.customers.Customer;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.operation.NewTelenorOperation;

public class UserDetailOperation extends NewTelenorOperation<Customer> {

	/**
	 * No msisdn is set here, so the address uses whatever msisdn the base operation already holds.
	 */
	public UserDetailOperation(Operation.OperationContext operationContext, IOperationListener listener) {
		super(operationContext, listener);
	}

	@Override
	protected Customer parse(String response) {
		return new Gson().fromJson(response, Customer.class);
	}

	@Override
	protected Uri.Builder getUriBuilder() {
		return ApiContract.MobileSubscription.buildUserUri(getMsisdnWithPrefix()).buildUpon();
	}
}
