package no.talrimex.faktura.bl.usage.bigdatacounter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.talrimex.faktura.bl.usage.CounterUtils;
import no.talrimex.faktura.data.AreaZoneType;
import no.talrimex.faktura.data.CounterType;
import no.talrimex.faktura.data.UsageUnit;
import no.talrimex.faktura.data.mobileusage.Counter_v2;
import no.talrimex.faktura.data.usage.UsageType;

/**
 * Big Data Strategy that counts data usage by summing up extra and
 * included in subscription data counters. The pay as you go counter is used
 * instead when there is no sum or the sum has no balance left. If neither
 * exists a fake counter is created.
 */
public class SumBigDataCounterStrategy implements BigDataCounterStrategyFactory.GetDataCounterForBigDataUsageStrategy {

    @Override
    public Counter_v2 getDataCounterForBigDataUsage(final List<Counter_v2> originalCounters) {
        // Only DATA counters are summed; the pay as you go lookup below also searches only DATA
        // counters.
        List<Counter_v2> counters = CounterUtils.collectByUsageType(originalCounters, UsageType.DATA);
        Counter_v2 sumCounter = CounterUtils.sumDataCounters(CounterUtils.collectByCounterType(counters,
                new ArrayList(Arrays.asList(CounterType.EXTRA, CounterType.INCLUDED_IN_SUBSCRIPTION))));
        // Only the first PAY_AS_YOU_GO counter found is used; any later ones are ignored.
        Counter_v2 payAsYouGoCounter = CounterUtils.getFirstOfByCounterType(counters,
                new ArrayList(Arrays.asList(CounterType.PAY_AS_YOU_GO)));
        // With neither a sum nor a pay as you go counter, a zeroed FAKE counter is returned, so
        // the result is not null in this case.
        if (sumCounter == null && payAsYouGoCounter == null) {
            sumCounter = createFakeCounter();
        }
        else if (sumCounter == null || payAsYouGoCounter != null) {
            if (sumCounter == null && payAsYouGoCounter != null) {
                sumCounter = payAsYouGoCounter;
            }
            else if (sumCounter.balance <= 0 && (sumCounter.balance != 0 || payAsYouGoCounter.consumed != 0)) {
                sumCounter = payAsYouGoCounter;
            }
        }
        return sumCounter;
    }

    /**
     * Builds a national DATA counter in MB whose assigned, consumed and balance are all 0.
     */
    private Counter_v2 createFakeCounter() {
        Counter_v2 fakeCounter = new Counter_v2();
        fakeCounter.counterType = CounterType.FAKE;
        fakeCounter.usageType = UsageType.DATA;
        fakeCounter.areaZoneType = AreaZoneType.NATIONAL;
        fakeCounter.assigned = 0L;
        fakeCounter.consumed = 0;
        fakeCounter.balance = 0;
        fakeCounter.unit = UsageUnit.MB;
        return fakeCounter;
    }
}
