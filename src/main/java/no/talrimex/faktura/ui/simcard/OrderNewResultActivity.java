/*
 * Places the new SIM card order and shows its outcome through the ResultActivity hooks it
 * overrides. setMembersFromExtra stores the two numbers, getOperation builds a
 * PostSimCardsOperation from them, and onSuccess or onFailed sets the title and message and sends
 * a tracking action. getOperation depends on setMembersFromExtra having run first, since it reads
 * the fields that method sets.
 */
package no.talrimex.faktura.ui.simcard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import no.talrimex.faktura.R;
import no.talrimex.faktura.bl.tracking.omniture.OmnitureManager;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.operation.mobilesubscription.PostSimCardsOperation;
import no.talrimex.faktura.ui.common.ResultActivity;
import no.talrimex.faktura.util.ServerErrorException;

/**
 * Activity showing the result of the order new sim card.
 */
public class OrderNewResultActivity extends ResultActivity {

	/**
	 * Written only by startOrderNewResultActivityForResult and read only by setMembersFromExtra.
	 */
	private static final String EXTRA_MSISDN = "no.talrimex.faktura.ui.simcard.extra.MSISDN";
	private static final String EXTRA_SIM_MSISDN = "no.talrimex.faktura.ui.simcard.extra.SIM_MSISDN";

	private String mMsisdn;
	private String mSimMsisdn;

	public static void startOrderNewResultActivityForResult(final Activity activity,
															final String msisdn,
															final String simMsisdn,
															final int requestCode) {
		final Intent intent = new Intent(activity, OrderNewResultActivity.class);
		intent.putExtra(EXTRA_MSISDN, msisdn);
		intent.putExtra(EXTRA_SIM_MSISDN, simMsisdn);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActionBar(R.string.simcards_order_new);
	}

	@Override
	protected void setMembersFromExtra(final Intent intent) {
		// Values are read from the activity's launch intent; a missing extra leaves the field
		// null.
		mMsisdn = getIntent().getStringExtra(EXTRA_MSISDN);
		mSimMsisdn = getIntent().getStringExtra(EXTRA_SIM_MSISDN);
	}

	@Override
	protected Operation getOperation() {
		// The activity itself is passed as the listener, so the operation's outcome comes back
		// through the onSuccess and onFailed overrides.
		return new PostSimCardsOperation(new Operation.OperationContext(this), mMsisdn, mSimMsisdn, this);
	}

	@Override
	protected void onFailed(final Exception exception) {
		super.onFailed(exception);

		// A server error shows the message sent by the server; any other exception shows the fixed
		// negative description.
		if (exception instanceof ServerErrorException) {
			setMessage(R.string.order_new_simcard_result_title_negative, ((ServerErrorException) exception).getMessage());
		} else {
			setMessage(R.string.order_new_simcard_result_title_negative, R.string.order_new_simcard_result_description_negative);
		}

		// The failure action carries the order-new-SIM-failed flag, while onSuccess sends the same
		// action name without it.
		OmnitureManager.getActionBuilder()
				.addOrderNewSimFailed()
				.setName(R.string.tracking_action_order_new_sim)
				.build().send();
	}

	@Override
	protected void onSuccess() {
		super.onSuccess();
		setMessage(R.string.order_new_simcard_result_title_positive, R.string.order_new_simcard_result_description_positive);

		// Tracking
		OmnitureManager.getActionBuilder()
				.setName(R.string.tracking_action_order_new_sim)
				.build().send();
	}
}
