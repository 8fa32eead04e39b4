/*
 * Builds the abroad usage screen from one usage load. That load fills the usage summary, shows or
 * hides the buy-data card, and then either shows the price segments of the country being roamed in
 * or, at home, reveals a card whose button opens a country picker. Picking a country queues a
 * price request, whose shared listener displays the result through the same showPrices path. All
 * operations share one progress bar, which each start shows and each end hides. A completed data
 * purchase returns through onActivityResult and reloads the usage from the server.
 */
package no.talrimex.faktura.ui.roaming;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import no.talrimex.faktura.R;
import no.talrimex.faktura.bl.LocationManager;
import no.talrimex.faktura.bl.mobileproduct.ProductUtils;
import no.talrimex.faktura.bl.tracking.omniture.Action;
import no.talrimex.faktura.bl.usage.AbroadUsageDataManager;
import no.talrimex.faktura.bl.usage.UsageUtils;
import no.talrimex.faktura.data.CountryModel;
import no.talrimex.faktura.data.DataSource;
import no.talrimex.faktura.data.IncludedQuota_v2;
import no.talrimex.faktura.data.RoamingPriceSegment;
import no.talrimex.faktura.data.SubscriptionModel;
import no.talrimex.faktura.data.mobileproduct.Product;
import no.talrimex.faktura.data.mobileusage.Unbilled;
import no.talrimex.faktura.data.usage.UsageType;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.OperationController;
import no.talrimex.faktura.network.framework.SimpleOperationListener;
import no.talrimex.faktura.operation.CountryOperation;
import no.talrimex.faktura.operation.PriceByCountryOperation;
import no.talrimex.faktura.ui.UiHelper;
import no.talrimex.faktura.ui.common.BaseActivity;
import no.talrimex.faktura.ui.products.DataProductGridActivity;
import no.talrimex.faktura.ui.view.abroad.DKUView;
import no.talrimex.faktura.ui.view.usage.AbroadNoDataUsageView;
import no.talrimex.faktura.util.ActionBarStyler;
import no.talrimex.faktura.util.OperationExceptionHandler;

/**
 * Usage abroad: what has been used abroad this period and the roaming products held, a card to
 * buy data abroad when no roaming data product is held, and the prices of the country the device
 * is roaming in, found by the network's MCC. At home the user can choose a country to see its
 * prices.
 */
public class RoamingActivity extends BaseActivity {

	/**
	 * Request code for the data product grid. onActivityResult matches it to reload after a
	 * purchase.
	 */
	private static final int REQUEST_BUY_DATA = 12;

	private TextView mUsageView;
	private AbroadNoDataUsageView mNoDataView;
	private DKUView mDkuView;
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

		// The first load may come from the cache. Only a completed purchase forces a server load.
		loadUsage(DataSource.FRESH_CACHE);
	}

	private void initViews() {
		mUsageView = (TextView) findViewById(R.id.roaming_usage);
		mNoDataView = (AbroadNoDataUsageView) findViewById(R.id.roaming_no_data);
		mDkuView = (DKUView) findViewById(R.id.roaming_dku);
		mCountryView = (TextView) findViewById(R.id.roaming_country);
		mMessageView = (TextView) findViewById(R.id.roaming_message);
		mPriceList = (ListView) findViewById(R.id.roaming_price_list);
		mProgressBar = (ProgressBar) findViewById(R.id.roaming_progress_bar);
		// The spinner is tinted with the light abroad text color so that it matches the abroad
		// theme set above.
		mProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.text_abroad_light), PorterDuff.Mode.SRC_IN);

		// This card stays hidden until a load finds the user at home. Its button opens the country
		// picker.
		mDkuView.setMessage(R.string.roaming_prices_not_abroad);
		mDkuView.setButtonVisibility(true);
		mDkuView.setButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startCountryOperation();
			}
		});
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
			// Up finishes this screen rather than navigating to a parent.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Data bought abroad changes the roaming products and usage
		if (requestCode == REQUEST_BUY_DATA && resultCode == RESULT_OK) {
			loadUsage(DataSource.SERVER);
		}
	}

	/**
	 * The roaming usage, roaming products and, when abroad, the prices of the country roamed in.
	 */
	private void loadUsage(DataSource dataSource) {
		new AbroadUsageDataManager(new Operation.OperationContext(this)).execute(dataSource, new AbroadUsageDataManager.OnAbroadUsageDataListener() {
			@Override
			public void OnStart() {
				mProgressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void OnSuccess(SubscriptionModel subscription, Unbilled unbilled, List<Product> activeProducts, List<Product> availableProducts,
								  List<RoamingPriceSegment> roamingPriceSegments, IncludedQuota_v2 includedBandwidth) {
				mProgressBar.setVisibility(View.GONE);
				showUsage(subscription, unbilled, activeProducts);
				// The location decides the branch. Abroad, the price segments from this same load
				// are shown; at home, the country picker card is shown instead.
				if (LocationManager.getInstance().isUserAbroad()) {
					showPrices(roamingPriceSegments);
				} else {
					mDkuView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void OnError(Operation failedOperation) {
				mProgressBar.setVisibility(View.GONE);
				new OperationExceptionHandler(RoamingActivity.this).handle(failedOperation, null);
			}

			@Override
			public void OnCancelled() {
				mProgressBar.setVisibility(View.GONE);
			}
		});
	}

	private void showUsage(final SubscriptionModel subscription, Unbilled unbilled, List<Product> activeProducts) {
		// The total unbilled price, computed with no usage type given and then formatted into the
		// usage string.
		String usage = getString(R.string.roaming_usage_amount, UiHelper.NumberFormat.formatPrice(UsageUtils.calculateUnbilledPrice(unbilled, null)));
		String names = "";
		for (Product product : activeProducts) {
			// Builds a comma-separated list of names; for example, products A and B give "A, B".
			names += (names.length() == 0 ? "" : ", ") + product.productName;
		}
		// The product line is added only when at least one active product exists.
		if (names.length() > 0) {
			usage += "\n" + getString(R.string.roaming_usage_products, names);
		}
		mUsageView.setText(usage);
		mUsageView.setVisibility(View.VISIBLE);

		// Without a roaming data product, data abroad is paid as used: offer to buy data
		if (ProductUtils.collectDataProducts(activeProducts, true).isEmpty()) {
			mNoDataView.setCorporateSubscription(subscription.isCorporate);
			// This price counts data usage only, unlike the total shown above it.
			mNoDataView.setPrice(UiHelper.NumberFormat.formatPrice(UsageUtils.calculateUnbilledPrice(unbilled, UsageType.DATA)));
			mNoDataView.setBuyButtonClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passes the current network's MCC, and a business or private sales location
					// chosen by the subscription type. The grid's result comes back to
					// onActivityResult under REQUEST_BUY_DATA.
					DataProductGridActivity.startProductGridActivityForResult(RoamingActivity.this, REQUEST_BUY_DATA,
							LocationManager.getInstance().getMccCode(RoamingActivity.this), true,
							subscription.isCorporate ? Action.SALES_LOCATION.ABROAD_SCREEN_BUY_DATA_BUSINESS : Action.SALES_LOCATION.ABROAD_SCREEN_BUY_DATA_PRIVATE,
							Action.SALES_TYPE.MANUAL);
				}
			});
			mNoDataView.setVisibility(View.VISIBLE);
		} else {
			// Hidden again when a reload finds that a data product is now held.
			mNoDataView.setVisibility(View.GONE);
		}
	}

	/**
	 * At home: the roaming countries to choose from; the prices of the chosen one are shown.
	 */
	private void startCountryOperation() {
		// ProgressListener shows the spinner at the start and handles failure and cancellation.
		// Completion hides the spinner itself.
		CountryOperation operation = new CountryOperation(new Operation.OperationContext(this), new ProgressListener() {
			@Override
			public void commandCompleted(Operation command) {
				mProgressBar.setVisibility(View.GONE);
				final List<CountryModel> countries = ((CountryOperation) command).getCountryList();
				// names follows the order of countries, so the index chosen in the dialog maps
				// back to the same CountryModel.
				String[] names = new String[countries.size()];
				for (int i = 0; i < names.length; i++) {
					names[i] = countries.get(i).getCountryName();
				}
				new AlertDialog.Builder(RoamingActivity.this)
						.setTitle(R.string.roaming_choose_country)
						.setItems(names, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The chosen country's MCC requests its prices, and the result
								// goes to mPriceListener.
								startPriceByCountryOperation(countries.get(which).getMcc());
							}
						})
						.show();
			}
		});
		OperationController.getInstance().queueCommand(operation);
	}

	private void startPriceByCountryOperation(String mcc) {
		PriceByCountryOperation operation = new PriceByCountryOperation(new Operation.OperationContext(this), mPriceListener, mcc);
		OperationController.getInstance().queueCommand(operation);
	}

	/**
	 * One shared listener serves every price request. Its completion passes the operation's list
	 * to showPrices, where a null or empty list turns into a message.
	 */
	private final IOperationListener mPriceListener = new ProgressListener() {
		@Override
		public void commandCompleted(Operation command) {
			mProgressBar.setVisibility(View.GONE);
			showPrices(((PriceByCountryOperation) command).getPriceList());
		}
	};

	/**
	 * Shows the progress bar while the operation runs and the app's error handling when it fails.
	 */
	private abstract class ProgressListener extends SimpleOperationListener {

		@Override
		public void commandStarted(Operation command) {
			mProgressBar.setVisibility(View.VISIBLE);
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
	}

	/**
	 * A null list means the answer had no prices for the user's segment.
	 */
	private void showPrices(List<RoamingPriceSegment> prices) {
		// A null list and an empty list both end in the no-prices message, returning before the
		// country title or the price list is touched.
		if (prices == null || prices.isEmpty()) {
			showMessage(R.string.roaming_prices_none);
			return;
		}
		mMessageView.setVisibility(View.GONE);
		// The country title comes from the first segment only.
		mCountryView.setText(prices.get(0).countryName);
		mCountryView.setVisibility(View.VISIBLE);
		// A new adapter is set on every call, so newly loaded prices replace the ones shown
		// before.
		mPriceList.setAdapter(new PriceItemListAdapter(this, prices));
	}

	private void showMessage(int messageResId) {
		// The progress bar is hidden here as well, because a message always ends a load.
		mProgressBar.setVisibility(View.GONE);
		mMessageView.setText(messageResId);
		mMessageView.setVisibility(View.VISIBLE);
	}
}
