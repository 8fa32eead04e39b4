/*
 * Gathers roaming usage data for one subscription through a chain of asynchronous steps and hands
 * the combined result to an OnAbroadUsageDataListener. A CommonUsageDataManager run for the
 * roaming zone first supplies the subscription, the roaming unbilled usage, the excluded product
 * values and the included quota. Roaming offers, an optional per-country price list and the
 * roaming inventory are then queued one after another on the shared OperationController. Each
 * finished operation reaches one listener, which stores the response in a field and starts the
 * next step, so the fields carry state from one callback to the next. Failures and cancellations
 * from any step go to the caller's listener.
 */
package no.talrimex.faktura.bl.usage;

import java.util.List;

import no.talrimex.faktura.bl.LocationManager;
import no.talrimex.faktura.bl.mobileproduct.ProductUtils;
import no.talrimex.faktura.data.AreaZoneType;
import no.talrimex.faktura.data.DataSource;
import no.talrimex.faktura.data.IncludedQuota_v2;
import no.talrimex.faktura.data.RoamingPriceSegment;
import no.talrimex.faktura.data.SubscriptionModel;
import no.talrimex.faktura.data.mobileproduct.Product;
import no.talrimex.faktura.data.mobileproduct.ProductFamily;
import no.talrimex.faktura.data.mobileusage.Unbilled;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.OperationController;
import no.talrimex.faktura.network.framework.SimpleOperationListener;
import no.talrimex.faktura.operation.PriceByCountryOperation;
import no.talrimex.faktura.operation.TelenorOperation;
import no.talrimex.faktura.operation.mobileproduct.InventoryRoamingMccOperation_v2;
import no.talrimex.faktura.operation.mobileproduct.InventoryRoamingOperation_v2;
import no.talrimex.faktura.operation.mobileproduct.OffersRoamingMccOperation_v2;
import no.talrimex.faktura.operation.mobileproduct.OffersRoamingOperation_v2;
import no.talrimex.faktura.operation.mobileusage.UnbilledOperation_v2;

public class AbroadUsageDataManager {

    Operation.OperationContext mOperationContext;

    /**
     * Callbacks for one run: OnStart fires synchronously from execute, then OnSuccess, OnError or
     * OnCancelled reports how the chain ended.
     */
    public interface OnAbroadUsageDataListener {

        void OnStart();

        void OnSuccess(SubscriptionModel subscription, Unbilled unbilled, List<Product> activeProducts,
                       List<Product> availableProducts, List<RoamingPriceSegment> roamingPriceSegments,
                       IncludedQuota_v2 includedBandwidth);

        void OnError(Operation failedOperation);

        void OnCancelled();
    }

    private OnAbroadUsageDataListener mOnAbroadUsageDataListener;
    private IOperationListener mOperationListener;
    private DataSource mDataSource;
    private String mMsisdn;
    private SubscriptionModel mSubscription;
    private Unbilled mUnbilled;
    /**
     * Values from the common usage step, used to filter both product lists before OnSuccess.
     */
    private List<Long> mExcludedProducts;
    private List<RoamingPriceSegment> mRoamingPriceSegments;
    private IncludedQuota_v2 mIncludedBandwidth;
    private UnbilledOperation_v2.SUBSCRIPTION_PAYER_TYPE mSubscriptionType;

    /**
     * Product families as returned by the inventory and offer operations; they are flattened into
     * products only in aggregateDataAndCallback.
     */
    private List<ProductFamily> mActiveProducts;
    private List<ProductFamily> mAvailableProducts;

    public AbroadUsageDataManager(Operation.OperationContext operationContext) {
        mOperationContext = operationContext;
        // One listener serves every queued operation and tells them apart by exact runtime class,
        // so a completed operation of any other class, subclasses included, matches no branch and
        // starts nothing further.
        mOperationListener = new SimpleOperationListener() {
            public void commandCompleted(Operation command) {
                // Country-specific offers are followed by the price lookup for the same MCC before
                // the inventory is fetched.
                if (command.getClass().equals(OffersRoamingMccOperation_v2.class)) {
                    mAvailableProducts = ((OffersRoamingMccOperation_v2) command).getResponse();
                    startPriceByCountryOperation();
                } else if (command.getClass().equals(PriceByCountryOperation.class)) {
                    mRoamingPriceSegments = ((PriceByCountryOperation) command).getPriceList();
                    // The roaming and location check is read again here rather than reused from
                    // execute, so the inventory variant can differ from the offers variant if that
                    // state changed in between.
                    if (LocationManager.getInstance().isOnRoaming(operationContext.getContext()) && LocationManager.getInstance().isLocationUsageAllowed()) {
                        startProductRoamingMccInventory();
                    } else {
                        startProductRoamingInventory();
                    }

                } else if (command.getClass().equals(OffersRoamingOperation_v2.class)) {
                    // Generic offers skip the price lookup, so mRoamingPriceSegments is not set on
                    // this path.
                    mAvailableProducts = ((OffersRoamingOperation_v2) command).getResponse();
                    if (LocationManager.getInstance().isOnRoaming(operationContext.getContext()) && LocationManager.getInstance().isLocationUsageAllowed()) {
                        startProductRoamingMccInventory();
                    } else {
                        startProductRoamingInventory();
                    }

                } else if (command.getClass().equals(InventoryRoamingOperation_v2.class)) {
                    // Either inventory response ends the chain, and both variants feed the same
                    // aggregation.
                    mActiveProducts = ((InventoryRoamingOperation_v2) command).getResponse();
                    aggregateDataAndCallback();
                } else if (command.getClass().equals(InventoryRoamingMccOperation_v2.class)) {
                    mActiveProducts = ((InventoryRoamingMccOperation_v2) command).getResponse();
                    aggregateDataAndCallback();
                }
            }

            @Override
            public void commandFailed(Operation command) {
                // A failure from any step stops the chain, because the next operation is only
                // queued from commandCompleted.
                mOnAbroadUsageDataListener.OnError(command);
            }

            @Override
            public void commandCancelled(Operation command) {
                mOnAbroadUsageDataListener.OnCancelled();
            }
        };
    }

    /**
     * Convenience overload with no msisdn and the ALL payer type, so every queued operation
     * receives a null msisdn.
     */
    public void execute(DataSource dataSource, final OnAbroadUsageDataListener onAbroadUsageDataListener) {
        execute(dataSource, null, UnbilledOperation_v2.SUBSCRIPTION_PAYER_TYPE.ALL, onAbroadUsageDataListener);
    }

    public void execute(DataSource dataSource, String msisdn, UnbilledOperation_v2.SUBSCRIPTION_PAYER_TYPE subscriptionType,
                        final OnAbroadUsageDataListener onAbroadUsageDataListener) {
        mOnAbroadUsageDataListener = onAbroadUsageDataListener;
        mMsisdn = msisdn;
        mDataSource = dataSource;
        // OnStart is called synchronously, before any network work is queued.
        mOnAbroadUsageDataListener.OnStart();

        CommonUsageDataManager commonUsageDataManager = new CommonUsageDataManager(mOperationContext);
        // Requests the common data for the roaming zone; of the three unbilled values it returns,
        // only roamingUnbilled is kept.
        commonUsageDataManager.execute(mDataSource, mMsisdn, subscriptionType, AreaZoneType.ROAMING, new CommonUsageDataManager.OnCommonUsageDataListener() {
            @Override
            public void OnStart() {

            }

            @Override
            public void OnSuccess(SubscriptionModel subscription, Unbilled nationalUnbilled, Unbilled roamingUnbilled, Unbilled allNonAgrregatedUnbilled, List<Long> excludedProducts, IncludedQuota_v2 includedBandwidth) {
                mSubscription = subscription;
                mUnbilled = roamingUnbilled;
                mExcludedProducts = excludedProducts;
                mIncludedBandwidth = includedBandwidth;

                // With the device on roaming and location use allowed, offers are looked up by the
                // current MCC and the price step follows; otherwise the generic roaming offers are
                // fetched and the price step is skipped.
                if (LocationManager.getInstance().isOnRoaming(mOperationContext.getContext()) && LocationManager.getInstance().isLocationUsageAllowed()) {
                    startProductRoamingOffersByCountryOperation();
                } else {
                    startProductRoamingOffersOperation();
                }
            }

            @Override
            public void OnError(Operation failedOperation) {
                mOnAbroadUsageDataListener.OnError(failedOperation);
            }

            @Override
            public void OnCancelled() {
                mOnAbroadUsageDataListener.OnCancelled();
            }
        }, true);
    }

    /**
     * Both lists are flattened from families and filtered by mExcludedProducts before delivery.
     */
    private void aggregateDataAndCallback() {
        List<Product> inventoryProducts = ProductUtils.collectProducts(mActiveProducts);
        List<Product> withoutExcludedProduct = ProductUtils.removeExcludedProduct(mExcludedProducts, inventoryProducts);

        List<Product> availableInventoryProducts = ProductUtils.collectProducts(mAvailableProducts);
        List<Product> availableWithoutExcludedProduct = ProductUtils.removeExcludedProduct(mExcludedProducts, availableInventoryProducts);

        // Counter filtering receives the unfiltered inventoryProducts, not withoutExcludedProduct,
        // so excluded products still count here; the counters and outdated fields are replaced on
        // the same Unbilled object that the common step returned.
        mUnbilled.counters = CounterUtils.removeWeeklyUnbilledCountersIfNoProduct(mUnbilled.counters, inventoryProducts);
        mUnbilled.outdated = CounterUtils.removeWeeklyUnbilledCountersIfNoProduct(mUnbilled.outdated, inventoryProducts);
        mOnAbroadUsageDataListener.OnSuccess(mSubscription, mUnbilled, withoutExcludedProduct, availableWithoutExcludedProduct, mRoamingPriceSegments, mIncludedBandwidth);
    }

    protected void startProductRoamingOffersByCountryOperation() {
        // The MCC is read from LocationManager when the operation is built, not stored from an
        // earlier step.
        OffersRoamingMccOperation_v2 operation = new OffersRoamingMccOperation_v2(mOperationContext, mOperationListener, LocationManager.getInstance().getMccCode(mOperationContext.getContext()));
        startOperation(operation);
    }

    protected void startPriceByCountryOperation() {
        // The MCC is read again here rather than taken from the offers step, so both requests use
        // whatever LocationManager reports at each moment.
        PriceByCountryOperation operation = new PriceByCountryOperation(mOperationContext, mOperationListener, LocationManager.getInstance().getMccCode(mOperationContext.getContext()));
        startOperation(operation);
    }

    private void startProductRoamingOffersOperation() {
        OffersRoamingOperation_v2 operation = new OffersRoamingOperation_v2(mOperationContext, mOperationListener);
        startOperation(operation);
    }

    private void startProductRoamingInventory() {
        InventoryRoamingOperation_v2 operation = new InventoryRoamingOperation_v2(mOperationContext, mOperationListener);
        startOperation(operation);
    }

    private void startProductRoamingMccInventory() {
        InventoryRoamingMccOperation_v2 operation = new InventoryRoamingMccOperation_v2(mOperationContext, mOperationListener, LocationManager.getInstance().getMccCode(mOperationContext.getContext()));
        startOperation(operation);
    }


    /**
     * Every step runs against the data source and msisdn stored by the latest execute and reports
     * back to the shared mOperationListener.
     */
    private void startOperation(TelenorOperation operation) {
        operation.setDatasDataSource(mDataSource);
        operation.setMsisdn(mMsisdn);
        OperationController.getInstance().queueCommand(operation);
    }

}
