/*
 * Shows the details of one subscription, identified by an MSISDN from the starting Intent: the
 * package name, the monthly fee, the SIM cards, and the user, owner and payer with their
 * addresses. It also offers buttons to view prices and to change the subscription. Data comes from
 * a SubscriptionDetailLoader that calls back onProgress, onSuccess and onError. Progress and
 * success both redraw the whole screen through onSuccess from the loader's accumulated Result. A
 * blank Result is drawn before loading starts. When a SIM or subscription change returns
 * RESULT_OK, the loader is pointed at the server and restarted, and RESULT_OK is passed back to
 * this activity's caller.
 */
package no.talrimex.faktura.ui.subscription;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import no.talrimex.faktura.R;
import no.talrimex.faktura.bl.contact.ContactUtils;
import no.talrimex.faktura.bl.subscription.PriceUtils;
import no.talrimex.faktura.bl.subscription.SubscriptionManager;
import no.talrimex.faktura.bl.subscription.SubscriptionProductCampaingUtils;
import no.talrimex.faktura.bl.tracking.omniture.Action;
import no.talrimex.faktura.bl.tracking.omniture.OmnitureManager;
import no.talrimex.faktura.data.DataSource;
import no.talrimex.faktura.data.SubscriptionModel;
import no.talrimex.faktura.data.SubscriptionType;
import no.talrimex.faktura.data.mobilesubscription.SimCard;
import no.talrimex.faktura.data.mobilesubscription.SubscriptionPriceInfo;
import no.talrimex.faktura.data.subscription.Price;
import no.talrimex.faktura.data.subscription.SubscriptionProductCampaign;
import no.talrimex.faktura.network.framework.AppUtil;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.ui.UiHelper;
import no.talrimex.faktura.ui.common.BaseActivity;
import no.talrimex.faktura.ui.simcard.SimCardDetailActivity;
import no.talrimex.faktura.ui.view.simcard.SimCardLayout;
import no.talrimex.faktura.ui.view.simcard.SimCardView;
import no.talrimex.faktura.util.CalendarUtil;
import no.talrimex.faktura.util.OperationExceptionHandler;
import no.talrimex.faktura.util.OperationSequenceLoader;
import no.talrimex.faktura.util.logging.Log;

public class SubscriptionDetailActivity extends BaseActivity implements OperationSequenceLoader.OperationLoaderEventHandler<SubscriptionDetailLoader.Result> {

    private static final String EXTRA_MSISDN = "subscription";
    private TextView mPackageName;
    private TextView mMonthlyFeeTitle;
    private TextView mMonthlyFeeValue;
    private String mMsisdn;
    /**
     * Request code for SIM card detail; the subscription change flow uses the literal 1, and
     * onActivityResult handles both the same way.
     */
    private static final int REQUEST_CHANGE_SIM = 4;
    private FrameLayout mSimCardContainer;
    private View mSimCardSection;
    private Button mShowAllPricesButton;
    private Button mChangeSubscriptionButton;
    private ProgressBar mProgressBar;
    private LinearLayout mUserLayout;
    private LinearLayout mOwnerLayout;
    private LinearLayout mPayerLayout;
    private TextView mUserName;
    private TextView mUserStreet;
    private TextView mUserPostalCodeCity;
    private TextView mOwnerName;
    private TextView mOwnerStreet;
    private TextView mOwnerPostalCodeCity;
    private TextView mPayerName;
    private TextView mPayerStreet;
    private TextView mPayerPostalCodeCity;
    /**
     * Holds the accumulated Result that the callbacks and the change button read. It is created in
     * onCreate after initViews, so the click handlers depend on onCreate having finished.
     */
    private SubscriptionDetailLoader mLoader;

    public static void startSubscriptionDetailActivity(Context context, String msisdn) {
        Intent starter = new Intent(context, SubscriptionDetailActivity.class);
        starter.putExtra(EXTRA_MSISDN, msisdn);
        context.startActivity(starter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_detail);
        mMsisdn = getIntent().getStringExtra(EXTRA_MSISDN);

        findViews();
        initViews();

        // Draws a freshly constructed Result before any data arrives; its null parts hide their
        // sections, and any missing party leaves the progress bar showing.
        onSuccess(new SubscriptionDetailLoader.Result());

        // The activity is both the context and the event handler, so loader callbacks land in
        // onProgress, onSuccess and onError below.
        mLoader = new SubscriptionDetailLoader(this, this);
        mLoader.setMsisdn(mMsisdn);
        mLoader.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        OmnitureManager.getStateBuilder()
                .setName(R.string.tracking_state_subscription_details)
                .build()
                .send();
    }


    /**
     * A null list leaves the container as it was, keeping previously drawn cards. A null built
     * view hides the whole SIM section.
     */
    private void displaySimcards(List<SimCard> simcards, String brand) {
        if (simcards != null) {
            View simView = new SimCardLayout.Builder(this)
                    .setSimCards(simcards)
                    .setBrand(brand)
                    .setOnSimcardClickListener(
                            new SimCardView.OnSimCardViewClickListener() {
                                @Override
                                public void onSimCardViewClick(SimCard simCard) {
                                    // Passes the subscription's MSISDN and the tapped card's
                                    // msisdn; a RESULT_OK under REQUEST_CHANGE_SIM triggers a
                                    // server reload.
                                    SimCardDetailActivity.startSimDetailActivityForResult(SubscriptionDetailActivity.this, mMsisdn, simCard.msisdn, REQUEST_CHANGE_SIM);
                                }
                            }
                    )
                    .build();

            // Cleared first because this runs on every progress step, and old card views would
            // otherwise pile up.
            mSimCardContainer.removeAllViews();

            if (simView != null) {
                simView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                mSimCardContainer.addView(simView);
            } else {
                mSimCardSection.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Visibility rules: with no subscription, both buttons are hidden; for a private one, both are
     * shown, but change is hidden for MBB or when the user is not the owner; for a non-private
     * one, both are hidden. Example: a private MBB subscription the user owns shows prices but not
     * change.
     */
    private void displaySubscription(SubscriptionModel subscription) {
        if (subscription == null) {
            mPackageName.setText("");
            mChangeSubscriptionButton.setVisibility(View.GONE);
            mShowAllPricesButton.setVisibility(View.GONE);
        } else {
            mPackageName.setText(subscription.name);
            mChangeSubscriptionButton.setVisibility(View.VISIBLE);
            mShowAllPricesButton.setVisibility(View.VISIBLE);

            // The two checks hide the change button independently, so either condition alone is
            // enough.
            if (subscription.isPrivate) {
                if (SubscriptionType.MBB.equals(subscription.subscriptionType)) {
                    mChangeSubscriptionButton.setVisibility(View.GONE);
                }
                if (!SubscriptionManager.getInstance().isOwner(subscription)) {
                    mChangeSubscriptionButton.setVisibility(View.GONE);
                }
            } else {
                mShowAllPricesButton.setVisibility(View.GONE);
                mChangeSubscriptionButton.setVisibility(View.GONE);
            }
        }
    }

    private void findViews() {
        mProgressBar = (ProgressBar) findViewById(R.id.progress_indicator);
        mProgressBar.getIndeterminateDrawable().setColorFilter(this.getResources().getColor(R.color.text_light), PorterDuff.Mode.SRC_IN);

        mUserLayout = (LinearLayout) findViewById(R.id.row_user);
        mOwnerLayout = (LinearLayout) findViewById(R.id.row_owner);
        mPayerLayout = (LinearLayout) findViewById(R.id.row_payer);
        // Each row layout uses the same child ids, so lookups are scoped to the row to reach the
        // right TextView.
        mUserName = (TextView) mUserLayout.findViewById(R.id.name);
        mUserStreet = (TextView) mUserLayout.findViewById(R.id.street_name);
        mUserPostalCodeCity = (TextView) mUserLayout.findViewById(R.id.postal_code_city);
        mOwnerName = (TextView) mOwnerLayout.findViewById(R.id.name);
        mOwnerStreet = (TextView) mOwnerLayout.findViewById(R.id.street_name);
        mOwnerPostalCodeCity = (TextView) mOwnerLayout.findViewById(R.id.postal_code_city);
        mPayerName = (TextView) mPayerLayout.findViewById(R.id.name);
        mPayerStreet = (TextView) mPayerLayout.findViewById(R.id.street_name);
        mPayerPostalCodeCity = (TextView) mPayerLayout.findViewById(R.id.postal_code_city);


        mShowAllPricesButton = (Button) findViewById(R.id.subscription_detail_show_all_prices_button);
        mChangeSubscriptionButton = (Button) findViewById(R.id.change_subscription_button);
        mPackageName = (TextView) findViewById(R.id.subscription_detail_packagename);
        mMonthlyFeeTitle = (TextView) findViewById(R.id.subscription_detail_monthly_fee_title);
        mMonthlyFeeValue = (TextView) findViewById(R.id.subscription_detail_monthly_fee_value);
        mSimCardContainer = (FrameLayout) findViewById(R.id.simcard_container);
        mSimCardSection = findViewById(R.id.simcard_section);
    }

    private void initViews() {
        mShowAllPricesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(SubscriptionDetailActivity.this, MySubscriptionPriceListActivity.class);
                startActivity(myIntent);
            }
        });

        mChangeSubscriptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against taps before a subscription has loaded; the click is ignored
                // rather than failing on a null model.
                if (mLoader.getResult().subscription == null) {
                    return;
                }

                // If a change is not allowed yet, a dialog shows the date when it becomes
                // available instead of opening the alternatives screen.
                if (SubscriptionManager.getInstance().isSubscriptionChangeAvailable(mLoader.getResult().subscription)) {
                    startSubscriptionAlternativesActivityForResult();
                } else {
                    showChangeNotAvailableDialog(mLoader.getResult().subscription);
                }
            }
        });

        TextView userLayoutTitle = (TextView) mUserLayout.findViewById(R.id.header_title);
        TextView ownerLayoutTitle = (TextView) mOwnerLayout.findViewById(R.id.header_title);
        TextView payerLayoutTitle = (TextView) mPayerLayout.findViewById(R.id.header_title);

        userLayoutTitle.setText(getString(R.string.subscription_detail_user_section_header));
        ownerLayoutTitle.setText(getString(R.string.subscription_detail_owner_section_header));
        payerLayoutTitle.setText(getString(R.string.subscription_detail_payer_section_header));
    }

    private void showChangeNotAvailableDialog(SubscriptionModel subscriptionModel) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder
                .setMessage(getString(
                                R.string.change_subscription_available_at,
                                CalendarUtil.formatSimpleDate(SubscriptionManager.getInstance().getSubscriptionChangeAvailableDate(subscriptionModel))
                        )
                )
                .setCancelable(true)
                .setPositiveButton(getString(R.string.common_close),
                        new DialogInterface.OnClickListener() {
                            // Empty handler; the dialog's close button only dismisses it.
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();


        alertDialog.show();
    }


    private void startSubscriptionAlternativesActivityForResult() {
        // indicate that change subscription process started by user manually itself
        OmnitureManager.getInstance().saveSalesSource(Action.SALES_TYPE.MANUAL, Action.SALES_LOCATION.SUBSCRIPTION_DETAIL);

        // Request code 1 matches the case in onActivityResult that reloads after a change.
        SubscriptionAlternativesActivity.startSubscriptionAlternativesActivityForResult(this, mMsisdn, 1);
    }

    /**
     * The title is the formatted number, or the secret-number text when the number is hidden; it
     * stays empty until a subscription is loaded.
     */
    protected void setActionBarTitle(SubscriptionModel subscription) {
        String phoneNumber = "";

        if (subscription != null) {
            phoneNumber = subscription.isSecretNumber ? getString(R.string.common_secret_number) : ContactUtils.getFormattedPhoneNumber(subscription.msisdn);
        }
        setCustomTitle(phoneNumber);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow behaves like the back key.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Both request codes fall through to the same reload.
            case REQUEST_CHANGE_SIM:
            case 1:
                // Subscription or sim card has been changed, reload from server
                if (resultCode == Activity.RESULT_OK) {
                    // Called before the loader is restarted with the server as its data source, so
                    // the reload does not come from cached data.
                    AppUtil.makeCurrentCacheOlder();
                    // The result is set without finishing, so the caller learns of the change
                    // whenever the user leaves this screen.
                    setResult(Activity.RESULT_OK);
                    mLoader.setDataSource(DataSource.SERVER);
                    mLoader.start();
                }
                break;
        }
    }

    @Override
    public void onProgress(int sequenceId) {
        Log.d("PROGRESS " + sequenceId);
        // Each progress step redraws the whole screen from whatever the loader has gathered so
        // far.
        SubscriptionDetailLoader.Result result = mLoader.getResult();
        onSuccess(result);

        // if sequence 2 was loaded from server
        if (sequenceId == 2 && DataSource.SERVER.equals(mLoader.getDataSource())) {
            // update subscription manager's current subscription
            SubscriptionManager.getInstance().setCurrentSubscription(mLoader.getResult().subscription);
        }
    }

    @Override
    public void onSuccess(SubscriptionDetailLoader.Result result) {
        Log.d("SUCCESS");

        setActionBarTitle(result.subscription);
        displaySubscription(result.subscription);
        // An empty brand is passed when there is no subscription yet.
        displaySimcards(result.simCards, result.subscription == null ? "" : result.subscription.brand);
        displayMonthlyFee(result.subscriptionPriceInfo);
        displayUserInfo(result);
    }

    /**
     * The fee is built from the listed prices with only the subscribed campaigns applied; a null
     * info hides both the title and the value.
     */
    private void displayMonthlyFee(SubscriptionPriceInfo subscriptionPriceInfo) {
        if (subscriptionPriceInfo != null) {
            List<SubscriptionProductCampaign> subscribedCampaigns = SubscriptionProductCampaingUtils.filterSubscribedDiscounts(subscriptionPriceInfo.campaigns);
            Price price = PriceUtils.createMonthlyPrice(subscriptionPriceInfo.prices, subscribedCampaigns);
            mMonthlyFeeValue.setText(UiHelper.NumberFormat.formatPrice(price.getAmount()));
            mMonthlyFeeTitle.setVisibility(View.VISIBLE);
            mMonthlyFeeValue.setVisibility(View.VISIBLE);
        } else {
            mMonthlyFeeTitle.setVisibility(View.GONE);
            mMonthlyFeeValue.setVisibility(View.GONE);
        }
    }

    private void displayUserInfo(SubscriptionDetailLoader.Result result) {
        // The bar is hidden first, then shown again by any missing party, so it stays visible
        // until owner, payer and user are all present. Example: owner and user loaded but payer
        // null hides the payer row and keeps the bar showing.
        mProgressBar.setVisibility(View.GONE);

        // if owner is present
        if (result.owner != null) {
            mOwnerName.setText(CustomerUIHelper.getDisplayName(result.owner));
            mOwnerStreet.setText(CustomerUIHelper.getUserAddress(result.owner));
            mOwnerPostalCodeCity.setText(CustomerUIHelper.getPostal(result.owner));
            mOwnerLayout.setVisibility(View.VISIBLE);
        } else {
            mOwnerLayout.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        // if payer is present
        if (result.payer != null) {
            mPayerName.setText(CustomerUIHelper.getDisplayName(result.payer));
            mPayerStreet.setText(CustomerUIHelper.getUserAddress(result.payer));
            mPayerPostalCodeCity.setText(CustomerUIHelper.getPostal(result.payer));
            mPayerLayout.setVisibility(View.VISIBLE);
        } else {
            mPayerLayout.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        // if user is present
        if (result.user != null) {
            mUserName.setText(CustomerUIHelper.getDisplayName(result.user));
            mUserStreet.setText(CustomerUIHelper.getUserAddress(result.user));
            mUserPostalCodeCity.setText(CustomerUIHelper.getPostal(result.user));
            mUserLayout.setVisibility(View.VISIBLE);
        } else {
            mUserLayout.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onError(Operation operation) {
        // Error handling is handed to OperationExceptionHandler; the bar is then hidden so it does
        // not spin forever.
        new OperationExceptionHandler(this).handle(operation, null);
        mProgressBar.setVisibility(View.GONE);
    }

}
