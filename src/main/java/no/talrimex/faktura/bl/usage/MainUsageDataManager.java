/*
 * Loads usage data in two steps and reports the combined result through OnMainUsageDataListener.
 * First CommonUsageDataManager is run for the NATIONAL zone and its results are stored in fields;
 * on success an InventoryOperation_v2 is started, and when that completes the product families are
 * flattened, excluded products are removed and everything goes to OnSuccess. The listener, stored
 * results and request parameters are fields shared by both steps, so a new execute call overwrites
 * those of an unfinished one. The async flag chooses whether operations are queued or executed
 * directly by OperationController.
 */
package no.talrimex.faktura.bl.usage;

import java.util.List;

import no.talrimex.faktura.bl.mobileproduct.ProductUtils;
import no.talrimex.faktura.data.AreaZoneType;
import no.talrimex.faktura.data.DataSource;
import no.talrimex.faktura.data.IncludedQuota_v2;
import no.talrimex.faktura.data.SubscriptionModel;
import no.talrimex.faktura.data.mobileproduct.Product;
import no.talrimex.faktura.data.mobileproduct.ProductFamily;
import no.talrimex.faktura.data.mobileusage.Unbilled;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.OperationController;
import no.talrimex.faktura.network.framework.SimpleOperationListener;
import no.talrimex.faktura.operation.TelenorOperation;
import no.talrimex.faktura.operation.mobileproduct.InventoryOperation_v2;
import no.talrimex.faktura.operation.mobileusage.UnbilledOperation_v2;

public class MainUsageDataManager {
    private Unbilled mNationalUnbilled;
    private Unbilled mRoamingUnbilled;
    private Unbilled mAllNonAgrregatedUnbilled;
    private List<Long> mExcludedProducts;
    private List<ProductFamily> mActiveProducts;
    private SubscriptionModel mSubscription;
    private IncludedQuota_v2 mIncludedBandwidth;
    private DataSource mDataSource;
    private UnbilledOperation_v2.SUBSCRIPTION_PAYER_TYPE mSubscriptionType;
    private String mMsisdn;
    /**
     * Overwritten by every execute call; startOperation reads it to choose queueing or direct
     * execution.
     */
    private boolean mAsync = true;

    private OnMainUsageDataListener mOnMainUsageDataListener;
    /**
     * Passed both to CommonUsageDataManager and to each inventory operation.
     */
    private final Operation.OperationContext mOperationContext;
    private IOperationListener mOperationListener;

    /**
     * OnStart is called at the beginning of execute; OnSuccess only after both the common usage
     * step and the inventory step have completed.
     */
    public interface OnMainUsageDataListener {
        void OnStart();
        void OnSuccess(SubscriptionModel subscription, Unbilled nationalUnbilled, Unbilled roamingUnbilled,
                       Unbilled allNonAgrregatedUnbilled, List<Product> products, IncludedQuota_v2 includedBandwidth);
        void OnError(Operation failedOperation);
        void OnCancelled();
    }

    public MainUsageDataManager(Operation.OperationContext operationContext) {
        this.mOperationContext = operationContext;
        onCreateInstance();
    }

    /**
     * One listener is made per instance in the constructor and reused for every inventory
     * operation it starts.
     */
    private void onCreateInstance() {
        mOperationListener = new SimpleOperationListener(){
            @Override
            public void commandCompleted(Operation command) {
                // Only inventory completions are handled; other completed operations are ignored.
                if (command instanceof InventoryOperation_v2) {
                    mActiveProducts = ((InventoryOperation_v2) command).getResponse();
                    aggregateDataAndCallback();
                }
            }

            @Override
            public void commandFailed(Operation command) {
                // Failures and cancellations go to whichever listener the latest execute call
                // stored.
                mOnMainUsageDataListener.OnError(command);
            }

            @Override
            public void commandCancelled(Operation command) {
                mOnMainUsageDataListener.OnCancelled();
            }
        };
    }

    /**
     * Passes false, so the inventory operation is run with executeCommand instead of being queued,
     * and the flag is also forwarded to CommonUsageDataManager.
     */
    public void executeSync(DataSource dataSource,
                        String msisdn,
                        UnbilledOperation_v2.SUBSCRIPTION_PAYER_TYPE subscriptionType,
                        OnMainUsageDataListener onCommonUsageDataListener) {
        execute(dataSource, msisdn, subscriptionType, onCommonUsageDataListener, false);
    }

    public void execute(DataSource dataSource,
                        String msisdn,
                        UnbilledOperation_v2.SUBSCRIPTION_PAYER_TYPE subscriptionType,
                        OnMainUsageDataListener onCommonUsageDataListener) {
        execute(dataSource, msisdn, subscriptionType, onCommonUsageDataListener, true);
    }

    private void execute(DataSource dataSource,
                        String msisdn,
                        UnbilledOperation_v2.SUBSCRIPTION_PAYER_TYPE subscriptionType,
                        OnMainUsageDataListener onCommonUsageDataListener, boolean async) {
        // All parameters are stored before OnStart and the first step, because the later callbacks
        // and startOperation read them from the fields.
        mOnMainUsageDataListener = onCommonUsageDataListener;
        mDataSource = dataSource;
        mSubscriptionType = subscriptionType;
        mMsisdn = msisdn;
        mAsync = async;

        mOnMainUsageDataListener.OnStart();

        // Only NATIONAL is requested, yet the callback also delivers roaming and non-aggregated
        // unbilled data.
        new CommonUsageDataManager(mOperationContext).execute(mDataSource,
                mMsisdn,
                mSubscriptionType,
                AreaZoneType.NATIONAL,
                new CommonUsageDataManager.OnCommonUsageDataListener() {
            @Override
            public void OnStart() {
                //do nothing on start of operation
            }

            @Override
            public void OnSuccess(SubscriptionModel subscription, Unbilled nationalUnbilled, Unbilled roamingUnbilled,
                                  Unbilled allNonAgrregatedUnbilled, List<Long> excludedProducts, IncludedQuota_v2 includedBandwidth) {
                mSubscription = subscription;
                mNationalUnbilled = nationalUnbilled;
                mRoamingUnbilled = roamingUnbilled;
                mAllNonAgrregatedUnbilled = allNonAgrregatedUnbilled;
                mExcludedProducts = excludedProducts;
                mIncludedBandwidth = includedBandwidth;

                // The inventory is requested only after the first step succeeds, because
                // aggregation needs the stored excluded product ids.
                startOperation(createProductInventoryOperation());
            }

            @Override
            public void OnError(Operation failedOperation) {
                mOnMainUsageDataListener.OnError(failedOperation);
            }

            @Override
            public void OnCancelled() {
                mOnMainUsageDataListener.OnCancelled();
            }
        }, mAsync);
    }


    private void aggregateDataAndCallback() {
        // Product families from the inventory are flattened into one product list, and the ids
        // stored from the first step are then removed.
        List<Product> inventoryProducts = ProductUtils.collectProducts(mActiveProducts);
        List<Product> withoutExcludedProduct =
                ProductUtils.removeExcludedProduct(mExcludedProducts, inventoryProducts);

        mOnMainUsageDataListener.OnSuccess(mSubscription,
                mNationalUnbilled,
                mRoamingUnbilled,
                mAllNonAgrregatedUnbilled,
                withoutExcludedProduct,
                mIncludedBandwidth
        );
    }

    private TelenorOperation createProductInventoryOperation() {
        return new InventoryOperation_v2(mOperationContext, mOperationListener);
    }

    private void startOperation(TelenorOperation operation) {
        // Each operation gets the data source and msisdn of the current request.
        operation.setDatasDataSource(mDataSource);
        operation.setMsisdn(mMsisdn);

        // Async requests are queued on OperationController; sync ones are executed directly.
        if(mAsync) {
            OperationController.getInstance().queueCommand(operation);
        } else {
            OperationController.getInstance().executeCommand(operation);
        }
    }
}
