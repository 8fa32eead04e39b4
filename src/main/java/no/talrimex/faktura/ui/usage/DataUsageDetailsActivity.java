/*
 * Shows a subscription's data usage as a list of usage counters, headed by totals for available
 * and used data, a cost line and a buy button. Launch parameters arrive as intent extras, which
 * onCreate reads before choosing the theme from the abroad flag, building the views and starting
 * the first load through UsageDetailDataManager. Pull-to-refresh and any return from a started
 * activity reload from the server instead. Each successful load stores the subscription and
 * unbilled usage in fields and rebuilds every section through update(). Errors and cancellations
 * stop the progress indicators, and errors are then passed to OperationExceptionHandler.
 */
package no.talrimex.faktura.ui.usage;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import no.talrimex.faktura.R;
import no.talrimex.faktura.bl.tracking.omniture.Action;
import no.talrimex.faktura.bl.tracking.omniture.OmnitureManager;
import no.talrimex.faktura.bl.usage.CounterUtils;
import no.talrimex.faktura.bl.usage.UsageAmountDisplayUtils;
import no.talrimex.faktura.bl.usage.UsageDetailDataManager;
import no.talrimex.faktura.bl.usage.UsageUtils;
import no.talrimex.faktura.data.DataSource;
import no.talrimex.faktura.data.SubscriptionModel;
import no.talrimex.faktura.data.UsageUnit;
import no.talrimex.faktura.data.mobileusage.Unbilled;
import no.talrimex.faktura.data.usage.UsageAmountDisplay;
import no.talrimex.faktura.data.usage.UsageType;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.operation.mobileusage.UnbilledOperation_v2;
import no.talrimex.faktura.ui.UiHelper;
import no.talrimex.faktura.ui.common.BaseActivity;
import no.talrimex.faktura.ui.products.DataProductGridActivity;
import no.talrimex.faktura.util.ActionBarStyler;
import no.talrimex.faktura.util.OperationExceptionHandler;

/**
 * Activity that shows detailed data usage for a specific subscription.
 */
public class DataUsageDetailsActivity extends BaseActivity {

    /**
     * Intent extra keys that the static starter writes and getFromIntentExtras reads back, so both
     * sides must use these same constants.
     */
    private static final String EXTRA_IS_ABROAD = "isAbroad";
    private static final String EXTRA_MSISDN = "msisdn";
    private static final String EXTRA_SUBSCRIPTION_PAYER_TYPE = "subscriptionType";

    private boolean mIsAbroad;                                                  // Abroad/national
    private String mMsisdn;
    private UnbilledOperation_v2.SUBSCRIPTION_PAYER_TYPE mSubscriptionType;
    /**
     * Both are null until the first successful load and are replaced on each later one; the update
     * methods check them and hide their sections while they are missing.
     */
    private SubscriptionModel mSubscription;
    private Unbilled mUnbilledUsage;

    private ListView mListView;
    private View mAvailableContainer;
    private TextView mAvailable;
    private TextView mAvailableMetric;
    private View mTotalUsedContainer;
    private TextView mTotalUsed;
    private TextView mTotalUsedMetric;
    private View mCostsContainer;
    private TextView mCosts;
    /**
     * A new adapter is created on every update() rather than refilled, so each load shows exactly
     * the counters it returned.
     */
    private DataUsageCounterAdapter mDataUsageAdapter;
    private Button mBuyButton;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ProgressBar mProgressBar;

    /**
     * Shows an instance of this activity.
     *
     * @param context     The context from which the activity is initiated.
     * @param msisdn      Subscription identifier.
     * @param payerType   Main or employee subscription.
     * @param isAbroad    Abroad mode is used if true, otherwise national.
     */
    public static void startDataUsageDetailsActivity(final Context context,
                                                     final String msisdn,
                                                     final UnbilledOperation_v2.SUBSCRIPTION_PAYER_TYPE payerType,
                                                     final boolean isAbroad) {
        Intent launchIntent = new Intent(context, DataUsageDetailsActivity.class);
        launchIntent.putExtra(EXTRA_IS_ABROAD, isAbroad);
        launchIntent.putExtra(EXTRA_MSISDN, msisdn);
        // The payer type is stored as a Serializable and comes back through getSerializableExtra
        // with a cast.
        launchIntent.putExtra(EXTRA_SUBSCRIPTION_PAYER_TYPE, payerType);

        context.startActivity(launchIntent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Extras must be read first because the theme chosen next depends on mIsAbroad.
        getFromIntentExtras(getIntent());

        // Using abroad specific theme when in abroad context.
        super.setTheme(mIsAbroad
                ? R.style.TranslucentStatusTheme_Abroad
                : R.style.TranslucentStatusTheme);

        // The theme is set before super.onCreate and setContentView so that the inflated layout
        // and the action bar use it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_usage_details);

        // Views must exist before the first load, since the load callbacks write to the swipe
        // layout, progress bar and list view.
        initViews();

        initActionBar(getString(R.string.data_usage_details_title));

        // The first load uses DataSource.FRESH_CACHE, while swipe refresh and onActivityResult use
        // DataSource.SERVER.
        onRefreshDataUsageDetails(DataSource.FRESH_CACHE);
    }

    /**
     * Initialize and style action bar for this screen.
     *
     * @param title - Title to be shown in action bar.
     */
    private void initActionBar(final String title) {
        ActionBar actionBar = getSupportActionBar();
        ActionBarStyler.setCustomTitle(actionBar, title);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    private void getFromIntentExtras(final Intent intent) {
        // A missing abroad flag defaults to false, which means national mode; a missing MSISDN or
        // payer type leaves the field null, and it is passed to the data manager as is.
        mIsAbroad = intent.getBooleanExtra(EXTRA_IS_ABROAD, false);
        mMsisdn = (String) intent.getSerializableExtra(EXTRA_MSISDN);
        mSubscriptionType = (UnbilledOperation_v2.SUBSCRIPTION_PAYER_TYPE) intent.getSerializableExtra(EXTRA_SUBSCRIPTION_PAYER_TYPE);
    }

    /**
     * Initialize screen views.
     */
    private void initViews() {
        // List header items
        mListView = (ListView) findViewById(R.id.list_view);

        // Inflated with the list view as parent but not attached, so its layout parameters apply;
        // addHeaderView then makes it scroll with the counters. It is added before any setAdapter
        // call in updateCounterList.
        ViewGroup listViewHeader = (ViewGroup) getLayoutInflater().inflate(
                R.layout.list_header_data_usage, mListView, false);

        mListView.addHeaderView(listViewHeader);

        mAvailableContainer = listViewHeader.findViewById(R.id.available_container);
        mAvailable = (TextView) listViewHeader.findViewById(R.id.available_value);
        mAvailableMetric = (TextView) listViewHeader.findViewById(R.id.available_value_metric);

        mTotalUsedContainer = listViewHeader.findViewById(R.id.total_used_container);
        mTotalUsed = (TextView) listViewHeader.findViewById(R.id.total_used_value);
        mTotalUsedMetric = (TextView) listViewHeader.findViewById(R.id.total_used_value_metric);

        mCostsContainer = listViewHeader.findViewById(R.id.costs_container);
        mCosts = (TextView) listViewHeader.findViewById(R.id.costs_value);
        mBuyButton = (Button) listViewHeader.findViewById(R.id.buy_button);

        mBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the product grid for a result; onActivityResult reloads usage from the
                // server whatever result comes back.
                DataProductGridActivity.startProductGridActivityForResult(
                        DataUsageDetailsActivity.this,
                        12,
                        "",
                        mIsAbroad,
                        Action.SALES_LOCATION.USAGE_DETAILS,
                        Action.SALES_TYPE.MANUAL);
            }
        });

        // Swipe to refresh reloads the data from the server.
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onRefreshDataUsageDetails(DataSource.SERVER);
            }
        });

        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

        // SRC_IN keeps the spinner's shape but replaces its colour with the light text colour for
        // abroad or national mode.
        Drawable progressDrawable = mProgressBar.getIndeterminateDrawable();
        int progressColor = getResources().getColor(
                mIsAbroad ? R.color.text_abroad_light : R.color.text_light);
        progressDrawable.setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result;
        // The action bar up arrow acts like back and returns true so that the event is consumed.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Omniture
        OmnitureManager.getStateBuilder()
                .setName(R.string.tracking_state_data_usage)
                .build()
                .send();
    }

    /**
     * Update all views from the loaded data.
     */
    private void update() {
        // The progress bar is hidden once data has arrived. The five updates are independent of
        // each other, and each reads the fields stored by OnSuccess.
        mProgressBar.setVisibility(View.GONE);
        updateTotalUsed();
        updateAvailable();
        updateCounterList();
        updateCosts();
        updateBuyButton();
    }

    /**
     * Update the buy button appearance (based on if the subscription is prepaid).
     */
    private void updateBuyButton() {
        // Hidden both for prepaid subscriptions and while no subscription has been loaded.
        mBuyButton.setVisibility(mSubscription != null && !mSubscription.isPrepaid
                ? View.VISIBLE
                : View.GONE);
    }

    private void updateTotalUsed() {
        // 'Total used' is not shown when abroad. Handled by setting 'invisible' to keep layout
        // right.

        if (mIsAbroad) {
            mTotalUsedContainer.setVisibility(View.INVISIBLE);
        } else {
            if (mUnbilledUsage != null) {
                mTotalUsedContainer.setVisibility(View.VISIBLE);

                // The summed consumption is passed as the first amount with zero as the second and
                // is read back from the display's available field, so the figure shown is the
                // total used, not a remaining balance.
                double totalMb = UsageUtils.sumTotalConsumedDataInMb(mUnbilledUsage);

                // Using UsageAmountDisplay to handle conversion and formatting.

                UsageAmountDisplay usageAmountDisplay = UsageAmountDisplayUtils.getUsageAmountDisplay(
                        UsageType.DATA,
                        totalMb,
                        0.0,
                        UsageUnit.MB);

                mTotalUsed.setText(UiHelper.NumberFormat.formatData(
                        usageAmountDisplay.available.doubleValue()));
                mTotalUsedMetric.setText(usageAmountDisplay.unit);
            } else {
                // Without data the section is GONE and frees its space, unlike the abroad case,
                // which keeps it.
                mTotalUsedContainer.setVisibility(View.GONE);
            }
        }
    }

    private void updateAvailable() {
        if (mUnbilledUsage != null) {
            mAvailableContainer.setVisibility(View.VISIBLE);

            // Same pattern as updateTotalUsed but with the summed available balance; unlike total
            // used, this section also shows in abroad mode.
            double totalMb = UsageUtils.sumTotalAvailableBalanceDataInMb(mUnbilledUsage);

            // Using UsageAmountDisplay to handle conversion and formatting.

            UsageAmountDisplay usageAmountDisplay = UsageAmountDisplayUtils.getUsageAmountDisplay(
                    UsageType.DATA,
                    totalMb,
                    0.0,
                    UsageUnit.MB);

            mAvailable.setText(UiHelper.NumberFormat.formatData(
                    usageAmountDisplay.available.doubleValue()));
            mAvailableMetric.setText(usageAmountDisplay.unit);
        } else {
            mAvailableContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the list that shows data usage.
     */
    private void updateCounterList() {

        if (mUnbilledUsage != null) {
            // The counter list comes from CounterUtils for the current abroad flag, and the
            // adapter expects available counters before expired ones when it places its section
            // headings.
            mDataUsageAdapter =
                    new DataUsageCounterAdapter(
                            this,
                            CounterUtils.calculateDataUsageList(mUnbilledUsage, mIsAbroad));
        } else {
            // Still adding adapter to avoid null.

            mDataUsageAdapter = new DataUsageCounterAdapter(this, new ArrayList<>());
        }

        mListView.setAdapter(mDataUsageAdapter);
    }

    private void updateCosts() {
        // Costs show only when usage is loaded and the subscription is loaded and not prepaid; if
        // either is null, the section is hidden.
        if (mUnbilledUsage != null && mSubscription != null && !mSubscription.isPrepaid) {
            mCostsContainer.setVisibility(View.VISIBLE);
            double cost = UsageUtils.calculateUnbilledPrice(mUnbilledUsage, UsageType.DATA);
            mCosts.setText(UiHelper.NumberFormat.formatPrice(cost));
        } else {
            mCostsContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // requestCode and resultCode are ignored, so returning from any activity started here,
        // with a purchase or without, triggers a server reload.
        onRefreshDataUsageDetails(DataSource.SERVER);
    }

    /**
     * Loads relevant states from cache or forces a refresh from servers.
     */
    private void onRefreshDataUsageDetails(final DataSource dataSource) {
        // A new data manager is built for each refresh, with an operation context bound to this
        // activity.
        UsageDetailDataManager dataManager = new UsageDetailDataManager(
                new Operation.OperationContext(this));

        dataManager.execute(
                dataSource,
                mMsisdn,
                mSubscriptionType,
                mIsAbroad,
                new UsageDetailDataManager.UsageDetailDataListener() {
                    @Override
                    public void OnStart() {
                        // Swipe to refresh or progress bar handles ui feedback.
                    }

                    @Override
                    public void OnSuccess(final SubscriptionModel subscription,
                                          final Unbilled nationalUnbilled) {
                        // Stops the swipe spinner for every data source, including the initial
                        // cached load.
                        mSwipeRefreshLayout.setRefreshing(false);

                        // Both fields are stored before update() because every update method reads
                        // these fields, not the callback parameters.
                        mUnbilledUsage = nationalUnbilled;
                        mSubscription = subscription;

                        update();
                    }

                    @Override
                    public void OnError(final Operation failedOperation) {
                        mSwipeRefreshLayout.setRefreshing(false);
                        // On failure the data and views from the last successful load stay as they
                        // are; only the indicators are cleared before the error is handled.
                        mProgressBar.setVisibility(View.GONE);

                        new OperationExceptionHandler(DataUsageDetailsActivity.this).handle(
                                failedOperation, null);
                    }

                    @Override
                    public void OnCancelled() {
                        // Cancellation clears the indicators but shows no error and keeps the
                        // content already on screen.
                        mSwipeRefreshLayout.setRefreshing(false);
                        mProgressBar.setVisibility(View.GONE);
                    }
                });
    }
}
