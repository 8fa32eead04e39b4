/*
 * Hands out the strategy that reduces a counter list to one data counter. create switches on the
 * static sStrategy selector, and both branches build a new SumBigDataCounterStrategy.
 */
package no.talrimex.faktura.bl.usage.bigdatacounter;

import java.util.List;

import no.talrimex.faktura.data.mobileusage.Counter_v2;

public class BigDataCounterStrategyFactory {

    private static Strategy sStrategy = Strategy.SUM;

    enum Strategy {
        SUM
    }

    public static GetDataCounterForBigDataUsageStrategy create() {
        GetDataCounterForBigDataUsageStrategy strategy;
        switch (sStrategy) {
            case SUM:
                strategy = new SumBigDataCounterStrategy();
                break;
            default:
                strategy = new SumBigDataCounterStrategy();
                break;
        }
        return strategy;
    }

    /**
     * Contract: given a list of counters, return the single counter to use for data usage.
     */
    public interface GetDataCounterForBigDataUsageStrategy {
        Counter_v2 getDataCounterForBigDataUsage(List<Counter_v2> counterList);
    }

}
