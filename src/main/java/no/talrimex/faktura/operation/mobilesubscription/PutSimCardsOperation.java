/*
 * Sends a PUT that sets a subscription's SIM card by its ICC id and msisdn, and keeps the
 * receiptId from the reply. The flow matches the POST variant: base execute, then the token check,
 * then the request and parse. getResponse stays null until execute completes.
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

public class PutSimCardsOperation extends TelenorOperation {

	private static final String PATH_SIMCARDS = "simcards";

	private String mResponse;
	/**
	 * Holds the ICC id passed to the constructor; it is written into the body next to the SIM card
	 * msisdn.
	 */
	private String mIddId;
	private String mSimCardMsisdn;

	public PutSimCardsOperation(Operation.OperationContext _operationContext, String _subscriptionMsisdn,
			String _iccId, String _simCardMsisdn, IOperationListener _listener) {
		super(_operationContext, _listener);

		this.setMsisdn(_subscriptionMsisdn);
		this.separateCacheFileBySubscription(true);
		setDatasDataSource(DataSource.SERVER);

		mIddId = _iccId;
		mSimCardMsisdn = _simCardMsisdn;
	}

	@Override
	public void setDatasDataSource(DataSource _dataSource) {
		// Only SERVER is accepted; the constructor passes it, and any later call with another
		// source throws InvalidParameterException.
		if (!DataSource.SERVER.equals(_dataSource)) {
			throw new InvalidParameterException("This operation only supported server datasource");
		}
		super.setDatasDataSource(_dataSource);
	}

	@Override
	public void execute() throws Exception {
		super.execute();

		// Runs after super.execute(). A missing or invalid token throws an Exception with message
		// "logged_out" before this class sends anything.
		if (!UserManager.getInstance().hasValidAccessToken()) {
			throw new Exception("logged_out");
		}

		mResponse = parse(getRawResponse());
	}

	private String getRawResponse() throws Exception {
		// Same inherited call as the POST variant, but with the PUT method and a two-field body.
		String response = getRawResponse(getUriBuilder().build().toString(), "PUT", createHeaders(),
				createRequestBody(), null);
		return response;
	}

	private byte[] createRequestBody() {
		// For example, ICC id A and msisdn B give iccId=A&msisdnForSimCard=B. The values are not
		// URL-escaped, and null values become "null".
		String requestBodyString = "iccId=" + mIddId + "&" + "msisdnForSimCard=" + mSimCardMsisdn;
		return requestBodyString.getBytes();
	}

	public String getResponse() {
		return mResponse;
	}

	protected Uri.Builder getUriBuilder() {

		// Uses the same simcards address as the POST variant; only the HTTP method and the body
		// differ.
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
