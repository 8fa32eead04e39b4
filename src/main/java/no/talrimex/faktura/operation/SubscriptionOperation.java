/*
 * Fetches the details of a single subscription, identified by msisdn, and maps the JSON object
 * straight onto a SubscriptionModel with Gson. Calendar fields are read with
 * SimpleDateJsonDeserializer. The static parser can also be used on a body obtained elsewhere.
 */
package no.talrimex.faktura.operation;

import com.google.gson.GsonBuilder;

import java.util.Calendar;

import no.talrimex.faktura.bc.SimpleDateJsonDeserializer;
import no.talrimex.faktura.bl.UserManager;
import no.talrimex.faktura.data.SubscriptionModel;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.TelenorConstants;

import org.json.JSONException;

public class SubscriptionOperation extends TelenorOperation {
	private SubscriptionModel mSubsInstance = null;

	public SubscriptionOperation(Operation.OperationContext context, String msisdn,
			IOperationListener listener) {
		super(context, listener);
		// The msisdn is kept on the base class, so the URL and, because per-subscription caching
		// stays on, the cache file name both use this number.
		setMsisdn(msisdn);
	}

	@Override
	public void execute() throws Exception {
		super.execute();
		if (!UserManager.getInstance().hasValidAccessToken())
			throw new Exception("logged_out");

		String response = getRawResponse(createGetUrl(), "GET", createHeaders(),
				null, null);
		mSubsInstance = parseSubscriptionContent(response);

	}

	public SubscriptionModel getSubscription() {
		return mSubsInstance;
	}

	private String createGetUrl() {
		// Appends the msisdn in prefixed form straight after the base subscription URL.
		String url = TelenorConstants.URL_SUBSCRIPTON + getMsisdnWithPrefix();
		return url;
	}

	public static SubscriptionModel parseSubscriptionContent(String response)
			throws JSONException {
		// Uses plain Gson field mapping only. No flags are derived from the raw JSON afterwards,
		// unlike the list parse in MobileSubscriptionOperation.
		SubscriptionModel subscription = new GsonBuilder()
				.registerTypeAdapter(Calendar.class,
						new SimpleDateJsonDeserializer()).create().fromJson(
						response, SubscriptionModel.class);
		return subscription;
	}

}
