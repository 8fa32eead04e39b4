/*
 * Template base for operations that build their URL with a Uri.Builder and turn the body into a
 * typed result. execute checks the token, sends the request using the subclass's URI, the current
 * method and an optional body, and stores parse's return value for getResult.
 */
package no.talrimex.faktura.operation;

import android.net.Uri;

import no.talrimex.faktura.bl.UserManager;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;

public abstract class NewTelenorOperation<T> extends
		TelenorOperation {
	protected T mResult;

	/**
	 * Defaults to GET. A subclass that sends a body changes it with setRequestMethod before
	 * execute runs.
	 */
	private String mRequestMethod = "GET";

	public NewTelenorOperation(Operation.OperationContext context,
                               IOperationListener listener) {
		super(context, listener);
	}

	@Override
	public void execute() throws Exception {
		super.execute();
		if (!UserManager.getInstance().hasValidAccessToken())
			throw new Exception("logged_out");

		mResult = parse(getRawResponse());
	}


	protected abstract Uri.Builder getUriBuilder();

	protected abstract T parse(String rawResponse);

	protected String getRawResponse() throws Exception {
		return getRawResponse(getUriBuilder().build().toString(),
				mRequestMethod, createHeaders(), createRequestBody(), null);
	}

	protected void setRequestMethod(String method) {
		mRequestMethod = method;
	}

	public T getResult() {
		return mResult;
	}

	/**
	 * Returns no body by default. Subclasses override this to send content, for example with a
	 * POST.
	 */
	protected byte[] createRequestBody() {
		return null;
	}
	
}
