/*
 * Fetches price information for the current subscription with a GET and keeps it for getResult.
 * execute runs the base step, rejects a missing access token, then requests the prices address and
 * parses the body. The msisdn is not set here, so the path uses whatever the base operation holds.
 * getResult is null until execute has finished.
 */
package no.talrimex.faktura.operation.mobilesubscription;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import no.talrimex.faktura.bl.UserManager;
import no.talrimex.faktura.data.mobilesubscription.SubscriptionPriceInfo;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.TelenorConstants;
import no.talrimex.faktura.operation.TelenorOperation;

import org.json.JSONException;

public class SubscriptionPricesOperation extends TelenorOperation {

	private static final String PATH_PRICES = "prices";

	private SubscriptionPriceInfo mSubscriptionPriceInfo;

	public SubscriptionPricesOperation(Operation.OperationContext _operationContext, IOperationListener _listener) {
		super(_operationContext, _listener);
	}

	@Override
	public void execute() throws Exception {
		super.execute();

		if (!UserManager.getInstance().hasValidAccessToken()) {
			throw new Exception("logged_out");
		}

		// The token check comes after super.execute(). Without a valid token an Exception with
		// message "logged_out" is thrown, and mSubscriptionPriceInfo keeps its previous value.
		mSubscriptionPriceInfo = parseSubscriptionContent(getRawResponse());
	}

	private String getRawResponse() throws Exception {
		String response = getRawResponse(getUriBuilder().build().toString(), "GET", createHeaders(),
				null, null);
		return response;
	}

	private SubscriptionPriceInfo parseSubscriptionContent(String response) throws JSONException {
		SubscriptionPriceInfo subscriptionPriceInfo;
		try {
			subscriptionPriceInfo = new Gson().fromJson(response, SubscriptionPriceInfo.class);
		} catch (JsonSyntaxException e) {
			subscriptionPriceInfo = new SubscriptionPriceInfo();
		}
		return subscriptionPriceInfo;
	}

	public SubscriptionPriceInfo getResult() {
		return mSubscriptionPriceInfo;
	}

	private String createGetUrl() {
		String url = TelenorConstants.URL_SUBSCRIPTON + getMsisdnWithPrefix() + "/" + PATH_PRICES + "?" + "useStub"
				+ "=" + super.getDebugStatus();
		return url;
	}

	protected Uri.Builder getUriBuilder() {

		// The useStub query parameter carries the base debug flag. For example, false gives
		// <base>/<msisdn>/prices?useStub=false.
		return Uri.parse(TelenorConstants.URL_SUBSCRIPTON).buildUpon().appendPath(getMsisdnWithPrefix())
				.appendPath(PATH_PRICES).appendQueryParameter("useStub", Boolean.toString(super.getDebugStatus()));
	}
}
