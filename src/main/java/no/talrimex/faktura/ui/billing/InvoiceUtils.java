/*
 * Static helpers that turn an Invoice into share text, a status colour and comma-decimal amount
 * strings.
 */
package no.talrimex.faktura.ui.billing;

import android.content.Context;

import java.text.SimpleDateFormat;

import no.talrimex.faktura.R;
import no.talrimex.faktura.data.invoice.Invoice;

public class InvoiceUtils {
	
	/**
	 * Builds multi-line share text in this order: amount, due date as dd.MM.yy, status name, a KID
	 * line only when the KID is non-null and non-empty, account number, then a blank line and a
	 * signature. The amount is the remaining amount for PARTIALLY_PAID and the total pending
	 * amount otherwise, with the dot swapped for a comma and no padding.
	 */
	public static String getShareContent(Context context, Invoice mLatestInvoiceInstance) {
		StringBuilder msg = new StringBuilder();
		
		String amount = null;
		if (mLatestInvoiceInstance.getStatus() == Invoice.InvoiceStatus.PARTIALLY_PAID){
			amount = Double.toString(mLatestInvoiceInstance.getmRemainingAmount()).replace(".", ",");
		}else{
			amount = Double.toString(mLatestInvoiceInstance.getmTotalPendingAmount()).replace(".", ",");
		}
		
		msg.append(context.getString(R.string.invoice_detail_share_amount)).append(" ").append(amount);
		
		SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yy"); 
		msg.append("\n").append(context.getString(R.string.invoice_detail_share_date)).append(" ").append(formatter.format(mLatestInvoiceInstance.getDueDate().getTime()));
		msg.append("\n").append(context.getString(R.string.invoice_detail_share_status)).append(" ").append(mLatestInvoiceInstance.getmStatusName());
		
		if(mLatestInvoiceInstance.getMkid() != null && !mLatestInvoiceInstance.getMkid().equals("")) {
			msg.append("\n").append(context.getString(R.string.invoice_detail_share_kid_number)).append(" ").append(mLatestInvoiceInstance.getMkid());
		}

		msg.append("\n").append(context.getString(R.string.invoice_detail_share_account_number)).append(" ").append(mLatestInvoiceInstance.getmAccountNumber());
		
		msg.append("\n\n").append(context.getString(R.string.invoice_detail_share_signature));
		
		return msg.toString();
	}
	
	/**
	 * PAID maps to green, OVERDUE to red, and every other status to the dark text colour.
	 */
	public static int getStatusColor(Context context, Invoice.InvoiceStatus invoiceStatus){
		int color = 0;
		
		switch (invoiceStatus) {
			case PAID:
				color = context.getResources().getColor(R.color.invoice_status_green_color);
				break;
			case OVERDUE:
				color = context.getResources().getColor(R.color.invoice_status_red_color);
				break;
			default:
				color = context.getResources().getColor(R.color.text_dark);
				break;
		}
		
		return color;
	}
	
	/**
	 * Pads a single decimal digit to two. For 12.5 the string "12,5" has length 4 and comma index
	 * 2, a difference of 2, so it becomes "12,50"; 12.25 stays "12,25".
	 */
	public static String getFormattedTotalPendingAmount(Invoice latestInvoiceInstance) {
		String totalPendingAmount = Double.toString(latestInvoiceInstance.getmTotalPendingAmount()).replace(".", ",");
		if (totalPendingAmount.length() - totalPendingAmount.lastIndexOf(",") == 2) {
			totalPendingAmount += "0";
		}
		return totalPendingAmount;
	}
	
	/**
	 * Uses the same padding as above on the remaining amount, e.g. 3.0 becomes "3,00".
	 */
	public static String getFormattedRemainingAmount(Invoice latestInvoiceInstance) {
		String remainingAmount = Double.toString(latestInvoiceInstance.getmRemainingAmount()).replace(".", ",");
		if (remainingAmount.length() - remainingAmount.lastIndexOf(",") == 2) {
			remainingAmount += "0";
		}
		return remainingAmount;
	}
}
