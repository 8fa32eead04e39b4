/*
 * Reads the list of SIM cards attached to one subscription from <subscription base>/<msisdn with
 * prefix>/simcards. The base operation calls getUriBuilder for the address and parse on the body.
 * The msisdn is set in the constructor before the per-subscription cache separation is switched
 * on.
 */
package no.talrimex.faktura.operation.mobilesubscription;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import no.talrimex.faktura.data.mobilesubscription.SimCard;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.TelenorConstants;
import no.talrimex.faktura.operation.NewTelenorOperation;

public class SimcardsOperation extends NewTelenorOperation<List<SimCard>> {

	private static final String PATH_SIMCARDS = "simcards";

	public SimcardsOperation(Operation.OperationContext operationContext, String subscriptionMsisdn,
			IOperationListener _listener) {
		super(operationContext, _listener);
		this.setMsisdn(subscriptionMsisdn);
		this.separateCacheFileBySubscription(true);
	}

	@Override
	protected List<SimCard> parse(String response) {
		// The anonymous TypeToken subclass keeps the generic List<SimCard> type at runtime, so
		// Gson builds SimCard elements rather than untyped maps.
		return new Gson().fromJson(response, new TypeToken<List<SimCard>>() {
		}.getType());
	}

	@Override
	protected Uri.Builder getUriBuilder() {

		// appendPath encodes the msisdn as one path segment before simcards is added.
		return Uri.parse(TelenorConstants.URL_SUBSCRIPTON).buildUpon().appendPath(getMsisdnWithPrefix())
				.appendPath(PATH_SIMCARDS);
	}
}
