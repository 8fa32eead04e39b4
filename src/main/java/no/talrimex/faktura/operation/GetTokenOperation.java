/*
 * Exchanges an authorization code for an access token. It makes a POST to the token URI with HTTP
 * Basic client credentials and a form body holding the code, the grant type and the redirect URI.
 * Gson parses the reply into Result, which execute stores in the inherited mResult. The data
 * source is set to SERVER.
 */
package no.talrimex.faktura.operation;

import android.net.Uri;

import com.google.gson.Gson;
import com.squareup.okhttp.internal.okio.ByteString;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import no.talrimex.faktura.TelenorApplication;
import no.talrimex.faktura.bc.ApiContract;
import no.talrimex.faktura.data.DataSource;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.TelenorConstants;

public class GetTokenOperation extends NewTelenorOperation<GetTokenOperation.Result> {

    private String mAuthCode;

    public GetTokenOperation(String authCode, Operation.OperationContext operationContext, IOperationListener listener) {
        super(operationContext, listener);
        mAuthCode = authCode;
        setRequestMethod("POST");
        setDatasDataSource(DataSource.SERVER);
    }

    /**
     * Gson maps JSON keys by field name, so these fields must keep the names expires_in and
     * access_token.
     */
    public static class Result {
        public long expires_in;
        public String access_token;
    }

    @Override
    public void execute() throws Exception {
        mResult = parse(getRawResponse());
    }

    @Override
    protected Result parse(String response) {
        Gson gson = new Gson();
        return gson.fromJson(response, Result.class);
    }

    @Override
    public HashMap<String, String> createHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        try {
            // The credentials are "clientId:secretKey" in UTF-8, base64-encoded; e.g. "id:key"
            // gives the header "Basic aWQ6a2V5".
            byte[] bytes = (TelenorApplication.getKeys().clientId + ":" + TelenorApplication.getKeys().secretKey).getBytes("utf8");
            String credentialsBase64 = ByteString.of(bytes).base64();
            headers.put("Authorization", "Basic " + credentialsBase64);
        } catch (UnsupportedEncodingException e) {
            // If encoding fails, the returned map is empty and the request goes out without an
            // Authorization header.
            e.printStackTrace();
        }

        return headers;
    }

    @Override
    protected byte[] createRequestBody() {
        // The code and redirect URI are appended as they are, without URL-encoding, and getBytes
        // uses the platform default charset.
        String body = "code=" + mAuthCode + "&grant_type=authorization_code&redirect_uri=" + TelenorConstants.URL_SSO_CALLBACK;
        return body.getBytes();
    }

    @Override
    protected Uri.Builder getUriBuilder() {
        return ApiContract.Auth.buildGetTokenUri().buildUpon();
    }


}
