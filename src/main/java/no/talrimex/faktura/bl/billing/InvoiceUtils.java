/*
 * A stateless filtering helper that builds a new list and leaves the given list unchanged.
 */
package no.talrimex.faktura.bl.billing;

import java.util.LinkedList;
import java.util.List;

import no.talrimex.faktura.data.invoice.Invoice;

public class InvoiceUtils {

    /**
     * Returns a new list without the invoices whose amount is zero; null gives null. The amount is
     * read as on the invoice screens: the remaining amount for partially paid invoices, otherwise
     * the total pending amount.
     */
    public static List<Invoice> removeZeroInvoices(LinkedList<Invoice> invoices) {
        if (invoices == null) {
            return null;
        }
        List<Invoice> result = new LinkedList<Invoice>();
        for (Invoice invoice : invoices) {
            // For example, a partially paid invoice with 0 remaining and 500 pending is dropped;
            // the test is exact, so negative amounts are kept.
            double amount = invoice.getStatus() == Invoice.InvoiceStatus.PARTIALLY_PAID
                    ? invoice.getmRemainingAmount() : invoice.getmTotalPendingAmount();
            if (amount != 0) {
                result.add(invoice);
            }
        }
        return result;
    }
}
