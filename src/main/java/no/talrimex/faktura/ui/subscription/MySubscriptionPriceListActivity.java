/*
 * Fetches the current subscription's usage prices and lists them. onCreate queues
 * SubscriptionPricesOperation, and the listener shows the progress bar while it runs. On
 * completion the prices become SubscriptionUsagePrice rows for PriceItemListAdapter. The monthly
 * list price is replaced by a computed monthly price that includes subscribed discount campaigns,
 * and it is moved to the top. Corporate subscriptions get an extra list header.
 */
package no.talrimex.faktura.ui.subscription;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import no.talrimex.faktura.R;
import no.talrimex.faktura.bl.subscription.PriceUtils;
import no.talrimex.faktura.bl.subscription.SubscriptionManager;
import no.talrimex.faktura.bl.subscription.SubscriptionProductCampaingUtils;
import no.talrimex.faktura.bl.tracking.omniture.OmnitureManager;
import no.talrimex.faktura.data.SubscriptionUsagePrice;
import no.talrimex.faktura.data.mobilesubscription.SubscriptionPriceInfo;
import no.talrimex.faktura.data.subscription.SubscriptionProductCampaign;
import no.talrimex.faktura.data.subscription.UsagePrice;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.OperationController;
import no.talrimex.faktura.network.framework.SimpleOperationListener;
import no.talrimex.faktura.operation.mobilesubscription.SubscriptionPricesOperation;
import no.talrimex.faktura.ui.common.BaseActivity;
import no.talrimex.faktura.ui.roaming.PriceItemListAdapter;
import no.talrimex.faktura.util.ActionBarStyler;
import no.talrimex.faktura.util.OperationExceptionHandler;

public class MySubscriptionPriceListActivity extends BaseActivity {
	
	private ListView mPriceItemList;
	private PriceItemListAdapter mPriceItemListAdapter;
	private ProgressBar mProgressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_price_list);
		initViews();
		setupActionBar();
		startPriceOperation();
	}

	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		ActionBarStyler.setCustomTitle(actionBar, getString(R.string.price_list_screen_title));
	}

	private boolean isCorporate() {
		// Reads the flag from the subscription held by SubscriptionManager, not from the fetched
		// price info.
		return SubscriptionManager.getInstance().getCurrentSubscription().isCorporate;
	}

	@SuppressWarnings("deprecation")
	private void initViews() {
		findViewById(R.id.main_content).setBackgroundDrawable(getResources().getDrawable(R.drawable.background_default));
		mPriceItemList = (ListView) findViewById(R.id.price_item_list);
		mPriceItemList.setSelector(R.drawable.selector_list_item);
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		mProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.text_light), PorterDuff.Mode.SRC_IN);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up finishes the screen, and the item is then still passed on to the superclass.
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		OmnitureManager.getStateBuilder().setName(R.string.tracking_state_prices_inland).build().send();
	}

	/**
	 * A field initializer, so the listener exists before onCreate queues the operation.
	 */
	private IOperationListener mPriceListener = new SimpleOperationListener() {

		@Override
		public void commandStarted(Operation command) {
			showProgressBarNonCancellable();
		}

		@Override
		public void commandFailed(Operation command) {
			hideProgressBar();
			OperationExceptionHandler handler = new OperationExceptionHandler(MySubscriptionPriceListActivity.this);
			// A null click listener, so the error dialog does nothing extra when it is dismissed.
			handler.handle(command, null);
		}

		@Override
		public void commandCompleted(Operation command) {
			hideProgressBar();
			SubscriptionPriceInfo subscriptionPriceInfo = ((SubscriptionPricesOperation) command).getResult();
			
			setAdapter(subscriptionPriceInfo);
		}

		@Override
		public void commandCancelled(Operation command) {
			hideProgressBar();
		}
	};

	private void startPriceOperation() {
		SubscriptionPricesOperation sop = new SubscriptionPricesOperation(new Operation.OperationContext(this), mPriceListener);
		OperationController.getInstance().queueCommand(sop);
	}

	private void setAdapter(SubscriptionPriceInfo subscriptionPriceInfo) {
		// A null result leaves the list without an adapter and therefore empty.
		if (subscriptionPriceInfo != null) {
			
			if (isCorporate()) {
				// The header is added before setAdapter, which older ListView versions require.
				View header = LayoutInflater.from(this).inflate(R.layout.list_header_price_corporate, null, false);
				mPriceItemList.addHeaderView(header);
			}
			
			List<SubscriptionUsagePrice> prices = new ArrayList<SubscriptionUsagePrice>();
			for (UsagePrice usagePrice : subscriptionPriceInfo.prices) {
				// The monthly entry is inserted at index 0 wherever it appears. For example,
				// [Calls, monthly, SMS] becomes [monthly, Calls, SMS]. Its amount is computed from
				// all prices plus the subscribed discount campaigns.
				if(UsagePrice.TYPE.MONTHLY_LIST_PRICE.equals(usagePrice.type)){
					List<SubscriptionProductCampaign> subscribedCampaigns = SubscriptionProductCampaingUtils.filterSubscribedDiscounts(subscriptionPriceInfo.campaigns);
					prices.add(0, new SubscriptionUsagePrice(usagePrice.name, PriceUtils.createMonthlyPrice(subscriptionPriceInfo.prices, subscribedCampaigns).getAmount()));	
					continue;
				}
				// Every other price is copied unchanged, in its original order.
				prices.add(new SubscriptionUsagePrice(usagePrice.name, usagePrice.price));
			}
			
			mPriceItemListAdapter = new PriceItemListAdapter(this, prices);
			mPriceItemList.setAdapter(mPriceItemListAdapter);
		}
	}

	private void showProgressBarNonCancellable() {
		mProgressBar.setVisibility(View.VISIBLE);
	}

	private void hideProgressBar() {
		mProgressBar.setVisibility(View.GONE);
	}
}
