/*
 * Shows whether the latest invoice can be postponed and lets the user request it. The invoice
 * comes from the arguments bundle in onCreateView, and every onResume derives a Status from it. A
 * paid invoice goes straight to PAID; any other queues a deferral lookup whose callback later sets
 * the real status. displayStatus turns mStatus into view visibility and text, sending the text to
 * the host activity. A button tap acts only in POSTPONEABLE: it queues the postpone request, and
 * the callbacks move the status to POSTPONED or back to POSTPONEABLE.
 */
package no.talrimex.faktura.ui.billing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import no.talrimex.faktura.R;
import no.talrimex.faktura.bl.tracking.omniture.OmnitureManager;
import no.talrimex.faktura.data.invoice.Invoice;
import no.talrimex.faktura.data.invoice.PaymentDeferralModel;
import no.talrimex.faktura.network.framework.AppUtil;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.OperationController;
import no.talrimex.faktura.network.framework.SimpleOperationListener;
import no.talrimex.faktura.operation.invoice.PaymentDefferalOperation;
import no.talrimex.faktura.operation.invoice.PaymentDefferalPostOperation;
import no.talrimex.faktura.util.OperationExceptionHandler;

/**
 * The invoice is kept in the arguments bundle rather than a field, so a fragment recreated through
 * the no-argument constructor still finds it in onCreateView.
 */
@SuppressLint("ValidFragment")
public class PostponeInvoiceFragment extends Fragment {

	public PostponeInvoiceFragment() {

	}

	/**
	 * The invoice must be Serializable; it is stored under the same key that onCreateView reads
	 * back.
	 */
	public PostponeInvoiceFragment(Invoice latestInvoice) {
		Bundle args = new Bundle();
		args.putSerializable("latest_invoice_instance", latestInvoice);

		setArguments(args);
	}

	/**
	 * POSTPONED is reached both from the lookup, when the invoice already has a new due date, and
	 * after a successful postpone request.
	 */
	private static enum Status {
		PAID, POSTPONED, CHECKING, CHECKING_FAILED, POSTPONEABLE, NOT_POSTPONEABLE, POSTPONEING
	}

	/**
	 * Null until the lookup completes. POSTPONED and POSTPONEABLE are only set once it is
	 * non-null, so displayStatus can read its interest rate in those states.
	 */
	private PaymentDeferralModel mPostponeData;
	private View mPostponeButton;
	private View mPostponeButtonProgress;
	private View mCheckingView;
	private Status mStatus;
	private String mErrorMessage;
	private Invoice mInvoice;
	private TextView mPostponeButtonText;
	/**
	 * Stays null when the host activity does not implement MessageDisplayer, and then every
	 * message is dropped.
	 */
	private MessageDisplayer mMessageDisplayer;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof MessageDisplayer) {
			mMessageDisplayer = (MessageDisplayer) activity;
		}
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInvoice = (Invoice) getArguments().getSerializable(
				"latest_invoice_instance");

		View views = inflater.inflate(R.layout.fragment_postpone_invoice,
				container, false);
		initViews(views);
		return views;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new lookup is queued on every resume, so the status is re-evaluated each time the
		// fragment comes back to the foreground.
		initStatus();
	}

	private void initViews(View views) {
		mPostponeButton = views.findViewById(R.id.postponeButton);
		mPostponeButtonProgress = views
				.findViewById(R.id.postponingProgressBar);
		mCheckingView = views.findViewById(R.id.checkingView);
		mPostponeButtonText = (TextView) views
				.findViewById(R.id.postpone_button_text);

		mPostponeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				postPone();
			}
		});
	}

	private void initStatus() {
		// Paid invoices skip the network lookup entirely.
		if (mInvoice.getStatus() == Invoice.InvoiceStatus.PAID) {
			mStatus = Status.PAID;
		} else {
			mStatus = Status.CHECKING;
			// The lookup is asynchronous, so displayStatus below first shows the checking view;
			// the callback overwrites mStatus and redraws.
			checkPostponeCost();
		}
		displayStatus();
	}

	private void displayStatus() {
		// All three views are reset to GONE first, so each case only turns on what it needs;
		// POSTPONEING, for example, shows the button with its progress bar over it.
		mPostponeButton.setVisibility(View.GONE);
		mCheckingView.setVisibility(View.GONE);
		mPostponeButtonProgress.setVisibility(View.GONE);
		switch (mStatus) {
		case PAID:
			break;
		case CHECKING:
			mCheckingView.setVisibility(View.VISIBLE);
			break;
		case CHECKING_FAILED:
			onMessage(mErrorMessage);
			break;
		case POSTPONED:
			// The interest rate is substituted into the description, and the whole result is
			// upper-cased.
			onMessage(String.format(
					getString(R.string.invoice_detail_postponed_description),
					mPostponeData.getmInterestRate()).toUpperCase());
			break;
		case NOT_POSTPONEABLE:
			onMessage(getString(R.string.invoice_detail_postpone_not_allowed));
			break;
		case POSTPONEABLE:
			mPostponeButton.setVisibility(View.VISIBLE);
			onMessage(String.format(
					getString(R.string.payment_deferral_postpone_disclaimer),
					mPostponeData.getmInterestRate()));
			break;
		case POSTPONEING:
			mPostponeButton.setVisibility(View.VISIBLE);
			mPostponeButtonProgress.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	private void onMessage(String message) {
		if (mMessageDisplayer != null) {
			mMessageDisplayer.onMessage(message);
		}
	}

	private void postPone() {
		// Taps in any other state are ignored; a second tap during a request does nothing because
		// the status has already become POSTPONEING.
		if (mStatus == Status.POSTPONEABLE) {
			mStatus = Status.POSTPONEING;
			displayStatus();

			IOperationListener listener = new SimpleOperationListener() {
				@Override
				public void commandCompleted(Operation command) {
					// Runs before the host refresh. The host must be an InvoiceDetailActivity for
					// the cast on the next line to succeed.
					AppUtil.makeCurrentCacheOlder();
					((InvoiceDetailActivity) getActivity()).refresh();
					mStatus = Status.POSTPONED;
					displayStatus();
					OmnitureManager.getActionBuilder()
							.setName(
									R.string.tracking_action_postpone_payment_successful)
							.removeCurrentSubscription().build().send();
				}

				@Override
				public void commandFailed(Operation command) {
					Toast.makeText(getActivity(), "Postpone request failed",
							Toast.LENGTH_LONG).show();
					// Failure and cancellation both return to POSTPONEABLE so the button can be
					// tapped again; mPostponeData still holds the rate that the disclaimer shows.
					mStatus = Status.POSTPONEABLE;
					displayStatus();

					OmnitureManager.getActionBuilder()
							.setName(
									R.string.tracking_action_postpone_payment_failed)
							.removeCurrentSubscription().build().send();

				}

				@Override
				public void commandCancelled(Operation command) {
					Toast.makeText(getActivity(), "Postpone request failed",
							Toast.LENGTH_LONG).show();
					mStatus = Status.POSTPONEABLE;
					displayStatus();
				}
			};

			Operation.OperationContext context = new Operation.OperationContext(getActivity(), this);
			Operation command = new PaymentDefferalPostOperation(context,
					listener, mInvoice.getmInvoiceId());
			OperationController.getInstance().queueCommand(command);
		}
	}

	private void checkPostponeCost() {
		IOperationListener listener = new SimpleOperationListener() {
			@Override
			public void commandCompleted(Operation command) {
				// The cast holds because this listener is only attached to the
				// PaymentDefferalOperation created below.
				PaymentDefferalOperation ppOperation = (PaymentDefferalOperation) command;
				mPostponeData = ppOperation.getPaymentDeferral();
				if (mPostponeData == null) {
					mStatus = Status.CHECKING_FAILED;
				} else {
					// An existing new due date wins over the rate check. With a due date of "" and
					// a rate of "2", the result is POSTPONEABLE; a null or empty rate gives
					// NOT_POSTPONEABLE.
					if (mInvoice.getmNewDueDate() != null
							&& !"".equals(mInvoice.getmNewDueDate())) {
						mStatus = Status.POSTPONED;
					} else if (mPostponeData.getmInterestRate() == null
							|| mPostponeData.getmInterestRate().equals("")) {
						mStatus = Status.NOT_POSTPONEABLE;
					} else {
						mStatus = Status.POSTPONEABLE;
					}
				}
				displayStatus();
			}

			@Override
			public void commandFailed(Operation command) {

				// Only the failure path reports through OperationExceptionHandler; cancellation
				// just marks the check as failed.
				new OperationExceptionHandler(getActivity()).handle(command,
						null);
				mStatus = Status.CHECKING_FAILED;
				displayStatus();
			}

			@Override
			public void commandCancelled(Operation command) {
				mStatus = Status.CHECKING_FAILED;
				displayStatus();
			}
		};

		Operation.OperationContext context = new Operation.OperationContext(getActivity(), this);
		Operation command = new PaymentDefferalOperation(context, listener,
				mInvoice.getmInvoiceId());
		OperationController.getInstance().queueCommand(command);
	}

	/**
	 * Implemented by the host activity to receive every status text this fragment produces.
	 */
	public interface MessageDisplayer {
		public void onMessage(String message);
	}

}
