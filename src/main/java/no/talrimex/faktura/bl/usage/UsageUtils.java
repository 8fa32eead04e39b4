/*
 * Searches and sums usage data from unbilled records and counters. The lookups return the first
 * match or null. The price sum adds record amounts by usage type, and the data totals convert
 * counter and record amounts to MB before adding them.
 */
package no.talrimex.faktura.bl.usage;

import android.support.annotation.Nullable;

import java.util.List;

import no.talrimex.faktura.data.AreaZoneType;
import no.talrimex.faktura.data.CounterType;
import no.talrimex.faktura.data.UsageUnit;
import no.talrimex.faktura.data.mobileusage.Counter_v2;
import no.talrimex.faktura.data.mobileusage.Unbilled;
import no.talrimex.faktura.data.usage.UnbilledUsageRecord;
import no.talrimex.faktura.data.usage.UsageType;

public class UsageUtils {
    public static UnbilledUsageRecord getUnbilledType(List<UnbilledUsageRecord> unbilledUsageRecords, UsageType usageType, AreaZoneType areaZoneType) {
        for (UnbilledUsageRecord unbilledUsageRecord : unbilledUsageRecords) {
            // Only the first usage type is compared, so an empty type list throws; a null
            // areaZoneType on a record also throws.
            if (unbilledUsageRecord.usageTypes.get(0).equals(usageType) && unbilledUsageRecord.areaZoneType.equals(areaZoneType))
                return unbilledUsageRecord;
        }
        return null;
    }

    public static boolean isDataUsage(UnbilledUsageRecord unbilledUsageRecord) {
        return unbilledUsageRecord.usageTypes.size() > 0 && unbilledUsageRecord.usageTypes.get(0).equals(UsageType.DATA);
    }

    /**
     * A record is added once for each of its types that matches, so with a null type a record with
     * amount 10 and types [DATA, SMS] adds 20.
     */
    public static double calculateUnbilledPrice(Unbilled unbilled, @Nullable UsageType usageType) {
        double totalPrice = 0;

        for (UnbilledUsageRecord record : unbilled.unbilledUsageRecords) {
            for (UsageType type : record.usageTypes) {
                if (usageType == null || type.equals(usageType)) {
                    totalPrice += record.amount;
                }
            }
        }

        return totalPrice;
    }

    /**
     * Returns the first counter in list order that is both data and active; if several qualify,
     * the rest are ignored.
     */
    public static Counter_v2 getActiveDataCounter(List<Counter_v2> counters) {
        for (Counter_v2 counter : counters) {
            if (CounterUtils.isDataUsage(counter) && CounterUtils.isActive(counter))
                return counter;
        }

        return null;
    }

    /**
     * Adds all data counters whether active or not, outdated data counters, and the byte volume of
     * data records. For example, a 1024 MB counter plus a 512 MB record gives 1536.
     */
    public static double sumTotalAssignedDataInMb(Unbilled unbilled) {
        double maxMb = sumTotalAssignedCounterDataInMb(unbilled);

        for (Counter_v2 counter : unbilled.outdated) {
            if (CounterUtils.isDataUsage(counter))
                maxMb += UsageUnitUtils.toMb(counter.assigned, counter.unit);
        }

        for (UnbilledUsageRecord unbilledUsageRecord : unbilled.unbilledUsageRecords) {
            if (unbilledUsageRecord.usageTypes.size() != 0 && unbilledUsageRecord.usageTypes.get(0).equals(UsageType.DATA)) {
                maxMb += UsageUnitUtils.toMb(unbilledUsageRecord.volume, UsageUnit.BYTE);
            }
        }


        return maxMb;
    }

    /**
     * Uses each counter's balance rather than assigned minus consumed. It skips pay-as-you-go and
     * inactive counters and does not look at outdated counters.
     */
    public static double sumTotalAvailableBalanceDataInMb(Unbilled unbilled) {
        double availableMb = 0;

        for (Counter_v2 temp : unbilled.counters) {
            if (CounterUtils.isDataUsage(temp) && CounterUtils.isActive(temp)) {
                if (!CounterType.PAY_AS_YOU_GO.equals(temp.counterType))
                    availableMb += UsageUnitUtils.toMb(temp.balance, temp.unit);
            }
        }

        return availableMb;
    }

    public static double sumTotalAssignedCounterDataInMb(Unbilled unbilled) {
        return sumTotalAssignedCounterDataInMb(unbilled.counters);
    }

    public static double sumTotalAssignedCounterDataInMb(List<Counter_v2> counters) {
        double maxMb = 0;

        for (Counter_v2 counter : counters) {
            if (CounterUtils.isDataUsage(counter))
                maxMb += UsageUnitUtils.toMb(counter.assigned, counter.unit);
        }

        return maxMb;
    }

    /**
     * Unlike the assigned total, this adds no volume from data records, only counter consumption.
     */
    public static double sumTotalConsumedDataInMb(Unbilled unbilled) {
        double consumedMb = 0;

        for (Counter_v2 temp : unbilled.counters) {
            if (CounterUtils.isDataUsage(temp))
                consumedMb += UsageUnitUtils.toMb(temp.consumed, temp.unit);
        }

        for (Counter_v2 counter : unbilled.outdated) {
            if (CounterUtils.isDataUsage(counter))
                consumedMb += UsageUnitUtils.toMb(counter.consumed, counter.unit);
        }

        return consumedMb;
    }

    public static boolean isFullSpeedBandwidthAvailable(Counter_v2 counter) {
        // The result is true only while consumed is strictly below assigned, so equal amounts
        // return false. Both sides are converted with the counter's own unit.
        double delta = UsageUnitUtils.toMb(counter.consumed, counter.unit) - UsageUnitUtils.toMb(counter.assigned, counter.unit);

        return delta < 0;
    }
}
