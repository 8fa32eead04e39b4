package no.talrimex.faktura.operation.mobilesubscriptionbarringservice;

import android.net.Uri;

import com.google.gson.Gson;

import java.security.InvalidParameterException;
import java.util.HashMap;

import no.talrimex.faktura.data.DataSource;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.TelenorConstants;
import no.talrimex.faktura.operation.NewTelenorOperation;

/**
 * Places a barring on a subscription with a POST to the barring address and returns the orderId
 * from the reply. The constructor fixes the msisdn, the server source and the method. The base
 * operation builds the request from getUriBuilder and createHeaders, and passes the reply to
 * parse. The barring PIN is sent as a header, not in a body.
 */
public class PostBarringOperation extends NewTelenorOperation<String> {

	private static final String PATH_BARRING = "barring";

	private String mPin;

	public PostBarringOperation(Operation.OperationContext _operationContext, String _subscriptionMsisdn,
			String _pin, IOperationListener _listener) {
		super(_operationContext, _listener);

		this.setMsisdn(_subscriptionMsisdn);
		this.separateCacheFileBySubscription(true);
		setDatasDataSource(DataSource.SERVER);

		mPin = _pin;

		// The request method is set last, after the PIN is stored. It is the only setting that
		// differs from the DELETE variant.
		setRequestMethod("POST");
	}

	@Override
	public void setDatasDataSource(DataSource _dataSource) {
		// Any source other than SERVER throws InvalidParameterException; the constructor passes
		// SERVER.
		if (!DataSource.SERVER.equals(_dataSource)) {
			throw new InvalidParameterException("This operation only supported server datasource");
		}
		super.setDatasDataSource(_dataSource);
	}

	@Override
	protected String parse(String response) {
		// Only orderId is read. A reply without it gives null.
		return new Gson().fromJson(response, Response.class).orderId;
	}

	@Override
	public HashMap<String, String> createHeaders() {
		HashMap<String, String> headers = super.createHeaders();
		// The PIN header is added to the base headers and overwrites any header already stored
		// under that name.
		headers.put("X-Telenor-Barring-Pin", mPin);
		return headers;
	}

	@Override
	protected Uri.Builder getUriBuilder() {

		return Uri.parse(TelenorConstants.URL_SUBSCRIPTON_BARRING).buildUpon().appendPath(getMsisdnWithPrefix())
				.appendPath(PATH_BARRING);
	}

	private static class Response {
		String orderId;
	}
}
