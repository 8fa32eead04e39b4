package no.talrimex.faktura.operation.invoice;

import java.io.InputStream;

import no.talrimex.faktura.bl.UserManager;
import no.talrimex.faktura.data.invoice.PaymentDeferralModel;
import no.talrimex.faktura.network.framework.AppUtil;
import no.talrimex.faktura.network.framework.ConnectionUtil;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.TelenorConstants;
import no.talrimex.faktura.operation.TelenorOperation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  This operation is used to get the Payment defferal details
 */
public class PaymentDefferalOperation extends TelenorOperation {
	private PaymentDeferralModel mPaymentDeferralInstance;
    private String mInvoiceId;
	/**
	 * This constructor is used to getting the interestrate value from the server
	 * 
	 * @param context
	 *            {@link Operation.OperationContext}
	 * @param listener
	 *            {@link IOperationListener}
	 */
	public PaymentDefferalOperation(Operation.OperationContext context, IOperationListener listener, String inoviceId) {
		super(context, listener);
		 // The invoice id is put into the URL path unchanged.
		 mInvoiceId = inoviceId;

	}

	@Override
	public void execute() throws Exception {
		super.execute();
		if (!UserManager.getInstance().hasValidAccessToken()) {
			throw new Exception("logged_out");
		}

		// The parsed deferral cost can be null when the response is not valid JSON or lacks
		// "interestRate".
		mPaymentDeferralInstance = parsePaymentDeferralContent(getRawResponse());
	}

	/**
	 * Downloads the raw data that is the input for parsing
	 * 
	 * @return the raw data that is the input for parsing
	 * @throws Exception
	 */
	private String getRawResponse() throws Exception {
		String getAddress = createGetUrl();
		InputStream instream = ConnectionUtil.connect(getAddress, "GET", createHeaders(), null, getCacheFileName(), null,
				super.getDebugStatus());
		return AppUtil.readStream(instream);
	}



	/**
	 * @return the payment deferral details of the invoice
	 */
	public PaymentDeferralModel getPaymentDeferral() {
		return mPaymentDeferralInstance;
	}
	
	/**
	 * Create the single <b>GET</b> url
	 * @return single <b>Get</b> url
	 */
	public String createGetUrl(){
		// Builds the deferral cost path for one invoice: URL_MOBILE_INVOICE + "deferral/" + id +
		// "/cost".
		String getUrl = TelenorConstants.URL_MOBILE_INVOICE + "deferral/" + mInvoiceId +"/cost";
		return getUrl;
	}
	
	/**
	 * Parse the json response from the server to POJO class
	 * 
	 * @param response {@link String} the response from the server
	 * @return  the model object responsible for payment defferal
	 */
	
	public static PaymentDeferralModel parsePaymentDeferralContent(String response) {
		
		PaymentDeferralModel paymentdeferral = null;
		try {
			// A null response makes the JSONObject constructor throw. That is caught below, so the
			// method returns null.
			JSONObject json = new JSONObject(response);
			if (json != null) {
				paymentdeferral = new PaymentDeferralModel();
				// getString throws when "interestRate" is missing. The model is already created at
				// this point, but the method still returns null.
				String interestrate = json.getString("interestRate");
				paymentdeferral.setmInterestRate(interestrate);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return paymentdeferral;
	}
}
