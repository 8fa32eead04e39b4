/*
 * Reads the barring status of one subscription from <barring base>/<msisdn with prefix>/barring
 * and maps the JSON reply onto BarringStatus. The base operation calls getUriBuilder for the
 * address and parse on the body. The msisdn is set in the constructor, and the cache is kept per
 * subscription.
 */
package no.talrimex.faktura.operation.mobilesubscriptionbarringservice;

import android.net.Uri;

import com.google.gson.Gson;

import no.talrimex.faktura.data.mobilsubscriptionbarringservice.BarringStatus;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.TelenorConstants;
import no.talrimex.faktura.operation.NewTelenorOperation;

public class BarringOperation extends NewTelenorOperation<BarringStatus> {

	private static final String PATH_BARRING = "barring";

	public BarringOperation(Operation.OperationContext _operationContext, String subscriptionMsisdn,
			IOperationListener _listener) {
		super(_operationContext, _listener);
		this.setMsisdn(subscriptionMsisdn);
		this.separateCacheFileBySubscription(true);
	}

	@Override
	protected BarringStatus parse(String response) {
		return new Gson().fromJson(response, BarringStatus.class);
	}

	@Override
	protected Uri.Builder getUriBuilder() {

		// This is the same address that the POST and DELETE barring operations use.
		return Uri.parse(TelenorConstants.URL_SUBSCRIPTON_BARRING).buildUpon().appendPath(getMsisdnWithPrefix())
				.appendPath(PATH_BARRING);
	}
}
