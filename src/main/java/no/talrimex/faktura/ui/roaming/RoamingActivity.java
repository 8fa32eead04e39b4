package no.talrimex.faktura.ui.roaming;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import no.talrimex.faktura.R;
import no.talrimex.faktura.bl.LocationManager;
import no.talrimex.faktura.data.RoamingPriceSegment;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.OperationController;
import no.talrimex.faktura.network.framework.SimpleOperationListener;
import no.talrimex.faktura.operation.PriceByCountryOperation;
import no.talrimex.faktura.ui.common.BaseActivity;
import no.talrimex.faktura.util.ActionBarStyler;
import no.talrimex.faktura.util.OperationExceptionHandler;

/**
 * Usage abroad: the prices that apply in the country the device is roaming in, found by the
 * network's MCC. At home the screen only says that the prices are shown when abroad.
 */
public class RoamingActivity extends BaseActivity {

	private TextView mCountryView;
	private TextView mMessageView;
	private ListView mPriceList;
	private ProgressBar mProgressBar;

	public static void startRoamingActivity(Context context) {
		Intent intent = new Intent(context, RoamingActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The abroad theme must be set before super.onCreate, as on the other abroad screens.
		super.setTheme(R.style.TranslucentStatusTheme_Abroad);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_roaming);
		initViews();
		setupActionBar();

		if (LocationManager.getInstance().isOnRoaming(this)) {
			startPriceByCountryOperation(LocationManager.getInstance().getMccCode(this));
		} else {
			showMessage(R.string.roaming_prices_not_abroad);
		}
	}

	private void initViews() {
		mCountryView = (TextView) findViewById(R.id.roaming_country);
		mMessageView = (TextView) findViewById(R.id.roaming_message);
		mPriceList = (ListView) findViewById(R.id.roaming_price_list);
		mProgressBar = (ProgressBar) findViewById(R.id.roaming_progress_bar);
		mProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.text_abroad_light), PorterDuff.Mode.SRC_IN);
	}

	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		ActionBarStyler.setCustomTitle(actionBar, getString(R.string.usage_title_abroad));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void startPriceByCountryOperation(String mcc) {
		PriceByCountryOperation operation = new PriceByCountryOperation(new Operation.OperationContext(this), mPriceListener, mcc);
		OperationController.getInstance().queueCommand(operation);
	}

	private final IOperationListener mPriceListener = new SimpleOperationListener() {

		@Override
		public void commandStarted(Operation command) {
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void commandCompleted(Operation command) {
			mProgressBar.setVisibility(View.GONE);
			showPrices(((PriceByCountryOperation) command).getPriceList());
		}

		@Override
		public void commandFailed(Operation command) {
			mProgressBar.setVisibility(View.GONE);
			new OperationExceptionHandler(RoamingActivity.this).handle(command, null);
		}

		@Override
		public void commandCancelled(Operation command) {
			mProgressBar.setVisibility(View.GONE);
		}
	};

	/**
	 * A null list means the answer had no prices for the user's segment.
	 */
	private void showPrices(List<RoamingPriceSegment> prices) {
		if (prices == null || prices.isEmpty()) {
			showMessage(R.string.roaming_prices_none);
			return;
		}
		mMessageView.setVisibility(View.GONE);
		mCountryView.setText(prices.get(0).countryName);
		mCountryView.setVisibility(View.VISIBLE);
		mPriceList.setAdapter(new PriceItemListAdapter(this, prices));
	}

	private void showMessage(int messageResId) {
		mProgressBar.setVisibility(View.GONE);
		mMessageView.setText(messageResId);
		mMessageView.setVisibility(View.VISIBLE);
	}
}
