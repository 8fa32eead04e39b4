/*
 * Downloads the list of retail stores and turns it into TelenorRetailer objects with the base
 * class's store parser. execute checks the token, sends a GET to the stores URL and keeps the
 * parsed list for getRetailers, which returns null until a parse has succeeded.
 */
package no.talrimex.faktura.operation;

import java.util.ArrayList;

import no.talrimex.faktura.bl.UserManager;
import no.talrimex.faktura.data.TelenorRetailer;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.TelenorConstants;

public class TelenorRetailersOperation extends TelenorOperation {
	private ArrayList<TelenorRetailer> mStores;
	
	public TelenorRetailersOperation(Operation.OperationContext context,
                                     IOperationListener listener) {
		super(context, listener);
		// The store list does not depend on the subscription, so every instance shares one cache
		// file with no msisdn prefix.
		separateCacheFileBySubscription(false);
	}

	@Override
	public void execute() throws Exception {
		super.execute();
		if (!UserManager.getInstance().hasValidAccessToken())
			throw new Exception("logged_out");

		mStores = parseTelenorStoresArray(getRawResponse());
	}

	private String getRawResponse() throws Exception {
		return getRawResponse(createGetUrl(), "GET", createHeaders(),
				null, null);
	}

	private String createGetUrl() {
		// Adds the debug status as the useStub query parameter, in the same way as the other store
		// and price requests.
		String url = TelenorConstants.URL_TELENOR_STORES + "?useStub="
				+ super.getDebugStatus();
		return url;
	}

	public ArrayList<TelenorRetailer> getRetailers() {
		return mStores;
	}

}
