/*
 * A singleton around the invoice list call that also keeps a persisted count of unpaid invoices.
 * Each successful list recounts them and stores the count through PreferencesConnector. When the
 * count changed, it broadcasts ACTION_UNPAID_INVOICE_COUNT_CHANGED so that receivers can refresh.
 * The count is always read back from preferences and is not cached in this class.
 */
package no.talrimex.faktura.bl.billing;

import android.content.Intent;

import java.util.LinkedList;
import java.util.List;

import no.talrimex.faktura.TelenorApplication;
import no.talrimex.faktura.bc.PreferencesConnector;
import no.talrimex.faktura.bl.ManagerOperation;
import no.talrimex.faktura.data.invoice.Invoice;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.WrappedOperationListener;
import no.talrimex.faktura.operation.invoice.MobileInvoiceListOperation;

/**
 * Manager giving access to the invoices of the user and keeping the count of unpaid invoices
 */
public class InvoiceManager {

    public static final String ACTION_UNPAID_INVOICE_COUNT_CHANGED =
            "no.talrimex.faktura.bl.billing.ACTION_UNPAID_INVOICE_COUNT_CHANGED";

    private static InvoiceManager mInstance;

    private InvoiceManager() {
    }

    public static InvoiceManager getInstance() {
        if (mInstance == null) {
            mInstance = new InvoiceManager();
        }
        return mInstance;
    }

    /**
     * Creates the invoice list operation; each successful list also updates the unpaid invoice count
     * before the given listener is called.
     */
    public ManagerOperation getInvoices(Operation.OperationContext operationContext, IOperationListener listener) {
        return new ManagerOperation(new MobileInvoiceListOperation(operationContext, new WrappedOperationListener(listener) {
            // Only completion is intercepted, so a failed call reaches the listener without
            // touching the stored count.
            @Override
            public void commandCompleted(Operation command) {
                // The cast relies on this listener being attached only to the
                // MobileInvoiceListOperation created here. The count is stored before the wrapped
                // listener runs, so that listener already sees the new value. A null response
                // counts as 0.
                setUnpaidInvoiceCount(countUnpaidInvoices(((MobileInvoiceListOperation) command).getResponse()));
                super.commandCompleted(command);
            }
        }));
    }

    public int getUnpaidInvoiceCount() {
        return PreferencesConnector.getInstance().getUnpaidInvoiceCount();
    }

    public void clearUnpaidInvoiceCount() {
        setUnpaidInvoiceCount(0);
    }

    private void setUnpaidInvoiceCount(int unpaidInvoiceCount) {
        // Writes and broadcasts only on a change, so setting the same count twice sends one
        // broadcast, and clearing a count that is already zero sends none.
        if (unpaidInvoiceCount != getUnpaidInvoiceCount()) {
            PreferencesConnector.getInstance().setUnpaidInvoiceCount(unpaidInvoiceCount);
            TelenorApplication.getContext().sendBroadcast(new Intent(ACTION_UNPAID_INVOICE_COUNT_CHANGED));
        }
    }

    /**
     * Counts the invoices the invoice list shows as unpaid: those the user pays, without zero
     * invoices, that are unpaid, overdue, partially paid or disputed.
     */
    private int countUnpaidInvoices(LinkedList<Invoice> invoices) {
        int count = 0;
        List<Invoice> shownInvoices = InvoiceUtils.removeZeroInvoices(invoices);
        if (shownInvoices != null) {
            for (Invoice invoice : shownInvoices) {
                // For example, an unpaid invoice of 100 that the user pays counts 1, while the
                // same invoice for another payer, or a paid invoice, counts 0.
                if (!invoice.getmUserIsPayer()) {
                    continue;
                }
                if (invoice.getStatus() == Invoice.InvoiceStatus.UNPAID
                        || invoice.getStatus() == Invoice.InvoiceStatus.OVERDUE
                        || invoice.getStatus() == Invoice.InvoiceStatus.PARTIALLY_PAID
                        || invoice.getStatus() == Invoice.InvoiceStatus.UNRESOLVED) {
                    count++;
                }
            }
        }
        return count;
    }
}
