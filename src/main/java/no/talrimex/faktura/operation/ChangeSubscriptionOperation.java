package no.talrimex.faktura.operation;

import android.net.Uri;
import android.os.Bundle;

import com.google.gson.Gson;

import no.talrimex.faktura.bl.UserManager;
import no.talrimex.faktura.data.DataSource;
import no.talrimex.faktura.data.SubscriptionProductOrder;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.TelenorConstants;
import no.talrimex.faktura.util.TelenorUtil;
import no.talrimex.faktura.util.logging.Log;

import org.json.JSONException;

/**
 * Change or modify user subscription
 */
public class ChangeSubscriptionOperation extends TelenorOperation {
	/**
	 * Every key in this bundle, including endUserId, is also appended to the URL as a query
	 * parameter.
	 */
	private Bundle params;
	private SubscriptionProductOrder order;


	public ChangeSubscriptionOperation(Operation.OperationContext operationContext,
			IOperationListener listener, Bundle bundle) {
		super(operationContext, listener);
		setDatasDataSource(DataSource.SERVER);
		params = bundle;
	}

	/**
	 * Perform the network call and prepare the data
	 */
	@Override
	public void execute() throws Exception {
		super.execute();
		if (!UserManager.getInstance().hasValidAccessToken()) {
			throw new Exception("logged_out");
		}
		// Sent as PUT with no body; the request data travels only in the URL built by
		// createGetUrl.
		String rawResponse = getRawResponse(createGetUrl(), "PUT", createHeaders(), null, null);
        Log.d("MobileSubscriptionResponse " + rawResponse);
        parseContent(rawResponse);
	}

	/**
	 * Parse content after successful call
	 * @param response JSON object from API call
	 * @throws JSONException - JSONException is thrown if the converting fails.
	 */
	private void parseContent(String response) throws JSONException {
        Gson gson = new Gson();
        // Gson maps JSON fields onto SubscriptionProductOrder by name; fields missing from the
        // response are left at their defaults.
        order = gson.fromJson(response, SubscriptionProductOrder.class);
	}

	/**
	 * Get the response of Subscription Order Object
	 * @return SubscriptionProductOrder
	 */
	public SubscriptionProductOrder getResponse() {
		return order;
	}

	/**
	 * Generate the url to get the response from server
	 * and append em with appropriate parameters
	 */
	public String createGetUrl() {
		// params is read here before the null check below, so a null bundle fails at this line
		// rather than skipping the query string.
		String endUserId = TelenorUtil.getMsisdFromPhonenumber(params.getString("endUserId"), TelenorUtil.MsisdnFormat.WITH_PREFIX);
		String url = TelenorConstants.URL_GET_SUBSCRIPTION.replace("{endUserId}", endUserId);

		if (params != null) {
			url += "?";
			for (String key: params.keySet()) {
				// Values are URL encoded before being appended, and the query always ends with
				// a trailing "&", e.g. "?endUserId=123&".
				url += key + "=" + Uri.encode(String.valueOf(params.get(key))) + "&";
			}
		}
		return url;
	}
}
