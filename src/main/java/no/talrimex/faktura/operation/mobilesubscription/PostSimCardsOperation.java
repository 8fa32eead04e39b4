/*
 * Asks the server to attach a SIM card msisdn to a subscription through a form-style POST, and
 * keeps the receiptId from the reply. execute runs the base step first, then checks the access
 * token, sends the request and parses the reply. getResponse only reads the stored value, so it
 * stays null until execute finishes without throwing.
 */
package no.talrimex.faktura.operation.mobilesubscription;

import android.net.Uri;

import com.google.gson.Gson;

import java.security.InvalidParameterException;

import no.talrimex.faktura.bl.UserManager;
import no.talrimex.faktura.data.DataSource;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.TelenorConstants;
import no.talrimex.faktura.operation.TelenorOperation;

public class PostSimCardsOperation extends TelenorOperation {

	private static final String PATH_SIMCARDS = "simcards";

	private String mResponse;

	/**
	 * Msisdn that the new SIM card should get; it is sent in the body, while the subscription
	 * msisdn goes in the path.
	 */
	private String mSimCardMsisdn;

	public PostSimCardsOperation(Operation.OperationContext _operationContext, String _subscriptionMsisdn,
			String _simCardMsisdn, IOperationListener _listener) {
		super(_operationContext, _listener);

		this.setMsisdn(_subscriptionMsisdn);
		this.separateCacheFileBySubscription(true);
		setDatasDataSource(DataSource.SERVER);

		mSimCardMsisdn = _simCardMsisdn;
	}

	@Override
	public void setDatasDataSource(DataSource _dataSource) {
		// Any source other than SERVER throws InvalidParameterException, so this operation can't
		// later be switched away from the server.
		if (!DataSource.SERVER.equals(_dataSource)) {
			throw new InvalidParameterException("This operation only supported server datasource");
		}
		super.setDatasDataSource(_dataSource);
	}

	@Override
	public void execute() throws Exception {
		super.execute();

		// This check runs after super.execute(). With no valid token, an Exception with message
		// "logged_out" is thrown before this class sends the request.
		if (!UserManager.getInstance().hasValidAccessToken()) {
			throw new Exception("logged_out");
		}

		mResponse = parse(getRawResponse());
	}

	private String getRawResponse() throws Exception {
		// Delegates to the inherited five-argument getRawResponse with POST, the base headers and
		// the form body. The last argument is passed as null.
		String response = getRawResponse(getUriBuilder().build().toString(), "POST", createHeaders(),
				createRequestBody(), null);
		return response;
	}

	private byte[] createRequestBody() {
		// For example, 12345678 gives msisdnForSimCard=12345678, which getBytes encodes in the
		// platform default charset without URL escaping. A null msisdn becomes the text "null".
		String requestBodyString = "msisdnForSimCard=" + mSimCardMsisdn;
		return requestBodyString.getBytes();
	}

	public String getResponse() {
		return mResponse;
	}

	protected Uri.Builder getUriBuilder() {

		// Resolves to <subscription base>/<msisdn with prefix>/simcards, and appendPath encodes
		// each segment.
		return Uri.parse(TelenorConstants.URL_SUBSCRIPTON).buildUpon().appendPath(getMsisdnWithPrefix())
				.appendPath(PATH_SIMCARDS);
	}

	private String parse(String response) {
		return new Gson().fromJson(response, Response.class).receiptId;
	}

	private static class Response {
		String receiptId;
	}
}
