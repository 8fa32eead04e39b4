package no.talrimex.faktura.data.widget;

import java.io.Serializable;

import no.talrimex.faktura.data.SubscriptionModel;
import no.talrimex.faktura.operation.mobileusage.UnbilledOperation_v2;

/**
 * This data model slightly deviates from the orthogonal principle by including a subscription type at the subscription
 * level. This is done to ease serialization and deserialization into preference storage. The value is not set on the
 * subscription directly by the parent operation to support easy deletion of cached subscription data.
 */
public class WidgetConfig implements Serializable {
    /**
     * Stored in preferences together with the payer type; defaults to PRIVATE when not set.
     */
    public SubscriptionModel subscription;
    public UnbilledOperation_v2.SUBSCRIPTION_PAYER_TYPE subscriptionType = UnbilledOperation_v2.SUBSCRIPTION_PAYER_TYPE.PRIVATE;
}
