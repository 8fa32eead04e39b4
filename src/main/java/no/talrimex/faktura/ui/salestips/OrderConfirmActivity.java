/*
 * The last step before a subscription change is ordered, reached through either of two start
 * methods. The tip variant carries a SalesTip, while the change variant carries an end user id and
 * the current and new subscriptions; both carry the validation. onCreate reads every extra, so the
 * extras of the other variant read as null, and a non-null mTip then chooses the variant in both
 * updateTexts and order. Confirming starts the order-finished screen for a result. Only RESULT_OK
 * from that screen is passed back to this screen's caller and closes this screen.
 */
package no.talrimex.faktura.ui.salestips;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import no.talrimex.faktura.R;
import no.talrimex.faktura.bl.salestip.SalesTipProductChangeUtils;
import no.talrimex.faktura.bl.subscription.SubscriptionUtils;
import no.talrimex.faktura.data.salestip.SalesTip;
import no.talrimex.faktura.data.salestip.SalesTipProduct;
import no.talrimex.faktura.data.salestip.SalesTipProductChange;
import no.talrimex.faktura.data.salestip.SalesTipProductValidation;
import no.talrimex.faktura.data.subscription.SubscriptionProduct;
import no.talrimex.faktura.ui.common.BaseActivity;
import no.talrimex.faktura.util.ActionBarStyler;

/**
 * Last step before a subscription change is ordered: shows the subscription changed from and to,
 * what the new one includes, its price and campaigns. Confirming places the order in
 * {@link SubscriptionOrderFinishedActivity}; a placed order finishes this screen with RESULT_OK.
 */
public class OrderConfirmActivity extends BaseActivity {

    /**
     * Both start methods share these keys. The tip variant never puts the end user or subscription
     * extras, so those fields read as null.
     */
    private static final String EXTRA_VALIDATION = "validation";
    private static final String EXTRA_SALES_TIP = "salesTip";
    private static final String EXTRA_END_USER_ID = "endUserId";
    private static final String EXTRA_CURRENT_SUBSCRIPTION = "currentSubscription";
    private static final String EXTRA_CHANGE_SUBSCRIPTION = "changeSubscription";

    /**
     * Request code for the order-finished screen, matched in onActivityResult.
     */
    private static final int REQUEST_ORDER = 1;

    /**
     * May be null, which the campaign step checks before use.
     */
    private SalesTipProductValidation mValidation;
    /**
     * Set only by the tip variant; null means the subscription change variant.
     */
    private SalesTip mTip;
    private String mEndUserId;
    private SubscriptionProduct mCurrentSubscription;
    private SubscriptionProduct mChangeSubscription;

    /**
     * Sales tip variant: the subscriptions and the end user are taken from the tip.
     */
    public static void startOrderConfirmActivityForResult(Activity context, SalesTipProductValidation validation, SalesTip salesTip, int requestCode) {
        Intent intent = new Intent(context, OrderConfirmActivity.class);
        intent.putExtra(EXTRA_VALIDATION, validation);
        intent.putExtra(EXTRA_SALES_TIP, salesTip);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * Subscription change variant: current subscription changed to another one.
     */
    public static void startOrderConfirmActivityForResult(Activity context, String endUserId, SubscriptionProduct currentSubscription,
                                                          SubscriptionProduct changeSubscription, SalesTipProductValidation validation, int requestCode) {
        Intent intent = new Intent(context, OrderConfirmActivity.class);
        intent.putExtra(EXTRA_END_USER_ID, endUserId);
        intent.putExtra(EXTRA_CURRENT_SUBSCRIPTION, currentSubscription);
        intent.putExtra(EXTRA_CHANGE_SUBSCRIPTION, changeSubscription);
        intent.putExtra(EXTRA_VALIDATION, validation);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_confirm);

        Intent intent = getIntent();
        // getSerializableExtra returns null for a key that was never put, so each field is null
        // unless its variant supplied it.
        mValidation = (SalesTipProductValidation) intent.getSerializableExtra(EXTRA_VALIDATION);
        mTip = (SalesTip) intent.getSerializableExtra(EXTRA_SALES_TIP);
        mEndUserId = intent.getStringExtra(EXTRA_END_USER_ID);
        mCurrentSubscription = (SubscriptionProduct) intent.getSerializableExtra(EXTRA_CURRENT_SUBSCRIPTION);
        mChangeSubscription = (SubscriptionProduct) intent.getSerializableExtra(EXTRA_CHANGE_SUBSCRIPTION);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        ActionBarStyler.setCustomTitle(actionBar, getString(R.string.tips_order_confirm_screen_title));

        updateTexts();

        Button confirmButton = (Button) findViewById(R.id.order_confirm_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                order();
            }
        });
    }

    /**
     * Fills the from and to names, the product info, the strike-through price and the campaign
     * section from whichever variant started the screen.
     */
    private void updateTexts() {
        TextView fromName = (TextView) findViewById(R.id.order_confirm_from_name);
        TextView toName = (TextView) findViewById(R.id.order_confirm_to_name);
        TextView toInfo = (TextView) findViewById(R.id.order_confirm_to_info);
        TextView toPrice = (TextView) findViewById(R.id.order_confirm_to_price);
        TextView campaigns = (TextView) findViewById(R.id.order_confirm_campaigns);

        SalesTipHelper.ProductInformation product;
        SalesTipHelper.CampaignInformation campaignInformation;
        String bandwidth;
        // Add-on products are listed only in the tip variant. Otherwise the string stays empty and
        // adds nothing to the info text.
        String addons = "";
        if (mTip != null) {
            SalesTipProduct subscriptionProduct = mTip.salesTipProductInformation.subscriptionProduct;
            fromName.setText(mTip.subscription.name);
            toName.setText(subscriptionProduct.name);
            toPrice.setText(SalesTipHelper.getStrikeThroughPriceInformation(mTip.salesTipProductInformation.monthlyPrice));
            // A SalesTipProduct and a SubscriptionProduct can each serve as both
            // ProductInformation and CampaignInformation, so the code after this branch works the
            // same for either variant.
            product = subscriptionProduct;
            campaignInformation = mTip.salesTipProductInformation;
            bandwidth = subscriptionProduct.dataDownloadBandwidth;
            addons = SalesTipHelper.getAddonProducts(mTip.salesTipProductInformation.addonProducts, false);
        } else {
            fromName.setText(mCurrentSubscription.name);
            toName.setText(mChangeSubscription.name);
            toPrice.setText(SalesTipHelper.getStrikeThroughPriceInformation(mChangeSubscription.getMonthlyPrice()));
            product = mChangeSubscription;
            campaignInformation = mChangeSubscription;
            bandwidth = SubscriptionUtils.getDownloadBandWidth(mChangeSubscription);
        }

        // Kept in its own variable because decorateProductInfo also needs it, apart from the
        // joined text.
        String dataChokeQuota = SalesTipHelper.getDataChokeQuota(product, false);
        String info = SalesTipHelper.getFreeUsageText(this, product, false) + SalesTipHelper.getIncludedVoiceQuota(product, false)
                + SalesTipHelper.getSMSQuota(product, false) + SalesTipHelper.getMMSQuota(product, false)
                + SalesTipHelper.getDataQuota(product, bandwidth, false) + addons + dataChokeQuota;
        // Only one trailing newline is removed; for example, "A\nB\n" becomes "A\nB", while
        // "A\n\n" becomes "A\n".
        if (info.endsWith("\n")) {
            info = info.substring(0, info.length() - 1);
        }
        toInfo.setText(SalesTipHelper.decorateProductInfo(info, dataChokeQuota));

        // Campaigns of the new subscription, then campaigns the validation adds that are not among them
        List<SalesTipProduct> campaignProducts = campaignInformation.getCampaignChanges();
        String campaignText = SalesTipHelper.getCampaignProducts(campaignProducts, true);
        if (mValidation != null && mValidation.campaignChanges != null) {
            // The filter drops validation changes that are already among the campaign products, so
            // no campaign is listed twice. Of the rest, only ADDED changes are appended, each as a
            // line "- name".
            for (SalesTipProductChange change : SalesTipProductChangeUtils.filterOutProductChangesIfExistsInCampaing(mValidation.campaignChanges, campaignProducts)) {
                if (change.result == SalesTipProductChange.PRODUCT_RESULT.ADDED) {
                    campaignText += "- " + change.productName + "\n";
                }
            }
        }
        // Trimming removes the newline that ends the last appended line.
        campaigns.setText(campaignText.trim());
        // The whole section is hidden when no campaign text was collected.
        findViewById(R.id.order_confirm_campaigns_section).setVisibility(campaignText.length() == 0 ? View.GONE : View.VISIBLE);
    }

    private void order() {
        // The tip variant orders with the tip's end user and product id. The other variant uses
        // the stored end user and the change subscription's subscriptionProductId, together with
        // both subscriptions.
        if (mTip != null) {
            SubscriptionOrderFinishedActivity.startOrderFinishedActivityForResult(this, mTip.subscription.endUserId,
                    mTip.salesTipProductInformation.subscriptionProduct.productId, mTip, REQUEST_ORDER);
        } else {
            SubscriptionOrderFinishedActivity.startOrderFinishedActivityForResult(this, mEndUserId,
                    mChangeSubscription.subscriptionProductId, mCurrentSubscription, mChangeSubscription, REQUEST_ORDER);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The order was placed: pass the result on and close this screen
        if (requestCode == REQUEST_ORDER && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Up button acts like Back.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
