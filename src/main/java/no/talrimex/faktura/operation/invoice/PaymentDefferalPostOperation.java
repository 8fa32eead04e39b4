package no.talrimex.faktura.operation.invoice;

import java.util.HashMap;

import no.talrimex.faktura.bl.UserManager;
import no.talrimex.faktura.data.DataSource;
import no.talrimex.faktura.network.framework.ConnectionUtil;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.TelenorConstants;
import no.talrimex.faktura.operation.TelenorOperation;

/**
 *  This operation is used to send defer request to server for the invoice associated with the user
 */
public class PaymentDefferalPostOperation extends TelenorOperation {
    private String mInvoiceId;

    /**
	 * This constructor is used to perform defer operation 
	 * @param context
	 *            {@link Operation.OperationContext}
	 * @param listener
	 *            {@link IOperationListener}
     * @param inoviceId 
	 */
	public PaymentDefferalPostOperation(Operation.OperationContext context, IOperationListener listener, String inoviceId) {
		super(context, listener);
		mInvoiceId = inoviceId;
		 // The datasource is fixed to SERVER, so a deferral request always goes to the server and
		 // never to the cache.
		 super.setDatasDataSource(DataSource.SERVER);
	}
    @Override
    public void setDatasDataSource(DataSource datasDataSource) {
    	// The override ignores its argument, so no caller can switch this request back to a cached
    	// source.
    	super.setDatasDataSource(DataSource.SERVER);
    }
    
	@Override
	public void execute() throws Exception {
	    super.execute();
		if (!UserManager.getInstance().hasValidAccessToken()) {
			throw new Exception("logged_out");
		}
		
		final String method = "POST";		
		final HashMap<String, String> hmHeaderFeilds = createHeaders();
		final byte[] body = null;
		final String url = TelenorConstants.URL_MOBILE_INVOICE + "deferral/" + mInvoiceId;		

		// Sends a POST with no body; the response is not read, so only a thrown exception signals
		// failure.
		ConnectionUtil.connect(url, method, hmHeaderFeilds, body, getCacheFileName(), null, super.getDebugStatus());		
	}
	


}
