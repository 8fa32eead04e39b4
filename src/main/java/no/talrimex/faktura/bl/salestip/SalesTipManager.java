package no.talrimex.faktura.bl.salestip;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TelenorApplication;
import no.talrimex.faktura.bc.PreferencesConnector;
import no.talrimex.faktura.bl.subscription.SubscriptionManager;
import no.talrimex.faktura.data.DataSource;
import no.talrimex.faktura.data.SubscriptionModel;
import no.talrimex.faktura.data.salestip.SalesTip;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.OperationController;
import no.talrimex.faktura.network.framework.SimpleOperationListener;
import no.talrimex.faktura.operation.GetTipsOperation;
import no.talrimex.faktura.util.logging.Log;

/**
 * Class used to handle sales tips
 *
 */
public class SalesTipManager {

    /**
     * Lazily created in getInstance with no synchronization, so it is meant to be reached from one
     * thread only.
     */
    private static SalesTipManager mInstance;

    public static final String ACTION_NEW_SALES_TIP_COUNT_CHANGED =
            "no.talrimex.faktura.bl.salestip.ACTION_NEW_SALES_TIP_COUNT_CHANGED";

    /**
     * Listener for the result of loading a single sales tip
     *
     */
    public interface SalesTipLoadListener {

        public void onSuccess(SalesTip tip);

        public void onFailed(Operation command);

    }

    /**
     * Listener for the result of loading a list of sales tips
     *
     */
    public interface SalesTipListLoadListener {

        public void onSuccess(List<SalesTip> tips);

        public void onFailed(Operation command);

    }

    /**
     * Tips from the last successful fetch. A failed fetch empties it, and every "new tip" count is
     * computed against it.
     */
    private ArrayList<SalesTip> mLatestSalesTips = new ArrayList<SalesTip>();

    /**
     * Private constructor
     */
    private SalesTipManager() {
    }

    /**
     * Method for retrieving singleton instance for {@link SalesTipManager}
     */
    public static SalesTipManager getInstance() {
        if (mInstance == null) {
            mInstance = new SalesTipManager();
        }
        return mInstance;
    }

    /**
     * Picks one tip at random. When the fetch succeeds but returns no tips, the listener is never
     * called at all.
     */
    public void getRandomTip(SalesTip.PAGE_NAME pageName, Operation.OperationContext operationContext, final SalesTipLoadListener listener) {
        getAllTips(pageName, operationContext, new SalesTipListLoadListener() {

            @Override
            public void onSuccess(List<SalesTip> tips) {

                if(tips.size() > 0){
                    // Shuffles the list that getAllTips hands back, which is the operation's own
                    // response list and not the mLatestSalesTips copy.
                    Collections.shuffle(tips);
                    listener.onSuccess(tips.get(0));
                }

            }

            @Override
            public void onFailed(Operation command) {
                listener.onFailed(command);
            }
        });
    }

    /**
     * Returns the first retention tip, filtered to the current subscription's msisdn when there is
     * one. When no tip matches, neither listener callback fires.
     */
    public void getRetentionTip(SalesTip.PAGE_NAME pageName, Operation.OperationContext operationContext, final SalesTipLoadListener listener) {
        getAllTips(pageName, operationContext, new SalesTipListLoadListener() {

            @Override
            public void onSuccess(List<SalesTip> tips) {
                List<SalesTip> retentionTips = SalesTipUtils.filterByCategoryType(tips, SalesTip.SALES_TIP_TYPE.RETENTION);
                SubscriptionModel subscriptionModel = SubscriptionManager.getInstance().getCurrentSubscription();
                if (subscriptionModel != null) {
                    // Without a current subscription the phone-number filter is skipped, so
                    // retention tips for any subscription can be returned.
                    retentionTips = SalesTipUtils.filterByPhoneNumber(retentionTips, subscriptionModel.msisdn);
                }
                if(retentionTips.size() > 0){
                    listener.onSuccess(retentionTips.get(0));
                }
            }

            @Override
            public void onFailed(Operation command) {
                listener.onFailed(command);
            }
        });
    }

    /**
     * Method used to get all available sales tips that should be showned in Sales Tip carousel.
     *
     * @param operationContext context the operation is started in
     * @param listener receives the shuffled tips
     */
    public void getCarouselWithTips(SalesTip.PAGE_NAME pageName, Operation.OperationContext operationContext, final SalesTipListLoadListener listener) {
        getAllTips(pageName, operationContext, new SalesTipListLoadListener() {
            @Override
            public void onSuccess(List<SalesTip> tips) {
                Collections.shuffle(tips);
                listener.onSuccess(tips);
            }

            @Override
            public void onFailed(Operation command) {
                listener.onFailed(command);
            }
        });
    }

    /**
     * Method used to get all available sales tips that should be showned in Sales Tip carousel from subscription
     *
     * @param operationContext context the operation is started in
     * @param listener receives the non-retention tips for the current subscription
     *
     */
    public void getCarouselWithTipsForSubscription(SalesTip.PAGE_NAME pageName, Operation.OperationContext operationContext,
                                                   final SalesTipListLoadListener listener) {
        getAllTips(pageName, operationContext, new SalesTipListLoadListener() {
            @Override
            public void onSuccess(List<SalesTip> tips) {
                // The shuffle runs before filtering, so the filtered list keeps the random order.
                Collections.shuffle(tips);

                List<SalesTip> rawTips = SalesTipUtils.filterByNotCategoryType(tips, SalesTip.SALES_TIP_TYPE.RETENTION);
                SubscriptionModel subscriptionModel = SubscriptionManager.getInstance().getCurrentSubscription();
                if (subscriptionModel != null) {
                    rawTips = SalesTipUtils.filterByPhoneNumber(rawTips, subscriptionModel.msisdn);
                }

                listener.onSuccess(rawTips);
            }

            @Override
            public void onFailed(Operation command) {
                listener.onFailed(command);
            }
        });
    }

    /**
     * Method used to get all available sales tips.
     *
     * @param operationContext context the operation is started in
     * @param listener receives the loaded tips
     */
    public void getAllTips(SalesTip.PAGE_NAME pageName, Operation.OperationContext operationContext, final SalesTipListLoadListener listener) {

        // When tips are not available for the current language, the listener gets an empty list as
        // a success and no request is made.
        if (isSalesTipsAvailable()) {
            startTipsOperation(pageName, operationContext, new SimpleOperationListener() {

                @Override
                public void commandCompleted(Operation command) {

                    final List<SalesTip> tips = ((GetTipsOperation) command).getResponse();

                    // Calculate old new sales tip count before we update our content
                    final Set<String> oldSalesTipIds = PreferencesConnector.getInstance().getOldSalesTipIds();
                    // Counted before mLatestSalesTips is replaced, so the broadcast below fires
                    // only if the visible count actually changes.
                    final int newSalesTipCount = calculateNewSalesTipCount(mLatestSalesTips, oldSalesTipIds);

                    // Store sales tips
                    mLatestSalesTips = new ArrayList<SalesTip>(tips);

                    // Cleanup old sales tip ids
                    final Set<String> oldSalesTipIdsWithOnlyExistingSalesTipId = new HashSet<String>();
                    // Drops stored "old" ids whose tips are no longer served, so the preference
                    // set stays bounded by the current tips.
                    for (String salesTipId : oldSalesTipIds) {
                        if (SalesTipUtils.getById(mLatestSalesTips, salesTipId) != null) {
                            oldSalesTipIdsWithOnlyExistingSalesTipId.add(salesTipId);
                        }
                    }
                    PreferencesConnector.getInstance().setOldSalesTipIds(oldSalesTipIdsWithOnlyExistingSalesTipId);

                    // Calculate new sales tip count after we have update our content and oldSalesTipIds
                    final int newSalesTipCountAfterSalesTipsChanged = calculateNewSalesTipCount(mLatestSalesTips, oldSalesTipIdsWithOnlyExistingSalesTipId);

                    //notify
                    listener.onSuccess(tips);

                    // The broadcast comes after the listener has been called. For example, old
                    // count 3 and new count 5 gives one broadcast, while 4 and 4 gives none.
                    if (newSalesTipCount != newSalesTipCountAfterSalesTipsChanged) {
                        broadcastNewSalesTipCountChanged();
                    }

                }

                @Override
                public void commandFailed(Operation command) {

                    // Calculate old new sales tip count before we clear content
                    final Set<String> oldSalesTipIds = PreferencesConnector.getInstance().getOldSalesTipIds();
                    final int newSalesTipCount = calculateNewSalesTipCount(mLatestSalesTips, oldSalesTipIds);

                    // Reset content
                    mLatestSalesTips = new ArrayList<SalesTip>();

                    //notify
                    listener.onFailed(command);

                    if (newSalesTipCount != 0) {
                        broadcastNewSalesTipCountChanged();
                    }

                }
            });
        } else {
            listener.onSuccess(new ArrayList<SalesTip>());
        }

    }

    /**
     * Check if sales tips are available on a given languagepack
     */
    private boolean isSalesTipsAvailable() {
        // The check passes when the language restriction is off, or when the current-language
        // string matches the Norwegian one.
        return !TelenorApplication.showTipsOnlyForNorvegian() || TelenorApplication.getAppResources().getString(R.string.common_norwegian_language).equals(
                TelenorApplication.getAppResources().getString(R.string.common_current_language));
    }


    /**
     * Method used to initiate a {@link GetTipsOperation} with the given
     * {@link IOperationListener} and add it to the {@link OperationController}
     * to be executed.
     *
     * @param operationContext context the operation is started in
     */
    private void startTipsOperation(SalesTip.PAGE_NAME pageName, Operation.OperationContext operationContext, IOperationListener listener) {

        // Create operation
        GetTipsOperation getTipsOperation = new GetTipsOperation(pageName, operationContext, listener);
        // FRESH_CACHE, together with non-cancelable, means the fetch completes even if the caller
        // goes away, so the shared state still gets updated.
        getTipsOperation.setDatasDataSource(DataSource.FRESH_CACHE); // Make sure we get the latest tips
        getTipsOperation.isNonCancelable = true;

        // Execute operation
        OperationController.getLowPrioInstance().queueCommand(getTipsOperation);

    }

    /**
     * Fetch amount of new sales tips
     */
    public int getNewSalesTipCount() {
        return calculateNewSalesTipCount(mLatestSalesTips, PreferencesConnector.getInstance().getOldSalesTipIds());
    }

    /**
     * Reset amount of new sales tips
     */
    public void resetNewSalesTipCount() {

        // Calculate old new sales tip count
        final Set<String> oldSalesTipIds = PreferencesConnector.getInstance().getOldSalesTipIds();
        // This is the count from before the update. The set returned by getOldSalesTipIds is
        // changed in place below and then written back.
        final int newSalesTipCount = calculateNewSalesTipCount(mLatestSalesTips, oldSalesTipIds);

        // Add all sales tips as old
        for (SalesTip salesTip : mLatestSalesTips) {
            if (!oldSalesTipIds.contains(salesTip.salesTipId)) {
                oldSalesTipIds.add(salesTip.salesTipId);
            }
        }

        // Update prefs
        PreferencesConnector.getInstance().setOldSalesTipIds(oldSalesTipIds);

        // Calculate new sales tip count after we have update oldSalesTipIds
        final int newSalesTipCountAfterOldSalesTipIdsSaved = calculateNewSalesTipCount(mLatestSalesTips, oldSalesTipIds);

        // If every tip was already old, the two counts are equal and no broadcast is sent.
        if (newSalesTipCount != newSalesTipCountAfterOldSalesTipIdsSaved) {
            broadcastNewSalesTipCountChanged();
        }

    }

    /**
     * Mark sales tip as old
     *
     * @param salesTip sales tip to mark as old
     */
    public void setSalesTipOld(SalesTip salesTip) {
        setSalesTipOld(salesTip.salesTipId);
    }

    /**
     * Mark sales tip as old
     *
     * @param salesTipId id of sales tip to mark as old
     */
    public void setSalesTipOld(String salesTipId) {

        // Only mark non old sales tips
        final Set<String> oldSalesTipIds = PreferencesConnector.getInstance().getOldSalesTipIds();
        // Ids that are already old return early, so nothing is written and no broadcast is sent.
        if (!oldSalesTipIds.contains(salesTipId)) {

            // Calculate old new sales tip count before we update our content
            final int newSalesTipCount = calculateNewSalesTipCount(mLatestSalesTips, oldSalesTipIds);

            // Add sales tip id to old sales tips
            oldSalesTipIds.add(salesTipId);

            // Update prefs
            PreferencesConnector.getInstance().setOldSalesTipIds(oldSalesTipIds);

            // Calculate new sales tip count after we have update oldSalesTipIds
            final int newSalesTipCountAfterOldSalesTipIdsSaved = calculateNewSalesTipCount(mLatestSalesTips, oldSalesTipIds);

            // An id not present in mLatestSalesTips is still stored, but the count does not
            // change, so no broadcast is sent.
            if (newSalesTipCount != newSalesTipCountAfterOldSalesTipIdsSaved) {
                broadcastNewSalesTipCountChanged();
            }

        }

    }

    /**
     * Calculate count of new sales tips
     */
    private int calculateNewSalesTipCount(List<SalesTip> salesTips, Set<String> oldSalesTipIds) {

        // Counts the tips whose ids are not in the old set. For example, tips {a,b,c} with old set
        // {b} give 2.
        int newSalesTipCount = 0;

        // Count all sales tips not yet marked as old
        for (SalesTip salesTip : salesTips) {
            if (!oldSalesTipIds.contains(salesTip.salesTipId)) {
                ++newSalesTipCount;
            }
        }

        return newSalesTipCount;

    }

    public void clearOldSalesTipCache() {
        // Every tip becomes new again for counting, but no count-changed broadcast is sent here.
        PreferencesConnector.getInstance().setOldSalesTipIds(new HashSet<String>());
    }

    private void broadcastNewSalesTipCountChanged() {

        Log.d("Broadcast new sales tips count changed to " + getNewSalesTipCount());
        TelenorApplication.getContext().sendBroadcast(new Intent(ACTION_NEW_SALES_TIP_COUNT_CHANGED));

    }

}
