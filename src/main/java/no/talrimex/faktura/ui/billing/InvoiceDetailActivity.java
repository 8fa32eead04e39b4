/*
 * Shows one invoice's details and lets the user copy its KID or account number, or share the
 * invoice as text. startActivity chooses this screen or the not-payer screen from the invoice's
 * payer flag and passes the invoice as a serializable extra under "latest_invoice_instance".
 * onCreate reads that extra into mInvoice before anything else uses it. initLayout fills every
 * field from mInvoice and runs again from refresh when a fresh invoice list arrives, so it must
 * cope with repeated calls. A PostponeInvoiceFragment is placed in the layout and sends text back
 * through onMessage, which shows or hides the message strip.
 */
package no.talrimex.faktura.ui.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import no.talrimex.faktura.R;
import no.talrimex.faktura.bl.billing.InvoiceManager;
import no.talrimex.faktura.bl.tracking.omniture.OmnitureManager;
import no.talrimex.faktura.data.DataSource;
import no.talrimex.faktura.data.invoice.Invoice;
import no.talrimex.faktura.data.invoice.Invoice.InvoiceStatus;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.SimpleOperationListener;
import no.talrimex.faktura.operation.invoice.MobileInvoiceListOperation;
import no.talrimex.faktura.ui.common.BaseActivity;
import no.talrimex.faktura.util.ActionBarStyler;
import no.talrimex.faktura.util.CalendarUtil;
import no.talrimex.faktura.util.OperationExceptionHandler;

public class InvoiceDetailActivity extends BaseActivity implements PostponeInvoiceFragment.MessageDisplayer {
	/**
	 * Invoice on screen: set from the intent extras in onCreate, and replaced by refresh when the
	 * fetched list holds an invoice with the same id.
	 */
	private Invoice mInvoice;
	/**
	 * Message views looked up in initLayout; onMessage uses them, so it depends on initLayout
	 * having run first.
	 */
	private View mMessageContainer;
	private TextView mMessage;

	/**
	 * Helper static method for starting the activity
	 */
	public static void startActivity(Context context, Invoice invoice) {
		Intent startInvoiceDetailsActivityIntent;
		// Payers get this screen; anyone else gets InvoiceDetailForNotPayerActivity, which reads
		// the same extra key but shows only a disclaimer.
		if (invoice.getmUserIsPayer()) {
			startInvoiceDetailsActivityIntent = new Intent(context, InvoiceDetailActivity.class);
		} else {
			startInvoiceDetailsActivityIntent = new Intent(context, InvoiceDetailForNotPayerActivity.class);
		}
		Bundle mBundle = new Bundle();
		mBundle.putSerializable("latest_invoice_instance", invoice);
		startInvoiceDetailsActivityIntent.putExtras(mBundle);

		context.startActivity(startInvoiceDetailsActivityIntent);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come first, because the action bar title, the layout and the fragment all read
		// mInvoice.
		initLatestInvoiceInstanceFromExtras();

		// If the invoice date cannot be formatted, the title falls back to a single space.
		try {
			initActionBar(CalendarUtil.getDateWithSmallMonth(mInvoice.getmInvoiceDate()));
		} catch (Exception ignore) {
			initActionBar(" ");
		}

		setContentView(R.layout.activity_latest_invoice_detail);

		initLayout();

		// Uses replace rather than add, so the container ends up holding only this fragment, even
		// if one was already there.
		getSupportFragmentManager().beginTransaction().replace(R.id.postponeContainer, new PostponeInvoiceFragment(mInvoice)).commit();

		// Asks for the menu to be rebuilt now that mInvoice is set, because onCreateOptionsMenu
		// inflates the invoice menu only when an invoice exists.
		supportInvalidateOptionsMenu();
	}

	private void initActionBar(String invoiceDate) {
		final ActionBar actionBar = getSupportActionBar();
		ActionBarStyler.setCustomTitle(actionBar, invoiceDate);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Sends the invoice-details tracking state, with the current subscription removed, each
		// time the screen comes back to the foreground.
		OmnitureManager.getStateBuilder().setName(R.string.tracking_state_invoice_details).removeCurrentSubscription().build().send();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Without an invoice, the invoice_details menu is not inflated and the default menu
		// behaviour applies.
		if (mInvoice != null) {
			getMenuInflater().inflate(R.menu.invoice_details, menu);
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Fetches the invoice list through InvoiceManager using DataSource.FRESH_CACHE, swaps in the
	 * entry whose id matches the current invoice and redraws the screen. If no entry matches, the
	 * old invoice stays and the layout is still redrawn.
	 */
	public void refresh() {
		IOperationListener mMobileInvoiceListener = new SimpleOperationListener() {
			@SuppressWarnings("Convert2streamapi")
			@Override
			public void commandCompleted(Operation command) {
				MobileInvoiceListOperation operation = (MobileInvoiceListOperation) command;
				List<Invoice> invoiceList = operation.getResponse();

				// Matching is by invoice id only, and the first match wins.
				for (Invoice invoice : invoiceList) {
					if (invoice.getmInvoiceId().equals(mInvoice.getmInvoiceId())) {
						mInvoice = invoice;
						break;
					}
				}

				initLayout();

			}

			@Override
			public void commandStarted(Operation command) {
			}

			@Override
			public void commandFailed(Operation command) {
				// Failures go to OperationExceptionHandler, and mInvoice and the screen stay as
				// they were.
				new OperationExceptionHandler(InvoiceDetailActivity.this).handle(command, null);
			}
		};


		InvoiceManager.getInstance().getInvoices(new Operation.OperationContext(InvoiceDetailActivity.this), mMobileInvoiceListener)
				.setDataSource(DataSource.FRESH_CACHE)
				.execute();
	}

	private void initLatestInvoiceInstanceFromExtras() {
		// Casts the extra written by startActivity.
		mInvoice = (Invoice) getIntent().getExtras().getSerializable("latest_invoice_instance");
	}

	private void initLayout() {
		TextView contentAmount = (TextView) findViewById(R.id.LatestInvoiceDetailContentAmount);
		TextView remainingAmountLabel = (TextView) findViewById(R.id.invoiceDetailremainingamountLabel);
		TextView remainingAmountTv = (TextView) findViewById(R.id.invoiceDetailremainingamount);

		TextView contentDueDate = (TextView) findViewById(R.id.LatestInvoiceDetailContentDueDate);
		TextView contentStatus = (TextView) findViewById(R.id.LatestInvoiceDetailContentStatus);
		TextView contentInvoiceId = (TextView) findViewById(R.id.LatestInvoiceDetailContentInvoiceId);
		TextView contentKid = (TextView) findViewById(R.id.LatestInvoiceDetailContentKid);
		TextView accountNumber = (TextView) findViewById(R.id.LatestAccountNumber);

		mMessageContainer = findViewById(R.id.message_container);
		mMessage = (TextView) findViewById(R.id.message_text);

		ImageView statusImage = (ImageView) findViewById(R.id.LatestInvoiceDetailContentStatusImage);

		// The top amount is the total pending amount; the remaining amount below it appears only
		// for partly paid invoices.
		contentAmount.setText(InvoiceUtils.getFormattedTotalPendingAmount(mInvoice));

		try {
			contentDueDate.setText(CalendarUtil.getDateWithSmallMonth(mInvoice.getDueDate()));
		} catch (Exception e) {
			e.printStackTrace();
			contentDueDate.setText("");
		}

		// For example, a PARTIALLY_PAID invoice shows both the label and the remaining amount,
		// while any other status hides both.
		if (mInvoice.getStatus() == InvoiceStatus.PARTIALLY_PAID) {
			remainingAmountLabel.setVisibility(View.VISIBLE);
			remainingAmountTv.setVisibility(View.VISIBLE);
			remainingAmountTv.setText(InvoiceUtils.getFormattedRemainingAmount(mInvoice));
		} else {
			remainingAmountLabel.setVisibility(View.GONE);
			remainingAmountTv.setVisibility(View.GONE);
		}

		// For a paid invoice, the status line shows the paid date instead of the status name; if
		// that date fails to format, the text is left unchanged.
		if (mInvoice.getStatus() == InvoiceStatus.PAID) {
			try {
				contentStatus.setText(CalendarUtil.getDateWithSmallMonth(mInvoice.getPaidDate()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			contentStatus.setText(mInvoice.getmStatusName());
		}

		contentStatus.setTextColor(InvoiceUtils.getStatusColor(InvoiceDetailActivity.this, mInvoice.getStatus()));

		// A result of 0 means the status has no icon.
		int statusImageResId = getStatusIconId(mInvoice.getStatus());
		if (statusImageResId == 0) {
			statusImage.setVisibility(View.GONE);
		} else {
			statusImage.setImageResource(statusImageResId);
		}

		contentInvoiceId.setText(mInvoice.getmInvoiceId());
		contentKid.setText(mInvoice.getMkid());
		accountNumber.setText(mInvoice.getmAccountNumber());

		//Start listening for click events on KID number
		findViewById(R.id.kid_number_container).setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View view) {
				// android.text.ClipboardManager is the older clipboard API, which is why
				// deprecation is suppressed; setText puts plain text on the clipboard.
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(mInvoice.getMkid());

				Toast toast = Toast.makeText(InvoiceDetailActivity.this, getResources().getString(R.string.invoice_detail_kid_number_copied_alert), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});

		//Start listening for click events on account number
		findViewById(R.id.account_number_container).setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View view) {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(mInvoice.getmAccountNumber());

				Toast toast = Toast.makeText(InvoiceDetailActivity.this, getResources().getString(R.string.invoice_detail_account_number_copied_alert), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});

	}

	/**
	 * Return the id for the proper status icon for the given invoice status
	 *
	 * @return id of the resource, or 0 if there is no icon for the status
	 */
	public int getStatusIconId(InvoiceStatus invoiceStatus) {
		// PAID gives the green checkmark and OVERDUE the red caution mark; every other status,
		// including null, gives 0.
		final int statusImageResId;
		if (invoiceStatus == InvoiceStatus.PAID) {
			statusImageResId = R.drawable.checkmark_green_small;
		} else if (invoiceStatus == InvoiceStatus.OVERDUE) {
			statusImageResId = R.drawable.cautionmark_red_small;
		} else {
			statusImageResId = 0;
		}
		return statusImageResId;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up navigation behaves like Back. Handled items return true, and anything else goes to
		// the superclass.
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.share_invoice:
				shareInvoice();
				break;
			default:
				return super.onOptionsItemSelected(item);

		}
		return true;
	}

	@SuppressWarnings("ConstantConditions")
	private void shareInvoice() {
		// Sends plain text built by InvoiceUtils.getShareContent through a chooser, so the user
		// picks the target app.
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_TEXT, InvoiceUtils.getShareContent(this, mInvoice));
		startActivity(Intent.createChooser(sharingIntent, getString(R.string.invoice_detail_share_invoice_with)));
	}

	@Override
	public void onMessage(String message) {
		// A null or empty message hides the strip, but the text is still set.
		mMessageContainer.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
		mMessage.setText(message);
	}
}
