/*
 * Fetches a subscription and its unbilled usage through one of two data managers, chosen by the
 * abroad flag. It forwards their richer callbacks to a four-method listener. When abroad, the
 * abroad manager always runs with payer type ALL, whatever subscription type was passed. Each
 * callback checks the listener for null, so a null listener simply drops all events.
 */
package no.talrimex.faktura.bl.usage;

import java.util.List;

import no.talrimex.faktura.data.DataSource;
import no.talrimex.faktura.data.IncludedQuota_v2;
import no.talrimex.faktura.data.RoamingPriceSegment;
import no.talrimex.faktura.data.SubscriptionModel;
import no.talrimex.faktura.data.mobileproduct.Product;
import no.talrimex.faktura.data.mobileusage.Unbilled;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.operation.mobileusage.UnbilledOperation_v2;

public class UsageDetailDataManager {

    /**
     * Receives the wrapped manager's events one for one; OnSuccess carries only the subscription
     * and a single Unbilled.
     */
    public interface UsageDetailDataListener {
        void OnStart();
        void OnSuccess(SubscriptionModel subscriptionModel, Unbilled unbilled);
        void OnError(Operation operation);
        void OnCancelled();
    }

    /**
     * Passed to every manager that execute creates, so all requests from this instance use the
     * same operation context.
     */
    private final Operation.OperationContext mOperationContext;

    public UsageDetailDataManager(Operation.OperationContext operationContext) {
        mOperationContext = operationContext;
    }

    /**
     * Each call creates a new manager, so repeated calls start independent requests; the listener
     * is final because the anonymous callbacks capture it.
     */
    public void execute(DataSource dataSource,
                        String msisdn,
                        UnbilledOperation_v2.SUBSCRIPTION_PAYER_TYPE subscriptionType,
                        boolean isAbroad,
                        final UsageDetailDataListener usageDetailDataListener) {
        if (isAbroad) {
            AbroadUsageDataManager dataManager = new AbroadUsageDataManager(mOperationContext);

            dataManager.execute(dataSource, msisdn, UnbilledOperation_v2.SUBSCRIPTION_PAYER_TYPE.ALL, new AbroadUsageDataManager.OnAbroadUsageDataListener() {

                @Override
                public void OnStart() {
                    if (usageDetailDataListener != null)
                        usageDetailDataListener.OnStart();
                }

                @Override
                public void OnSuccess(SubscriptionModel subscription, Unbilled unbilled, List<Product> activeProducts, List<Product> availableProducts, List<RoamingPriceSegment> roamingPriceSegments, IncludedQuota_v2 includedBandwidth) {
                    // Active and available products, roaming price segments and included bandwidth
                    // are dropped here; the listener sees only the subscription and the unbilled
                    // usage.
                    if (usageDetailDataListener != null)
                        usageDetailDataListener.OnSuccess(subscription, unbilled);
                }

                @Override
                public void OnError(Operation failedOperation) {
                    if (usageDetailDataListener != null)
                        usageDetailDataListener.OnError(failedOperation);
                }

                @Override
                public void OnCancelled() {
                    if (usageDetailDataListener != null)
                        usageDetailDataListener.OnCancelled();
                }
            });

        } else {
            MainUsageDataManager dataManager = new MainUsageDataManager(mOperationContext);

            dataManager.execute(dataSource, msisdn, subscriptionType, new MainUsageDataManager.OnMainUsageDataListener() {

                @Override
                public void OnStart() {
                    if (usageDetailDataListener != null)
                        usageDetailDataListener.OnStart();
                }

                @Override
                public void OnSuccess(SubscriptionModel subscription, Unbilled nationalUnbilled, Unbilled roamingUnbilled, Unbilled allNonAggregatedUnbilled, List<Product> activeProducts, IncludedQuota_v2 includedBandwidth) {
                    // Only the national unbilled result is forwarded. Roaming, non-aggregated
                    // unbilled data, active products and included bandwidth are discarded.
                    if (usageDetailDataListener != null) {
                        usageDetailDataListener.OnSuccess(subscription, nationalUnbilled);
                    }
                }

                @Override
                public void OnError(Operation failedOperation) {
                    if (usageDetailDataListener != null)
                        usageDetailDataListener.OnError(failedOperation);
                }

                @Override
                public void OnCancelled() {
                    if (usageDetailDataListener != null)
                        usageDetailDataListener.OnCancelled();
                }
            });
        }
    }
}
