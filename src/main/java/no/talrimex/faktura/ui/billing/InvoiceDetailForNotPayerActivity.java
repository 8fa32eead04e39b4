/*
 * Shows a disclaimer screen for an invoice the user does not pay, opened by
 * InvoiceDetailActivity.startActivity. It reads the invoice from the same
 * "latest_invoice_instance" extra and uses only its invoice date, for the action bar title,
 * falling back to a single space if formatting fails. It sends the invoice-details tracking state
 * on each resume.
 */
package no.talrimex.faktura.ui.billing;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.widget.TextView;

import no.talrimex.faktura.R;
import no.talrimex.faktura.bl.tracking.omniture.OmnitureManager;
import no.talrimex.faktura.data.invoice.Invoice;
import no.talrimex.faktura.ui.common.BaseActivity;
import no.talrimex.faktura.util.ActionBarStyler;
import no.talrimex.faktura.util.CalendarUtil;

public class InvoiceDetailForNotPayerActivity extends BaseActivity {
	private Invoice mInvoice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before the title is built, because the title reads mInvoice.
		initLatestInvoiceInstanceFromExtras();

		try {
			initActionBar(CalendarUtil.getDateWithSmallMonth(mInvoice.getmInvoiceDate()));
		} catch (Exception ignore) {
			initActionBar(" ");
		}

		setContentView(R.layout.activity_latest_invoice_detail_other_payer);

		initLayer();

		supportInvalidateOptionsMenu();
	}

	private void initActionBar(String invoiceDate) {
		final ActionBar actionBar = getSupportActionBar();
		ActionBarStyler.setCustomTitle(actionBar, invoiceDate);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
	}

	private void initLatestInvoiceInstanceFromExtras() {
		mInvoice = (Invoice) getIntent().getExtras().getSerializable("latest_invoice_instance");
	}

	private void initLayer() {
		// Only the disclaimer text is set here; no invoice fields are shown on this screen.
		TextView disclaimer = (TextView) findViewById(R.id.LatestInvoiceDetaildisclaimer);
		disclaimer.setText(R.string.invoice_detail_payer_false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			default:
				return super.onOptionsItemSelected(item);

		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Unlike the payer screen, this sends the state without removing the current subscription.
		OmnitureManager.getStateBuilder().setName(R.string.tracking_state_invoice_details).build().send();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
}
