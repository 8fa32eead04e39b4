/*
 * Shows the screen for ordering a new SIM card and loads what it needs before the order is placed.
 * onCreate reads the two numbers from the launch intent, starts a loader that queues a config
 * lookup and a user detail lookup, and renders an empty Result so only the progress bar is
 * visible. onSuccess renders the loader's Result, which reveals the recipient address once a
 * customer is set and the SIM image and description once the config flag is set. The order button
 * passes both numbers to OrderNewResultActivity with request code 1; a RESULT_OK from it is handed
 * back to this activity's caller before finishing.
 */
package no.talrimex.faktura.ui.simcard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TelenorApplication;
import no.talrimex.faktura.bl.tracking.omniture.OmnitureManager;
import no.talrimex.faktura.data.customers.Customer;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.operation.config.GetConfigValueOperation;
import no.talrimex.faktura.operation.mobilesubscription.UserDetailOperation;
import no.talrimex.faktura.ui.common.BaseActivity;
import no.talrimex.faktura.ui.subscription.CustomerUIHelper;
import no.talrimex.faktura.util.OperationExceptionHandler;
import no.talrimex.faktura.util.OperationSequenceLoader;

public class OrderNewActivity extends BaseActivity implements
		OperationSequenceLoader.OperationLoaderEventHandler<OrderNewActivity.Result> {

	/**
	 * These keys are written only by startOrderNewActivityForResult and read only in onCreate, so
	 * callers must launch through that method.
	 */
	private static final String EXTRA_MSISDN = "no.talrimex.faktura.ui.sims.extra.MSISDN";
	private static final String EXTRA_SIM_MSISDN = "no.talrimex.faktura.ui.sims.extra.SIM_MSISDN";

	private Button mOrderNewButton;
	private TextView mAddressDescription;
	private ImageView mSimImageView;
	private TextView mDescriptionTextView;
	private LinearLayout mUserLayout;
	private ProgressBar mProgressBar;
	private OrderNewLoader mLoader;

	private String mMsisdn;
	private String mSimMsisdn;

	/**
	 * Launches this screen for a result; the caller gets RESULT_OK only after the order itself
	 * succeeded in OrderNewResultActivity.
	 */
	public static void startOrderNewActivityForResult(final Activity activity,
													  final String msisdn,
													  final String simMsisdn,
													  final int requestCode) {
		final Intent intent = new Intent(activity, OrderNewActivity.class);
		intent.putExtra(EXTRA_MSISDN, msisdn);
		intent.putExtra(EXTRA_SIM_MSISDN, simMsisdn);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sim_card_order_new);

		// Either value is null if the extra was missing; both are passed on unchanged when the
		// order button is pressed.
		mMsisdn = getIntent().getStringExtra(EXTRA_MSISDN);
		mSimMsisdn = getIntent().getStringExtra(EXTRA_SIM_MSISDN);

		// Must run before display below, because display writes to the view fields assigned here.
		initViews();

		setCustomTitle(getString(R.string.order_simcard_title));

		mLoader = new OrderNewLoader(this, this);
		mLoader.start();

		// Tracking
		OmnitureManager.getStateBuilder()
				.setName(R.string.tracking_state_order_new_sim)
				.build().send();

		// A new Result has both fields null, so this shows the progress bar and hides the address,
		// image and description until the loader delivers data.
		display(new Result());
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The home button is consumed here as a back press; every other item goes to the base
		// class.
		boolean result = true;

		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;

			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

	// * PRIVATE METHODS **********************************************************

	/**
	 * Initializes all the UI components in the view.
	 */
	private void initViews() {
		// get the progress indicator
		mProgressBar = (ProgressBar) findViewById(R.id.progress_indicator);
		// tint the progress indicator
		mProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.text_light), PorterDuff.Mode.SRC_IN);

		// get the order button and set click listener
		mOrderNewButton = (Button) findViewById(R.id.order_new_button);
		// The request code 1 passed below must match the case handled in onActivityResult.
		mOrderNewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// start a new activity to indicate if the order was successful or not
				OrderNewResultActivity.startOrderNewResultActivityForResult(OrderNewActivity.this, mMsisdn, mSimMsisdn, 1);
			}
		});

		// get the user layout
		mUserLayout = (LinearLayout) findViewById(R.id.address_container);
		mAddressDescription = (TextView) findViewById(R.id.address_description_view);

		// get the sim card image view
		mSimImageView = (ImageView) findViewById(R.id.sim_image_view);

		// get the description text view
		mDescriptionTextView = (TextView) findViewById(R.id.description_text_view);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 1 is handled; a result other than RESULT_OK, such as the user backing
		// out, leaves this screen open so the order can be retried.
		switch (requestCode) {
			case 1: // result from OrderNewResultActivity
				// if action completed successfully
				if (resultCode == Activity.RESULT_OK) {
					setResult(Activity.RESULT_OK);
					finish();
				}
				break;
		}
	}

	/// OPERATION HANDLING

	@Override
	public void onProgress(final int sequenceId) {
	}

	@Override
	public void onSuccess(final Result result) {
		display(result);
	}

	/**
	 * Updates UI
	 */
	private void display(final Result result) {
		// user detail is loaded
		if (result.customer != null) {
			// The recipient text is built from the customer's display name, and the progress bar
			// is hidden once the customer is known.
			mAddressDescription.setText(getString(R.string.order_simcard_recipient_description,
					CustomerUIHelper.getDisplayName(result.customer)));
			mUserLayout.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);

		} else {
			mUserLayout.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);
		}

		// config is loaded
		if (result.newSimCardsAreGolden != null) {
			mSimImageView.setVisibility(View.VISIBLE);
			mDescriptionTextView.setVisibility(View.VISIBLE);
			// golden cards only outside djuice
			if (!TelenorApplication.isDjuice() && result.newSimCardsAreGolden) {
				mSimImageView.setImageResource(R.drawable.illustration_sim_golden);
				mDescriptionTextView.setText(R.string.order_simcard_golden_description);
			}
			else {
				if (TelenorApplication.isDjuice()) {
					mSimImageView.setImageResource(R.drawable.icon_djuice_sim);
				}
				else {
					mSimImageView.setImageResource(R.drawable.logo_sim);
				}
				mDescriptionTextView.setText(R.string.order_simcard_description);
			}
		} else {
			mSimImageView.setVisibility(View.GONE);
			mDescriptionTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * Load failures are passed to OperationExceptionHandler; the views keep their current state.
	 */
	@Override
	public void onError(final Operation operation) {
		final OperationExceptionHandler exceptionHandler = new OperationExceptionHandler(this);
		exceptionHandler.handle(operation, null);
	}

	/// FRAMEWORK

	private class OrderNewLoader extends
			OperationSequenceLoader<OrderNewActivity.Result> {

		public OrderNewLoader(final Activity activity,
							  final OperationLoaderEventHandler handler) {
			super(activity, handler);
		}

		@Override
		protected Result newResult() {
			return new Result();
		}

		/**
		 * Queues the config and user detail operations.
		 */
		@Override
		protected void onInitOperationQueue(
				final OperationQueue operationQueue) {
			// get if new cards are golden
			operationQueue.append(new OperationWrapper(
					new GetConfigValueOperation("newSimCardsAreGolden", mContext, new OperationSequenceListener() {
						@Override
						public void saveResult(final Operation command) {
							// fill the loaded value into result object
							getResult().newSimCardsAreGolden = ((GetConfigValueOperation) command).getResultAsBoolean();
						}
					})));

			// get the user details
			operationQueue.append(new OperationWrapper(
					new UserDetailOperation(mContext, new OperationSequenceListener() {
						@Override
						public void saveResult(final Operation command) {
							getResult().customer = ((UserDetailOperation) command).getResult();
						}
					})));
		}
	}

	/**
	 * Model that gets populated by the loader
	 */
	public static class Result {
		/**
		 * Null on both fields means not loaded yet, which display uses to choose what to hide.
		 */
		public Boolean newSimCardsAreGolden = null;
		public Customer customer;
	}
}
