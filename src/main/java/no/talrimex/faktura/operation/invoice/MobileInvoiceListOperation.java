package no.talrimex.faktura.operation.invoice;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TelenorApplication;
import no.talrimex.faktura.bl.UserManager;
import no.talrimex.faktura.data.invoice.Invoice;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.TelenorConstants;
import no.talrimex.faktura.operation.TelenorOperation;
import no.talrimex.faktura.util.CalendarUtil;
import no.talrimex.faktura.util.logging.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  This operation is used to fill the subscription associated with the current
 *  dataSource Invoices
 */
public class MobileInvoiceListOperation extends TelenorOperation {

	private LinkedList<Invoice> mInvoiceOperation;
	private Context mContext;

	/**
	 * This contructor class is used to initialize the subscription associated
	 * with the current dataSource <code>Invoice</code>
	 * 
	 * @param context
	 *            {@link Operation.OperationContext}
	 * @param listener
	 *            {@link IOperationListener}
	 */
	public MobileInvoiceListOperation(Operation.OperationContext context, IOperationListener listener) {
		super(context, listener);
		/**
		 * Collect the context from Operationcontext
		 * */
		mContext = context.getContext();
	}

	@Override
	public void execute() throws Exception {
		super.execute();

		// Without a valid token this throws "logged_out" before any network call.
		if (!UserManager.getInstance().hasValidAccessToken()) {
			throw new Exception("logged_out");
		}

		// Do the service call
		mInvoiceOperation = parseInvoiceContent(getRawResponse());

	}

	/**
	 * Downloads the raw data that is the input for parsing
	 * 
	 * @return the raw data that is the input for parsing
	 * @throws Exception
	 */
	private String getRawResponse() throws Exception {
		return getRawResponse(TelenorConstants.URL_MOBILE_INVOICE, "GET", createHeaders(), null, null);
	}

	/**
	 * @return the list of previous invoice associated with the current
	 *         subscription
	 */
	public LinkedList<Invoice> getSubscription() {
		return mInvoiceOperation;
	}

	/**
	 * This method will check whether the provided invoice is expired or not
	 * 
	 * @param oldDate the original due date
	 * @param newDate the new due date (if there is one)
	 * @return true <code>boolean<code>
	 *         if the invoice is expired otherwise false <code>boolean<code>
	 * */
	private boolean isExpired(String oldDate, String newDate) {
		// Both dates are compared at day precision. Formatting and then reparsing today strips the
		// time of day, so an invoice due today is not yet expired.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date today = new Date();
		try {
			today = sdf.parse(sdf.format(Calendar.getInstance().getTime()));
		} catch (ParseException e) {
		}
		Date sDate = null;
		Date sNewDate = null;
		try {
			// An empty or malformed date leaves the value null instead of failing the whole list.
			sDate = sdf.parse(oldDate);
		} catch (ParseException e) {
		}
		try {
			sNewDate = sdf.parse(newDate);
		} catch (ParseException e) {
		}

		// The new due date, when it parses, wins over the original one. With neither date, the
		// invoice is never treated as expired.
		if (sNewDate == null)
			//we have no new date, compare against the old date, if it exists
			return sDate == null ? false : today.after(sDate);
		
		
		return today.after(sNewDate);
	}

	/**
	 * Initialize the invoice data
	 * 
	 * @param content
	 *            i.e. JSON object containing the response from the backend
	 * 
	 * @return the invoice to be call back from the operation
	 */
	private LinkedList<Invoice> parseInvoiceContent(String content) {
		LinkedList<Invoice> invoiceArrayOperation = new LinkedList<Invoice>();
		if (content != null) {
			try {
				JSONArray jsonArray = new JSONArray(content);
				// A null body or bad JSON leaves the list empty.
				for (int i = 0; i < jsonArray.length(); i++) {
					// A non-object element gives null here, and the optString below then throws a
					// NullPointerException. That is not caught inside this loop.
					JSONObject jsonobject = jsonArray.optJSONObject(i);
					Invoice invoiceoperation = new Invoice();

					String accountnumber = jsonobject.optString("accountNumber");
					String duedate = jsonobject.optString("dueDate");
					String newduedate = jsonobject.optString("newDueDate");
					String paiddate = jsonobject.optString("paidDate");
					String invoicedate = jsonobject.optString("invoiceDate");
					String invoiceid = jsonobject.optString("invoiceId");
					String kid = jsonobject.optString("kid");

					String remainingamountstr = jsonobject.optString("remainingAmount");
					// An empty amount counts as zero so parseDouble does not throw; non-numeric
					// text still throws NumberFormatException.
					if(remainingamountstr.equalsIgnoreCase("")){
						remainingamountstr = "0.0";
					}
					double remainingamount = Double.parseDouble(remainingamountstr);
					String totalamount = jsonobject.optString("fee");
					String paidamount = jsonobject.optString("originalAmount");

					if(totalamount.equalsIgnoreCase("")){
						totalamount = "0.0";
					}
					if(paidamount.equalsIgnoreCase("")){
						paidamount = "0.0";
					}
					invoiceoperation.originalAmount = Double.parseDouble(paidamount);
					// The total pending amount is fee plus original amount, for example a fee of
					// 35.0 and an original amount of 500.0 give 535.0.
					double totalpendingamount = Double.parseDouble(totalamount)
							+ Double.parseDouble(paidamount);

					String statusname = jsonobject.optString("status");
					Invoice.InvoiceStatus status = Invoice.InvoiceStatus.UNKNOWN_STATUS;
					int statuscolor;

					/* check for overdue status comparing due date and/or new due date against todays date */
					boolean isDueDateExceed = isExpired(duedate, newduedate);

					// Status names are matched case-insensitively. Anything not listed falls
					// through to unknown with the yellow colour.
					if (statusname.equalsIgnoreCase("Closed")) {
						statusname = TelenorApplication.getContext().getResources()
								.getString(R.string.invoice_status_paid);
						status = Invoice.InvoiceStatus.PAID;
						statuscolor = mContext.getResources().getColor(R.color.invoice_status_green_color);
					} else if ((statusname.equalsIgnoreCase("Open") || statusname.equalsIgnoreCase("unpaid"))
							&& !isDueDateExceed) {
						statusname = TelenorApplication.getContext().getResources()
								.getString(R.string.invoice_status_unpaid);
						status = Invoice.InvoiceStatus.UNPAID;
						statuscolor = mContext.getResources().getColor(R.color.invoice_status_blue_color);
					} else if ((statusname.equalsIgnoreCase("Open") || statusname.equalsIgnoreCase("unpaid"))
							&& isDueDateExceed) {
						statusname = TelenorApplication.getContext().getResources()
								.getString(R.string.invoice_status_overdue);
						status = Invoice.InvoiceStatus.OVERDUE;
						statuscolor = mContext.getResources().getColor(R.color.invoice_status_red_color);
					} else if (statusname.equalsIgnoreCase("PARTIALLY_PAID") && !isDueDateExceed) {
						statusname = TelenorApplication.getContext().getResources()
								.getString(R.string.invoice_satus_partly_paid);
						status = Invoice.InvoiceStatus.PARTIALLY_PAID;
						statuscolor = mContext.getResources().getColor(R.color.invoice_status_red_color);
					} else if (statusname.equalsIgnoreCase("PARTIALLY_PAID") && isDueDateExceed) {
						statusname = TelenorApplication.getContext().getResources()
								.getString(R.string.invoice_satus_partly_paid);
						status = Invoice.InvoiceStatus.PARTIALLY_PAID;
						statuscolor = mContext.getResources().getColor(R.color.invoice_status_red_color);
					} else if (statusname.equalsIgnoreCase("DISPUTED")) {
						statusname = TelenorApplication.getContext().getResources()
								.getString(R.string.invoice_status_disputed);
						status = Invoice.InvoiceStatus.UNRESOLVED;
						statuscolor = mContext.getResources().getColor(R.color.invoice_status_yellow_color);
					} else {
						statusname = TelenorApplication.getContext().getResources()
								.getString(R.string.invoice_status_unknown);
						status = Invoice.InvoiceStatus.UNKNOWN_STATUS;
						statuscolor = mContext.getResources().getColor(R.color.invoice_status_yellow_color);
					}

					boolean userIsPayer = jsonobject.optBoolean("userIsPayer");
					// Populating the data to subscription object
					try {
						invoiceoperation.setmAccountNumber(accountnumber);
						if(duedate.length()>0){
							invoiceoperation.setmOriginalDueDate(CalendarUtil.getDate(duedate));
						}
						if(newduedate.length()>0){
							invoiceoperation.setmNewDueDate(CalendarUtil.getDate(newduedate));
						}
						if(invoicedate.length()>0){
							invoiceoperation.setmInvoiceDate(CalendarUtil.getDate(invoicedate));
						}
						invoiceoperation.setmStatusColor(statuscolor);
						invoiceoperation.setmInvoiceId(invoiceid);
						invoiceoperation.setMkid(kid);
						invoiceoperation.setmTotalPendingAmount( totalpendingamount);
						invoiceoperation.setmRemainingAmount(remainingamount);
						invoiceoperation.setmStatusName(statusname);
						invoiceoperation.setStatus(status);

						if(paiddate.length()>0){
							invoiceoperation.setPaidDate(CalendarUtil.getDate(paiddate));
						}
						invoiceoperation.setmUserIsPayer(userIsPayer);
						// add operation to the list
						invoiceArrayOperation.add(invoiceoperation);
					} catch (Exception e) {
						Log.d(e.getMessage());
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		/**
		 * Sorting the list of invoice by Descending order.
		 */
		Collections.sort(invoiceArrayOperation, new Comparator<Invoice>() {
			@Override
			public int compare(Invoice object1, Invoice object2) {
				final long n1 =  object1.getDueDate().getTimeInMillis();
				final long n2 =  object2.getDueDate().getTimeInMillis();
				// Compares the two values instead of subtracting them, so a long difference cannot
				// overflow the int result.
				return n1 < n2 ? 1 : n1 > n2 ? -1 : 0; //change the order
			}
		});

		return invoiceArrayOperation;
	}

	/**
	 * @return the list of <code>Invoice</code> objects
	 */
	public LinkedList<Invoice> getResponse() {
		return mInvoiceOperation;
	}

}
