/*
 * Shows the user's current subscription beside the one a sales tip suggests, and lets them go on
 * to order it. onCreate reads the SalesTip from the intent, binds the views and renders the texts
 * from the tip alone. It then queues a validator operation built from the tip's product ids. When
 * that completes, the result is stored in mValidation, the texts are rendered again with campaign
 * and binding changes, and a cached subscriptions fetch may reveal the view-all button. Every
 * child screen is started with request code 1, and a RESULT_OK from any of them finishes this
 * screen with RESULT_OK.
 */
package no.talrimex.faktura.ui.salestips;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import no.talrimex.faktura.R;
import no.talrimex.faktura.bl.subscription.SubscriptionManager;
import no.talrimex.faktura.bl.tracking.omniture.Action;
import no.talrimex.faktura.bl.tracking.omniture.OmnitureManager;
import no.talrimex.faktura.bl.tracking.omniture.OmnitureUtils;
import no.talrimex.faktura.data.DataSource;
import no.talrimex.faktura.data.SubscriptionModel;
import no.talrimex.faktura.data.SubscriptionType;
import no.talrimex.faktura.data.salestip.SalesTip;
import no.talrimex.faktura.data.salestip.SalesTipProduct;
import no.talrimex.faktura.data.salestip.SalesTipProductChange;
import no.talrimex.faktura.data.salestip.SalesTipProductValidation;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.OperationController;
import no.talrimex.faktura.network.framework.SimpleOperationListener;
import no.talrimex.faktura.operation.MobileSubscriptionOperation;
import no.talrimex.faktura.operation.TelenorOperation;
import no.talrimex.faktura.operation.subscription.SubscriptionAlternativesValidatorOperation;
import no.talrimex.faktura.ui.common.BaseActivity;
import no.talrimex.faktura.ui.subscription.AddonCompareActivity;
import no.talrimex.faktura.ui.subscription.SubscriptionAlternativesActivity;
import no.talrimex.faktura.util.ActionBarStyler;
import no.talrimex.faktura.util.OperationExceptionHandler;

public class SubscriptionCompareActivity extends BaseActivity {

    /**
     * Extra key shared by the static starter and getExtras; both must use it for the tip to
     * arrive.
     */
    private static final String INTENT_EXTRA_KEY_TIP = "tip";

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers pass a non-Activity context. The tip travels as a
     * Serializable extra, which getExtras reads back with getSerializable.
     */
    public static void startSubscriptionCompareActivity(Context context, SalesTip salesTip) {
        Intent i = new Intent(context, SubscriptionCompareActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra(INTENT_EXTRA_KEY_TIP, salesTip);
        context.startActivity(i);
    }

    /**
     * Passed to the validator operation in callValidator, so createValidatorListener must run
     * first or the operation would get a null listener.
     */
    private IOperationListener mValidatorListener;

    private ProgressBar mProgressBar;

    private SalesTip mTip;

    private TextView mFromTitle;

    private TextView mFromPackageName;

    private TextView mFromInfo;

    private TextView mFromPrice;

    private TextView mToTitle;

    private TextView mToPackageName;

    private TextView mToInfo;

    private TextView mToPrice;

    private TextView mToPriceSubtitle;

    private Button mChangeToSuggestedButton;

    private Button mViewAllSubscriptionButton;

    /**
     * Null until the validator completes; updateTexts and the change button's click handler both
     * accept a null value.
     */
    private SalesTipProductValidation mValidation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compare_subscription);
        // Order matters: mTip must be read before anything uses it, and findViews must run before
        // initViews, whose updateTexts call writes into the views.
        getExtras();
        setupActionBar();
        findViews();
        initViews();

        createValidatorListener();
        callValidator();
    }

    private void createValidatorListener() {
        mValidatorListener = new SimpleOperationListener() {

            @Override
            public void commandStarted(Operation command) {
                // The progress bar is driven only by this listener's callbacks.
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void commandCompleted(Operation command) {
                mProgressBar.setVisibility(View.INVISIBLE);
                // The change button appears only here, so the user cannot proceed until validation
                // has succeeded.
                mChangeToSuggestedButton.setVisibility(View.VISIBLE);

                // - Save the result to the validation member
                SubscriptionAlternativesValidatorOperation oper = (SubscriptionAlternativesValidatorOperation) command;
                // Cast is safe only because this listener is given solely to the
                // SubscriptionAlternativesValidatorOperation queued in callValidator.
                mValidation = oper.getResult();

                // - Update the texts
                updateTexts();

                // - Show the view-all button if the user owns this non-MBB subscription
                startGetSubscriptions();
            }

            @Override
            public void commandFailed(Operation failedOperation) {
                // On failure the error handler shows a message, and dismissing it closes the
                // screen, because without a validation there is nothing to order.
                mProgressBar.setVisibility(View.INVISIBLE);
                // - Show proper error message
                OperationExceptionHandler handler = new OperationExceptionHandler(SubscriptionCompareActivity.this);
                handler.handle(failedOperation, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            }

            @Override
            public void commandCancelled(Operation command) {
                // A cancelled validation only hides the progress bar; the change button stays
                // invisible.
                mProgressBar.setVisibility(View.INVISIBLE);
            }
        };
    }

    /**
     * Builds the validator's parameters from the tip: an optional changeId plus a comma-joined
     * addProducts list.
     */
    private void callValidator() {
        // - Calculate params for the server call
        Bundle params = new Bundle();
        if (mTip.salesTipActionType == SalesTip.SALES_TIP_ACTION_TYPE.CHANGE_SUBSCRIPTION) {
            // changeId is sent only for CHANGE_SUBSCRIPTION tips; appending "" turns the numeric
            // id into a string.
            params.putString("changeId", mTip.salesTipProductInformation.subscriptionProduct.productId + "");
        }
        // Ids are gathered in the order addons, binding, campaign, terminal; null lists and a null
        // terminal are skipped.
        List<Integer> products = new ArrayList<>();
        // - Add all the addon products
        if (mTip.salesTipProductInformation.addonProducts != null) {
            for (SalesTipProduct product : mTip.salesTipProductInformation.addonProducts) {
                products.add(product.productId);
            }
        }
        // - Add all the binding products
        if (mTip.salesTipProductInformation.bindingProducts != null) {
            for (SalesTipProduct product : mTip.salesTipProductInformation.bindingProducts) {
                products.add(product.productId);
            }
        }
        // - Add all the campaign products
        if (mTip.salesTipProductInformation.campaignProducts != null) {
            for (SalesTipProduct product : mTip.salesTipProductInformation.campaignProducts) {
                products.add(product.productId);
            }
        }
        // - Add the terminal product
        if (mTip.salesTipProductInformation.terminalProduct != null) {
            products.add(mTip.salesTipProductInformation.terminalProduct.productId);
        }

        // Appends each id plus a comma, then drops the last comma; for [12, 34] this gives
        // "12,34," and then "12,34". An empty list stays "".
        String productsString = "";
        for (Integer productID : products) {
            productsString += productID + ",";
        }
        if (productsString.length() > 0) {
            productsString = productsString.substring(0, productsString.length() - 1);
        }

        // - For MBB the main prod id is sent as addProducts parameter
        if (mTip.salesTipProductType == SalesTip.SALES_TIP_PRODUCT_TYPE.MOBILE_BROADBAND) {
            // For mobile broadband the gathered list is discarded and only the subscription's
            // mainSubProductId is sent.
            params.putString("addProducts", mTip.salesTipProductInformation.subscriptionProduct.mainSubProductId + "");
        } else {
            params.putString("addProducts", productsString);
        }

        // The tip's subscription endUserId selects which subscription is validated.
        TelenorOperation validatorOperation = new SubscriptionAlternativesValidatorOperation(new Operation.OperationContext(this),
                mTip.subscription.endUserId, mValidatorListener, params);
        validatorOperation.isNonCancelable = true;
        OperationController.getInstance().queueCommand(validatorOperation);
    }

    
    /**
     * The up arrow enabled here is handled in onOptionsItemSelected as a back press.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        ActionBarStyler.setCustomTitle(actionBar, getString(R.string.change_subscription_screen_title));
    }

    private void getExtras() {
        // Expects the extras to be present, as they are when the screen is launched through
        // startSubscriptionCompareActivity.
        mTip = (SalesTip) getIntent().getExtras().getSerializable(INTENT_EXTRA_KEY_TIP);
    }

    private void findViews() {
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        mChangeToSuggestedButton = (Button) findViewById(R.id.button_change_to_suggested);
        // Hidden until the validator completes successfully.
        mChangeToSuggestedButton.setVisibility(View.INVISIBLE);

        mFromTitle = (TextView) findViewById(R.id.from_title);
        mFromPackageName = (TextView) findViewById(R.id.from_package_name);
        mFromInfo = (TextView) findViewById(R.id.from_info);
        mFromPrice = (TextView) findViewById(R.id.from_price);

        mToTitle = (TextView) findViewById(R.id.to_title);
        mToPackageName = (TextView) findViewById(R.id.to_package_name);
        mToInfo = (TextView) findViewById(R.id.to_info);
        mToPrice = (TextView) findViewById(R.id.to_price);
        mToPriceSubtitle = (TextView) findViewById(R.id.to_price_subtitle);

        mViewAllSubscriptionButton = (Button) findViewById(R.id.view_all_subscription_button);

        // ViewOutlineProvider exists only from API 21. The outline follows the background
        // drawable's shape, or the view's full bounds when there is no background, and is given
        // 0.7 alpha in both cases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mViewAllSubscriptionButton.setOutlineProvider(new ViewOutlineProvider() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void getOutline(View view, Outline outline) {
                    Drawable drawable = view.getBackground();
                    if (drawable != null) {
                        drawable.getOutline(outline);
                        outline.setAlpha(0.7f);
                    } else {
                        outline.setRect(0, 0, view.getWidth(), view.getHeight());
                        outline.setAlpha(0.7f);
                    }
                }
            });
        }
    }

    private void initViews () {
        mChangeToSuggestedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sale source is recorded as a tip at its location before either order path
                // starts.
                OmnitureManager.getInstance().saveSalesSource(Action.SALES_TYPE.TIP, OmnitureUtils.getSalesLocationFrom(mTip));
                // Shows the addon comparison only when a validation exists and has changes to
                // display; otherwise, including when mValidation is null, it goes straight to
                // order confirmation.
                if (mValidation != null && !AddonCompareActivity.noChangesToDisplay(mValidation)) {
                    AddonCompareActivity.startAddonCompareActivityForResult(SubscriptionCompareActivity.this, mValidation, mTip, 1);
                } else {
                    OrderConfirmActivity.startOrderConfirmActivityForResult(SubscriptionCompareActivity.this, mValidation, mTip, 1);
                }
            }
        });

        mViewAllSubscriptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records a manual sale source, unlike the tip source used by the change button.
                OmnitureManager.getInstance().saveSalesSource(Action.SALES_TYPE.MANUAL, Action.SALES_LOCATION.SUBSCRIPTION_COMPARE);
                SubscriptionAlternativesActivity.startSubscriptionAlternativesActivityForResult(SubscriptionCompareActivity.this, mTip.subscription.endUserId, 1);
            }
        });
        // Hidden by default; only startGetSubscriptions can make it visible.
        mViewAllSubscriptionButton.setVisibility(View.GONE);
        // First render happens before validation, so the price subtitle then lists only the tip's
        // own binding products.
        updateTexts();
    }

    /**
     * Runs twice, from initViews and after validation. Each side's info text is a concatenation of
     * SalesTipHelper fragments, with the data-choke text passed separately to decorateProductInfo.
     */
    private void updateTexts() {
        mFromPackageName.setText(mTip.subscription.name);

        SalesTipProduct currentProduct = mTip.currentProductInformation.subscriptionProduct;
        String dataChokeQuota = SalesTipHelper.getDataChokeQuota(currentProduct, false);
        String fromSubscriptionInfo = SalesTipHelper.getFreeUsageText(this, currentProduct, false) + SalesTipHelper.getIncludedVoiceQuota(currentProduct, false) + SalesTipHelper.getSMSQuota(currentProduct, false) + SalesTipHelper.getMMSQuota(currentProduct, false) + SalesTipHelper.getDataQuota(currentProduct, mTip.currentProductInformation.subscriptionProduct.dataDownloadBandwidth, false) + SalesTipHelper.getAddonProducts(mTip.currentProductInformation.addonProducts, false) + dataChokeQuota;
        // Removes one trailing newline so the text does not end in an empty line.
        if (fromSubscriptionInfo.endsWith("\n")) {
            fromSubscriptionInfo = fromSubscriptionInfo.substring(0, fromSubscriptionInfo.length() - 1);
        }

        // Only the from side is hidden when its text is blank or whitespace.
        if (fromSubscriptionInfo.trim().length() == 0)
            mFromInfo.setVisibility(View.GONE);

        mFromInfo.setText(SalesTipHelper.decorateProductInfo(fromSubscriptionInfo, dataChokeQuota));

        mFromPrice.setText(SalesTipHelper.getPrice(mTip.currentProductInformation, true));

        // Collects the tip's binding product ids so that binding changes from the validation are
        // not listed twice.
        List<Integer> changeProductIds = new ArrayList<Integer>();

        // - Null check and set to currentproduct in case tip has no salestipproduct information
        if (mTip.salesTipProductInformation.subscriptionProduct == null) {
            // Writes the current product into the tip itself. Because initViews runs before
            // callValidator, this also means callValidator never reads productId or
            // mainSubProductId from a null product.
            mTip.salesTipProductInformation.subscriptionProduct = mTip.currentProductInformation.subscriptionProduct;
        }

        mToPackageName.setText(mTip.salesTipProductInformation.subscriptionProduct.name);
        SalesTipProduct salesTipProduct = mTip.salesTipProductInformation.subscriptionProduct;
        dataChokeQuota = SalesTipHelper.getDataChokeQuota(salesTipProduct, false);
        String toSubscriptionInfo = SalesTipHelper.getFreeUsageText(this, salesTipProduct, false) + SalesTipHelper.getIncludedVoiceQuota(salesTipProduct, false) + SalesTipHelper.getSMSQuota(salesTipProduct, false) + SalesTipHelper.getMMSQuota(salesTipProduct, false) + SalesTipHelper.getDataQuota(salesTipProduct, mTip.salesTipProductInformation.subscriptionProduct.dataDownloadBandwidth, false) + SalesTipHelper.getAddonProducts(mTip.salesTipProductInformation.addonProducts, false) + dataChokeQuota;
        if (toSubscriptionInfo.endsWith("\n")) {
            toSubscriptionInfo = toSubscriptionInfo.substring(0, toSubscriptionInfo.length() - 1);
        }
        mToInfo.setText(SalesTipHelper.decorateProductInfo(toSubscriptionInfo, dataChokeQuota));

        // The suggested price is shown from monthlyPrice with strike-through formatting.
        mToPrice.setText(SalesTipHelper.getStrikeThroughPriceInformation(mTip.salesTipProductInformation.monthlyPrice));

        // Subtitle lines, in order: campaign changes with result ADDED, then the tip's binding
        // product names, then ADDED binding changes whose id is not already among them. With tip
        // binding id [5] and ADDED changes 5 and 7, it shows the tip's name for 5 and the change's
        // name for 7.
        String toPriceSubtitleString = "";

        if (mValidation != null) {
            for (SalesTipProductChange change : mValidation.campaignChanges) {
                if (change.result == SalesTipProductChange.PRODUCT_RESULT.ADDED) {
                    toPriceSubtitleString += change.productName + "\n";
                }
            }
        }

        if (mTip.salesTipProductInformation.bindingProducts != null) {
            for (SalesTipProduct product : mTip.salesTipProductInformation.bindingProducts) {
                toPriceSubtitleString += product.name + "\n";
                changeProductIds.add(product.productId);
            }
        }

        if (mValidation != null) {
            for (SalesTipProductChange change : mValidation.bindingChanges) {
                if (change.result == SalesTipProductChange.PRODUCT_RESULT.ADDED && !changeProductIds.contains(change.productId)) {
                    toPriceSubtitleString += change.productName + "\n";
                }
            }
        }

        // Every line ends with a newline, so the subtitle keeps a trailing newline, unlike the
        // info texts.
        mToPriceSubtitle.setText(toPriceSubtitleString);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves exactly like the back button.
                onBackPressed();
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 covers addon compare, order confirm and subscription alternatives, so
        // success from any of them closes this screen as successful.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // We were successful in changing subscriptions
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Reads subscriptions from cache. It shows the view-all button when an entry's msisdn equals
     * the tip's endUserId, the user owns it and it is not MBB. A failed fetch is ignored and the
     * button stays hidden.
     */
    private void startGetSubscriptions() {
        MobileSubscriptionOperation operation = new MobileSubscriptionOperation(
                new Operation.OperationContext(this),
                new SimpleOperationListener() {
                    @Override
                    public void commandCompleted(Operation command) {
                        ArrayList<SubscriptionModel> subscriptions = ((MobileSubscriptionOperation) command).getSubscriptions();
                        for (SubscriptionModel subscription : subscriptions) {
                            if (subscription.msisdn.equals(mTip.subscription.endUserId) && SubscriptionManager.getInstance().isOwner(subscription)) {
                                if (!SubscriptionType.MBB.equals(subscription.subscriptionType)) {
                                    mViewAllSubscriptionButton.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }

                    @Override
                    public void commandFailed(Operation command) {}
                });
        operation.setDatasDataSource(DataSource.CACHE);
        OperationController.getInstance().queueCommand(operation);
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Sends the tip-compare tracking state on every resume, not only on the first display.
        OmnitureManager.getStateBuilder().setName(R.string.tracking_state_tip_subscription_compare).build().send();
    }
}
