/*
 * Fetches the PUK codes for one subscription's SIM and returns only the first code as a String.
 * The base operation drives the request, taking the address from getUriBuilder and handing the
 * reply body to parse.
 */
package no.talrimex.faktura.operation.mobilesimservice;

import android.net.Uri;

import com.google.gson.Gson;

import no.talrimex.faktura.bc.ApiContract;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.operation.NewTelenorOperation;

public class PukCodesOperation extends NewTelenorOperation<String> {

	public PukCodesOperation(Operation.OperationContext operationContext, String msisdn, IOperationListener listener) {
		super(operationContext, listener);
		setMsisdn(msisdn);
		separateCacheFileBySubscription(true);
	}

	@Override
	protected String parse(String response) {
		// Gson fills puk1 and puk2 by field name, but only puk1 is returned. A field missing from
		// the reply stays null.
		return new Gson().fromJson(response, Result.class).puk1;
	}

	@Override
	protected Uri.Builder getUriBuilder() {
		return ApiContract.MobileSimService.buildPukCodesUri(getMsisdnWithPrefix()).buildUpon();
	}

	class Result {
		String puk1;
		String puk2;
	}
}
