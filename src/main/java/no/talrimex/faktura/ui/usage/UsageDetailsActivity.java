/*
 * Shows the details of one usage category (such as data, talk or messages) and lists its unbilled
 * usage records. The screen is launched with either a counter or an unbilled usage record as an
 * intent extra. From that extra it takes the usage type and area zone, and the zone selects the
 * abroad theme and colours. The summary sections, the action bar and the product list are built
 * straight away from that extra. The activity then queues an unbilled-usage operation, and its
 * listener fills `mUnbilled` and fills in the record list on the UI thread.
 */
package no.talrimex.faktura.ui.usage;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.NumberFormat;

import no.talrimex.faktura.R;
import no.talrimex.faktura.bc.PreferencesConnector;
import no.talrimex.faktura.bl.tracking.omniture.OmnitureManager;
import no.talrimex.faktura.bl.usage.UsageAmountDisplayUtils;
import no.talrimex.faktura.data.AreaZoneType;
import no.talrimex.faktura.data.CounterProduct;
import no.talrimex.faktura.data.mobileusage.Counter_v2;
import no.talrimex.faktura.data.mobileusage.Unbilled;
import no.talrimex.faktura.data.usage.UnbilledUsageRecord;
import no.talrimex.faktura.data.usage.UsageAmountDisplay;
import no.talrimex.faktura.data.usage.UsageType;
import no.talrimex.faktura.network.framework.AppUtil;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.OperationController;
import no.talrimex.faktura.network.framework.SimpleOperationListener;
import no.talrimex.faktura.operation.mobileusage.UnbilledOperation_v2;
import no.talrimex.faktura.ui.UiHelper;
import no.talrimex.faktura.ui.common.BaseActivity;
import no.talrimex.faktura.ui.products.ProductGroupListActivity;
import no.talrimex.faktura.util.OperationExceptionHandler;
import no.talrimex.faktura.util.TelenorUtil;

public class UsageDetailsActivity extends BaseActivity {

    /**
     * Taken from whichever extra was supplied; it drives the talk label, the operation query, the
     * record row formatting and the tracking state name.
     */
    private UsageType mUsageType;
    private AreaZoneType mAreaZoneType;
    /**
     * True only when the area zone is `ROAMING`; it chooses the abroad theme, the abroad separator
     * colour and the abroad tracking names.
     */
    private boolean mIsAbroad = false;

    private TextView mUnitsView;
    private ProgressBar mProgressBar;
    private LinearLayout mContainer;
    private Counter_v2 mCounter;
    private UnbilledUsageRecord mUnbilledUsageRecord;

    public static final String EXTRA_COUNTER = "EXTRA_COUNTER";
    public static final String EXTRA_UNBILLED_RECORD = "EXTRA_UNBILLED_RECORD";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Extras must be read before `setTheme`, because the theme depends on `mIsAbroad`. The
        // theme must be set before `super.onCreate` for it to apply to the window.
        getFromIntentExtras(getIntent());
        super.setTheme(mIsAbroad ? R.style.TranslucentStatusTheme_Abroad : R.style.TranslucentStatusTheme);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_usage_details);

        // `initViews` must run first: `displayAmounts` writes to `mUnitsView`, and
        // `startLoadingDetails` toggles `mProgressBar`.
        initViews();
        displayAmounts();
        displayProducts();
        startLoadingDetails();
    }

    /**
     * Expects at least one of the two extras. If both are present, the unbilled record is read
     * second, so its usage type and zone win over the counter's.
     */
    private void getFromIntentExtras(Intent intent) {
        if (intent.hasExtra(EXTRA_COUNTER)) {
            mCounter = (Counter_v2) intent.getSerializableExtra(EXTRA_COUNTER);
            mUsageType = mCounter.usageType;
            mAreaZoneType = mCounter.areaZoneType;
        }

        if (intent.hasExtra(EXTRA_UNBILLED_RECORD)) {
            mUnbilledUsageRecord = (UnbilledUsageRecord) intent.getSerializableExtra(EXTRA_UNBILLED_RECORD);
            // Only the first entry of the record's usage type list is used.
            mUsageType = mUnbilledUsageRecord.usageTypes.get(0);
            mAreaZoneType = mUnbilledUsageRecord.areaZoneType;
        }

        if (mAreaZoneType == AreaZoneType.ROAMING)
            mIsAbroad = true;
    }

    /**
     * Prefers the counter when present and otherwise reads the unbilled record, so one of the two
     * must be set.
     */
    private void displayAmounts() {
        Double price;
        UsageAmountDisplay usageAmountDisplay;

        if (mCounter != null) {
            price = mCounter.price;
            usageAmountDisplay = UsageAmountDisplayUtils.getUsageAmountDisplay(mCounter);
        } else {
            price = mUnbilledUsageRecord.amount;
            usageAmountDisplay = UsageAmountDisplayUtils.getUsageAmountDisplay(mUnbilledUsageRecord);
        }

        View consumedView = findViewById(R.id.consumed);
        // Talk counters use their own label for the consumed section; every other type gets the
        // generic "used" label.
        int stringResId = R.string.usage_detail_used_title;
        if (mUsageType.equals(UsageType.TALK)) {
            stringResId = R.string.usage_detail_talk_amount_title;
            mUnitsView.setText(R.string.usage_detail_talk_amount_title);
        }
        displaySection(consumedView, stringResId, usageAmountDisplay.consumed,
                usageAmountDisplay.unit, usageAmountDisplay.consumedFormatter);

        View availableView = findViewById(R.id.available);
        displaySection(availableView, R.string.usage_detail_remaining_title, usageAmountDisplay.available,
                usageAmountDisplay.unit, usageAmountDisplay.availableFormatter);

        View priceView = findViewById(R.id.price);
        // The price section uses the `unit_data_roaming_cutoff` string as its unit label. It is
        // formatted with the shared price formatter, and like the others it is hidden when the
        // price is null.
        displaySection(priceView, R.string.usage_detail_cost_title, price,
                getString(R.string.unit_data_roaming_cutoff), TelenorUtil.getPriceFormatter());

        //Modify Action Bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.actionbar_usage_details);

        // Each piece is appended with a leading space, so the title starts with a space. For
        // example, an assigned amount of 5 on an included counter gives " 5 <unit> <included
        // text>".
        String actionBarTitle = "";
        if (usageAmountDisplay.assigned != null)
            actionBarTitle += " " + usageAmountDisplay.assignedFormatter.format(usageAmountDisplay.assigned) + " " + usageAmountDisplay.unit;

        // Figures out the clause of the action bar, e.g. extrapack, included etc
        if (mUnbilledUsageRecord != null && mUnbilledUsageRecord.isUnlimited) {
            actionBarTitle += " " + getString(R.string.usage_secondary_title_free_usage);
        } else if (mCounter != null) {
            switch (mCounter.counterType) {
                case INCLUDED_IN_SUBSCRIPTION:
                    actionBarTitle += " " + getString(R.string.usage_secondary_title_included);
                    break;
                case EXTRA:
                    actionBarTitle += " " + getString(R.string.usage_secondary_title_extrapack);
                    break;
            }
        }

        TextView actionBarPrimaryTitle = (TextView) actionBar.getCustomView().findViewById(R.id.primary_text);
        TextView actionBarSecondaryTitle = (TextView) actionBar.getCustomView().findViewById(R.id.secondary_text);
        actionBarPrimaryTitle.setText(getTrafficTypeName());
        actionBarSecondaryTitle.setText(actionBarTitle);

        // The same text goes to both the custom view's secondary line and the standard action bar
        // title.
        actionBar.setTitle(actionBarTitle);

    }

    /**
     * Fills the label, amount and unit views inside one summary section. A null amount hides the
     * whole section. A NaN amount is shown as 0, so a NaN consumed value still renders as "0".
     */
    private void displaySection(View v, int labelId, Double amount, String unit, NumberFormat
            numberFormat) {
        if (amount != null) {
            TextView label = (TextView) v.findViewById(R.id.label);
            TextView description = (TextView) v.findViewById(R.id.amount);
            TextView unitTextView = (TextView) v.findViewById(R.id.unit);

            label.setText(getText(labelId).toString().toUpperCase());
            if (Double.isNaN(amount))
                amount = 0.0;

            description.setText(numberFormat.format(amount));
            unitTextView.setText(unit.toUpperCase());
        } else {
            v.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the spinner, then queues the unbilled-usage request for the saved subscription number,
     * formatted without prefix, filtered to `mUsageType`. The result arrives through
     * `mOperationListener`.
     */
    private void startLoadingDetails() {
        showProgressbar(true);

        UnbilledOperation_v2 unbilledOperation = new UnbilledOperation_v2(
                new Operation.OperationContext(this),
                mOperationListener,
                UnbilledOperation_v2.SUBSCRIPTION_PAYER_TYPE.ALL,
                false,
                PreferencesConnector.getInstance().getSubscriptionPhoneNumberAsMsisdn(TelenorUtil.MsisdnFormat.WITHOUT_PREFIX),
                mUsageType);

        OperationController.getInstance().queueCommand(unbilledOperation);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the home/up item is handled here, as a back press; every other item is passed to
        // the base class.
        boolean isHandled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
        }

        return isHandled;
    }

    /**
     * Builds the product rows from the counter only; an unbilled record or a null product list
     * leaves the container with just the buy button.
     */
    private void displayProducts() {

        LayoutInflater layoutInflater = LayoutInflater.from(this);

        ViewGroup container = (ViewGroup) findViewById(R.id.productsContainer);

        Button buyMoreBtn = (Button) findViewById(R.id.buyMoreButton);
        buyMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UsageDetailsActivity.this, ProductGroupListActivity.class);
                startActivity(intent);
            }
        });

        if (mCounter != null && mCounter.products != null) {
            for (CounterProduct product : mCounter.products) {
                // A product is repeated `count` times. Each row is inserted at index 0, so the
                // final order is reversed. For example, A (count 2) then B (count 1) ends up as B,
                // A, A.
                for (int i = 0; i < product.count; i++) {
                    View view = layoutInflater.inflate(R.layout.item_usage_product, container, false);
                    TextView title = (TextView) view.findViewById(R.id.nameTextView);
                    title.setText(product.name);
                    container.addView(view, 0);
                }
            }
        }
    }

    /**
     * Runs only from `commandCompleted` after `mUnbilled` is set. It reveals the container that
     * `initViews` hid and adds a row plus a divider for each record in the same area zone as this
     * screen.
     */
    private void displayContent() {
        mContainer.setVisibility(View.VISIBLE);

        LayoutInflater layoutInflater = LayoutInflater.from(this);

        ViewGroup container = (ViewGroup) findViewById(R.id.recordsContainer);
        int count = 0;
        for (UnbilledUsageRecord record : mUnbilled.unbilledUsageRecords) {

            // `count` increases for every record, including those skipped by the zone filter
            // below. It is compared against the full list size when deciding on the last divider.
            count++;

            if (record.areaZoneType.equals(mAreaZoneType)) {
                View view = layoutInflater.inflate(R.layout.item_usage_detail, container, false);

                TextView name = (TextView) view.findViewById(R.id.nameTextView);
                TextView amount = (TextView) view.findViewById(R.id.amountTextView);
                TextView price = (TextView) view.findViewById(R.id.priceTextView);

                name.setText(record.text);

                // This amount text is replaced in every branch of the switch below; the switch
                // also uses only the record's first usage type.
                amount.setText(UiHelper.NumberFormat.formatData(record.amount));

                switch (record.usageTypes.get(0)) {
                    case DATA:
                        //check if the usage amount is below 1000 mb.
                        boolean presentAmountInGBs = false;
                        // Two divisions by 1024 give megabytes. For example, a volume of
                        // 2147483648 gives 2048, which is at least 1000. That value is then
                        // divided again to 2.0 and shown with the `unit_data_big` unit. A volume
                        // of 524288000 gives 500 and stays in `unit_data`.
                        double intermediate = record.volume / 1024 / 1024; // intermediate entry in mb

                        if (intermediate >= 1000.0) {
                            presentAmountInGBs = true;
                        }

                        //calculate amount
                        if (presentAmountInGBs) {
                            intermediate /= 1024; //entry now in GB
                        }

                        String formattedAmount = UiHelper.NumberFormat.formatData(intermediate);

                        amount.setText(formattedAmount +
                                " " +
                                ((presentAmountInGBs) ? getString(R.string.unit_data_big).toUpperCase() : getString(R.string.unit_data).toUpperCase())
                        );
                        break;

                    case TALK:
                        // The duration is truncated to an int and shown as elapsed time. For
                        // example, 125 gives "02:05".
                        amount.setText(DateUtils.formatElapsedTime(record.duration.intValue()));
                        break;

                    default:
                        // Any other usage type, such as SMS or MMS, shows the event count.
                        amount.setText(String.valueOf(record.events));
                }

                price.setText(TelenorUtil.getNumberFormatted(record.amount, 2));

                // A 1-pixel, full-width view acts as the separator; its colour follows the abroad
                // or inland theme.
                TableRow.LayoutParams div = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 1);
                View view2 = new View(this);
                view2.setLayoutParams(div);

                if (mIsAbroad)
                    view2.setBackgroundColor(getResources().getColor(R.color.abroad_separator_color));
                else
                    view2.setBackgroundColor(getResources().getColor(R.color.inland_separator_color));

                //Hide the divider after the last record of the list.
                if (count == mUnbilled.unbilledUsageRecords.size())
                    view2.setVisibility(View.GONE);
                else
                    view2.setVisibility(View.VISIBLE);


                // The row is added before its divider, so each divider sits below its record.
                container.addView(view);
                container.addView(view2);
            }
        }
    }

    /**
     * Hides the content until the records load and keeps the spinner gone until
     * `startLoadingDetails` shows it. It also tints the spinner with the light text colour.
     */
    private void initViews() {
        mContainer = (LinearLayout) findViewById(R.id.container);
        mContainer.setVisibility(View.INVISIBLE);

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mProgressBar.getIndeterminateDrawable().setColorFilter(
                getResources().getColor(R.color.text_light), PorterDuff.Mode.SRC_IN);
        mProgressBar.setVisibility(View.GONE);

        mUnitsView = (TextView) findViewById(R.id.amountTextView);
    }

    private void showProgressbar(boolean show) {
        mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Cancellation and failure only hide the spinner, so the record container stays invisible.
     * Failure also passes the operation to the shared exception handler.
     */
    private IOperationListener mOperationListener = new SimpleOperationListener() {
        @Override
        public void commandCancelled(Operation command) {
            showProgressbar(false);
        }

        @Override
        public void commandFailed(Operation command) {
            showProgressbar(false);

            OperationExceptionHandler exceptionHandler = new OperationExceptionHandler(UsageDetailsActivity.this);
            exceptionHandler.handle(command, null);
        }

        @Override
        public void commandCompleted(final Operation command) {
            // The update is posted to the UI thread and skipped if the activity is finishing, so
            // no views are touched after the screen is closed.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        showProgressbar(false);

                        UnbilledOperation_v2 unbilledOperation = (UnbilledOperation_v2) command;

                        mUnbilled = unbilledOperation.getResponse();
                        displayContent();
                    }
                }
            });
        }
    };

    /**
     * Holds the latest unbilled response; `commandCompleted` writes it and `displayContent` reads
     * it.
     */
    private Unbilled mUnbilled;

    /**
     * Capitalises only the first character of the usage type name. For example, "data" becomes
     * "Data". The name must have at least one character for `substring(0,1)`.
     */
    private String getTrafficTypeName() {
        String name = AppUtil.getUsageTypeName(mUsageType);
        return name.substring(0,1).toUpperCase() + name.substring(1);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Sends a tracking state on every resume, picked by usage type and by whether the zone is
        // roaming. Types other than data, talk, SMS and MMS fall into the "other" states.
        switch (mUsageType) {
            case DATA:
                OmnitureManager.getStateBuilder().
                        setName(mIsAbroad ?
                                R.string.tracking_state_usage_details_data_abroad :
                                R.string.tracking_state_usage_details_data).build().send();
                break;
            case TALK:
                OmnitureManager.getStateBuilder().
                        setName(mIsAbroad ?
                                R.string.tracking_state_usage_details_talk_abroad :
                                R.string.tracking_state_usage_details_talk).build().send();
                break;
            case SMS:
                OmnitureManager.getStateBuilder().
                        setName(mIsAbroad ?
                                R.string.tracking_state_usage_details_sms_abroad :
                                R.string.tracking_state_usage_details_sms).build().send();
                break;
            case MMS:
                OmnitureManager.getStateBuilder().
                        setName(mIsAbroad ?
                                R.string.tracking_state_usage_details_mms_abroad :
                                R.string.tracking_state_usage_details_mms).build().send();
                break;
            default:
                OmnitureManager.getStateBuilder().
                        setName(mIsAbroad ?
                                R.string.tracking_state_usage_details_other_abroad :
                                R.string.tracking_state_usage_details_other).build().send();
        }
    }
}
