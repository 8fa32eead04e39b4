/*
 * Result screen for a subscription change, reached either for a sales tip or for a plain change
 * between two SubscriptionProduct values. getOperation builds a ChangeSubscriptionOperation from
 * changeId and endUserId. commandCompleted stores the returned order; with a tip it starts
 * SalesTipTrackingService and waits for its broadcast before calling onSuccess, while without a
 * tip it hands the result to the superclass. A null order is treated as a failure. onSuccess and
 * onFailed set the message and send a tracking action that describes the subscriptions from the
 * tip when there is one, and from the two product extras otherwise.
 */
package no.talrimex.faktura.ui.salestips;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;

import no.talrimex.faktura.R;
import no.talrimex.faktura.bl.salestip.SalesTipTrackingService;
import no.talrimex.faktura.bl.tracking.omniture.Action;
import no.talrimex.faktura.bl.tracking.omniture.OmnitureManager;
import no.talrimex.faktura.data.SubscriptionProductOrder;
import no.talrimex.faktura.data.salestip.SalesTip;
import no.talrimex.faktura.data.subscription.SubscriptionProduct;
import no.talrimex.faktura.network.framework.AppUtil;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.operation.ChangeSubscriptionOperation;
import no.talrimex.faktura.ui.common.ResultActivity;

public class SubscriptionOrderFinishedActivity extends ResultActivity {

    private static final String EXTRA_END_USER_ID = "endUserId";
    private static final String EXTRA_CHANGE_ID = "changeId";
    private static final String EXTRA_SALES_TIP = "salesTip";
    /**
     * The product extras use fully qualified keys, while the tip, change id and user id use short
     * ones.
     */
    private static final String EXTRA_CHANGE_SUBSCRIPTION = "no.talrimex.faktura.ui.salestips.SubscriptionOrderFinishedActivity.CHANGE_SUBSCRIPTION";
    private static final String EXTRA_CURRENT_SUBSCRIPTION = "no.talrimex.faktura.ui.salestips.SubscriptionOrderFinishedActivity.CURRENT_SUBSCRIPTION";

    private int mChangeId;
    private String mEndUserId;
    private SalesTip mTip;
    private SubscriptionProduct mChangeSubscription;
    private SubscriptionProduct mCurrentSubscription;
    private SubscriptionProductOrder mOrder;
    /**
     * Reacts to both tracking actions registered in onPostCreate, failed and success alike, and
     * calls onSuccess whenever the broadcast tip's id matches this screen's tip.
     */
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SalesTip tip = (SalesTip) intent.getSerializableExtra(SalesTipTrackingService.EXTRA_SALES_TIP);
            if(mTip != null && tip.salesTipId.equals(mTip.salesTipId)) {
                onSuccess();
            }
        }
    };

    /**
     * Tip variant; the tip is required because the tracking and the success path depend on it.
     */
    public static void startOrderFinishedActivityForResult(Activity context, String endUserId, int changeId, @NonNull SalesTip salesTip, int responseCode) {
        Intent i = new Intent(context, SubscriptionOrderFinishedActivity.class);
        i.putExtra(EXTRA_END_USER_ID, endUserId);
        i.putExtra(EXTRA_CHANGE_ID, changeId);
        i.putExtra(EXTRA_SALES_TIP, salesTip);
        context.startActivityForResult(i, responseCode);
    }

    /**
     * Non-tip variant; no tip extra is put, so mTip stays null and the two SubscriptionProduct
     * extras describe the change.
     */
    public static void startOrderFinishedActivityForResult(Activity context, String endUserId, int changeId, SubscriptionProduct currentSubscription, SubscriptionProduct changeSubscription, int responseCode) {
        Intent i = new Intent(context, SubscriptionOrderFinishedActivity.class);
        i.putExtra(EXTRA_END_USER_ID, endUserId);
        i.putExtra(EXTRA_CHANGE_ID, changeId);
        i.putExtra(EXTRA_CHANGE_SUBSCRIPTION, changeSubscription);
        i.putExtra(EXTRA_CURRENT_SUBSCRIPTION, currentSubscription);
        context.startActivityForResult(i, responseCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar(R.string.change_subscription_result_screen_title);
    }

    @Override
    protected void setMembersFromExtra(Intent intent) {
        mTip = (SalesTip) intent.getSerializableExtra(EXTRA_SALES_TIP);
        // Defaults to 0 when the extra is absent.
        mChangeId = intent.getIntExtra(EXTRA_CHANGE_ID, 0);
        mEndUserId = intent.getStringExtra(EXTRA_END_USER_ID);

        mCurrentSubscription = (SubscriptionProduct) intent.getSerializableExtra(EXTRA_CURRENT_SUBSCRIPTION);
        mChangeSubscription = (SubscriptionProduct) intent.getSerializableExtra(EXTRA_CHANGE_SUBSCRIPTION);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("no.talrimex.faktura.bl.ACTION_TIP_TRACKING_FAILED");
        filter.addAction("no.talrimex.faktura.bl.ACTION_TIP_TRACKING_SUCCESS");
        // Registered for the screen's whole life, so a tracking broadcast that arrives while it is
        // stopped still shows the result.
        registerReceiver(mBroadcastReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onPostCreate.
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    protected void onSuccess() {
        super.onSuccess();
        AppUtil.makeCurrentCacheOlder();
        setMessage(R.string.change_subscription_result_title_positive, R.string.change_subscription_result_description_positive);

        // mOrder is set in commandCompleted before any path reaches onSuccess.
        Action.Builder builder = OmnitureManager.getActionBuilder()
                .addSaleSource()
                .addOrderId(mOrder.orderId);

        // A null tip means the non-tip launch, so the old and new subscriptions come from the
        // product extras.
        if (mTip == null) {
            builder.addDetailedSubscription(mChangeId, mChangeSubscription);
            builder.addOldSubscription(mCurrentSubscription);
        } else {
            builder.addDetailedSubscription(mChangeId, mTip.salesTipProductInformation);
            builder.addOldSubscription(mTip.currentProductInformation);
        }

        builder.setName(R.string.tracking_action_order_result)
                .build()
                .send();
    }

    @Override
    protected void onFailed(Exception e) {
        super.onFailed(e);
        setMessage(R.string.change_subscription_result_title_negative, R.string.change_subscription_result_description_negative);
        // The failed subscription's name comes from the change product, or from the tip's
        // suggested product when there is a tip.
        OmnitureManager.getActionBuilder()
                .addSaleSource()
                .addSimpleSubscription(mChangeId, mTip == null ? mChangeSubscription.name : mTip.salesTipProductInformation.subscriptionProduct.name)
                .addPurchaseFailed()
                .setName(R.string.tracking_action_order_result)
                .build()
                .send();
    }

    @Override
    protected Operation getOperation() {
        Bundle bundle = new Bundle();

        // These two values are the only inputs to the change operation.
        bundle.putInt("changeId", mChangeId);
        bundle.putString("endUserId", mEndUserId);

        // Passes this screen as the listener, so the result arrives in commandCompleted below.
        return new ChangeSubscriptionOperation(new Operation.OperationContext(this), this, bundle);
    }

    @Override
    public void commandCompleted(Operation command) {
        mOrder = ((ChangeSubscriptionOperation) command).getResponse();
        // With a tip the superclass is not called here; success is reported later by the tracking
        // broadcast.
        if(mOrder != null) {
            if (mTip != null) {
                SalesTipTrackingService.startTipTracking(this, mTip, SalesTipTrackingService.TrackType.ORDERED);
            } else {
                super.commandCompleted(command);
            }
        }else{
            // A response without an order is reported through onFailed with a generic exception.
            onFailed(new Exception());
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // The tracking state name depends on whether this result belongs to a tip.
        if (mTip == null) {
            OmnitureManager.getStateBuilder().setName(R.string.tracking_state_change_subscription_result).build().send();
        } else {
            OmnitureManager.getStateBuilder().setName(R.string.tracking_state_tip_result).build().send();
        }
    }
}
