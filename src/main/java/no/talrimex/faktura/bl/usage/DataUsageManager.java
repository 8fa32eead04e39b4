/*
 * Turns a subscription and its counters into a DataUsageStatus and decides for which statuses a
 * buy button is shown. getDataUsageStatus checks in order: prepaid, whether any EXTRA or
 * INCLUDED_IN_SUBSCRIPTION data counter exists, the counter picked by the
 * BigDataCounterStrategyFactory strategy, pay-as-you-go, used-up volume, and finally the used
 * share against the notification limit from PreferencesConnector. A single instance is created
 * lazily by getInstance.
 */
package no.talrimex.faktura.bl.usage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import no.talrimex.faktura.bc.PreferencesConnector;
import no.talrimex.faktura.bl.usage.bigdatacounter.BigDataCounterStrategyFactory;
import no.talrimex.faktura.data.CounterType;
import no.talrimex.faktura.data.SubscriptionModel;
import no.talrimex.faktura.data.mobileusage.Counter_v2;
import no.talrimex.faktura.data.usage.UsageType;

public class DataUsageManager {
    private static DataUsageManager sInstance;

    public enum DataUsageStatus {
        DATA_USAGE_NOT_AVAILABLE,
        YOU_HAVE_NO_AVAILABLE_DATA,
        YOU_ARE_IN_PAY_AS_YOU_GO,
        YOU_HAVE_SPEND_ALL_YOUR_DATA,
        DATA_ALMOST_USED_UP,
        YOU_HAVE_PLENTY_OF_DATA,
    }

    public static DataUsageManager getInstance() {
        if (sInstance == null) {
            sInstance = new DataUsageManager();
        }
        return sInstance;
    }

    /**
     * The button shows for every status except DATA_USAGE_NOT_AVAILABLE and
     * YOU_HAVE_PLENTY_OF_DATA.
     */
    public boolean showBuyButtonAt(DataUsageStatus dataUsageState) {
        return !DataUsageStatus.DATA_USAGE_NOT_AVAILABLE.equals(dataUsageState) &&
               !DataUsageStatus.YOU_HAVE_PLENTY_OF_DATA.equals(dataUsageState);
    }

    public DataUsageStatus getDataUsageStatus(SubscriptionModel subscription, List<Counter_v2> counters) {
        boolean isPrepaid = subscription.isPrepaid;

        if (isPrepaid) {
            return DataUsageStatus.DATA_USAGE_NOT_AVAILABLE;
        }

        List<Counter_v2> dataCounters = CounterUtils.collectByUsageType(counters, UsageType.DATA);

        if (CounterUtils.collectByCounterType(dataCounters, new ArrayList<>(Arrays.asList(CounterType.EXTRA, CounterType.INCLUDED_IN_SUBSCRIPTION))).size() == 0) {
            return DataUsageStatus.YOU_HAVE_NO_AVAILABLE_DATA;
        }

        // The strategy gets the full counter list, not only the data counters filtered above.
        Counter_v2 activeDataCounter = BigDataCounterStrategyFactory.create().getDataCounterForBigDataUsage(counters);

        if (activeDataCounter == null) {
            return DataUsageStatus.YOU_HAVE_NO_AVAILABLE_DATA;
        }

        // If active counter is pay as you go
        if (CounterType.PAY_AS_YOU_GO.equals(activeDataCounter.counterType)) {
            // A pay-as-you-go counter with nothing consumed counts as all data spent; with usage
            // it means pay-as-you-go.
            if (activeDataCounter.consumed == 0) {
                return DataUsageStatus.YOU_HAVE_SPEND_ALL_YOUR_DATA;
            } else {
                return DataUsageStatus.YOU_ARE_IN_PAY_AS_YOU_GO;
            }
        }

        // Comparing consumed and assigned with >= means a counter that has gone over its assigned
        // volume also counts as fully spent.
        if (activeDataCounter.consumed >= activeDataCounter.assigned) {
            return DataUsageStatus.YOU_HAVE_SPEND_ALL_YOUR_DATA;
        }

        // Both values go through the same conversion, so their ratio does not depend on the unit;
        // assigned 5000 and consumed 4500 give 0.9, which is above a limit of 0.8 and yields
        // DATA_ALMOST_USED_UP.
        double assignedDataInGb = UsageUnitUtils.toMb(activeDataCounter.assigned, activeDataCounter.unit);
        double dataSpentInGb = UsageUnitUtils.toMb(activeDataCounter.consumed, activeDataCounter.unit);

        double currentRatio;
        // A zero assigned value is treated as fully used instead of dividing by zero.
        if (assignedDataInGb == 0) {
            currentRatio = 1;
        } else {
            currentRatio = dataSpentInGb / assignedDataInGb;
        }

        if (currentRatio > PreferencesConnector.getInstance().getDataNotificationLimit()) {
            return DataUsageStatus.DATA_ALMOST_USED_UP;
        } else {
            return DataUsageStatus.YOU_HAVE_PLENTY_OF_DATA;
        }
    }

    public boolean isThrottled(Counter_v2 counter) {
        // A pay-as-you-go counter is throttled once consumed reaches or passes assigned.
        return CounterType.PAY_AS_YOU_GO.equals(counter.counterType) && counter.consumed >= counter.assigned;
    }

    public boolean isExpired(Counter_v2 counter) {
        // Expired needs both the current time past validTo and the counter being a weekly pack.
        return new GregorianCalendar().after(counter.validTo) && CounterUtils.isWeeklyPack(counter);
    }

}
