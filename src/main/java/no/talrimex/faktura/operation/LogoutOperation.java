/*
 * Calls the logout URL with a GET that carries the stored access token as a bearer header, then
 * logs the reply. The data source is pinned to SERVER because the override ignores its argument.
 * Unlike the other operations here, execute does not check for a valid token first.
 */
package no.talrimex.faktura.operation;

import android.util.Log;

import java.util.HashMap;

import no.talrimex.faktura.bc.PreferencesConnector;
import no.talrimex.faktura.data.DataSource;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.TelenorConstants;
import no.talrimex.faktura.util.SimpleEncryptionHelper;

/**
 * This class is a logout operation. It performs the logout from Telenor service.
 */
public class LogoutOperation extends TelenorOperation {


    public LogoutOperation(Operation.OperationContext operationContext, IOperationListener listener) {
        super(operationContext, listener);
        setDatasDataSource(DataSource.SERVER);
    }

	@Override
	public void setDatasDataSource(DataSource dataSource) {
        // Any requested source is replaced by SERVER, including the call made from this class's
        // constructor.
        super.setDatasDataSource(DataSource.SERVER);
	}

	@Override
	public void execute() throws Exception {
		super.execute();
		String url = TelenorConstants.URL_LOGOUT;
		String method = "GET";
		HashMap<String, String> headers = createHeaders();
		String rawResponse = getRawResponse(url, method, headers, null, null);
		Log.d("Logout", rawResponse);
	}

	@Override
	public HashMap<String, String> createHeaders() {
		HashMap<String, String> headers = new HashMap<String, String>();
		try {
            // The stored token is encrypted and is decrypted with the helper's password before
            // use. If this or any other step throws, the method returns null instead of a partial
            // map, and that null is what execute passes on.
            headers.put("Authorization", "Bearer " + SimpleEncryptionHelper.decrypt(PreferencesConnector.getInstance().getAccessToken(), SimpleEncryptionHelper.getPasswordForEncoding()));
            headers.put("Accept", "application/json");
            headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
		} catch (Exception e) {
			headers = null;
		}
		return headers;
	}

}
