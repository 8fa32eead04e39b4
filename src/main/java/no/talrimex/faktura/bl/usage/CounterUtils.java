/*
 * Static helpers that filter, classify, price, sum and order lists of Counter_v2 usage counters.
 * Most filters wrap a CounterCondition and hand it to collect or getFirstOf, which build a new
 * list or return the first match and leave the input list unchanged.
 * removePayAsYouGoDataCountersIfThereIsAnyOtherDataCounter, by contrast, removes entries from the
 * list it is given. Activity is judged by isActive from the outdated flag, a positive balance and
 * validTo against server time, and COMPARATOR_ACTIVE_FIRST orders on that. calculateDataUsageList
 * combines these steps: it takes the data counters of an Unbilled, narrows them when abroad, adds
 * a pay-as-you-go counter built from unbilled roaming data, and sorts active counters first.
 */
package no.talrimex.faktura.bl.usage;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import no.talrimex.faktura.data.AreaZoneType;
import no.talrimex.faktura.data.CounterProduct;
import no.talrimex.faktura.data.CounterType;
import no.talrimex.faktura.data.UsageUnit;
import no.talrimex.faktura.data.mobileproduct.Product;
import no.talrimex.faktura.data.mobileusage.Counter_v2;
import no.talrimex.faktura.data.mobileusage.Unbilled;
import no.talrimex.faktura.data.usage.UnbilledUsageRecord;
import no.talrimex.faktura.data.usage.UsageType;
import no.talrimex.faktura.util.TelenorUtil;

public class CounterUtils {
    /**
     * Puts active counters before inactive ones and returns 0 when both have the same activity, so
     * the stable Collections.sort keeps their input order; for example [expired A, active B,
     * active C] becomes [B, C, A].
     */
    public static final Comparator<Counter_v2> COMPARATOR_ACTIVE_FIRST = new Comparator<Counter_v2>() {
        @Override
        public int compare(Counter_v2 lhs, Counter_v2 rhs) {
            boolean lhsActive = isActive(lhs);
            boolean rhsActive = isActive(rhs);
            return lhsActive == rhsActive ? 0 : lhsActive ? -1 : 1;
        }
    };

    /**
     * Predicate shared by collect and getFirstOf; each filter below supplies it as an anonymous
     * class.
     */
    public interface CounterCondition {
        boolean evaluate(Counter_v2 counter);
    }

    /**
     * Keeps matching counters in their original order in a new list; an empty input gives an empty
     * list.
     */
    public static List<Counter_v2> collect(List<Counter_v2> original, CounterCondition condition) {
        List<Counter_v2> result = new ArrayList<>();
        for (Counter_v2 counter : original) {
            if (condition.evaluate(counter)) {
                result.add(counter);
            }
        }
        return result;
    }

    /**
     * Returns null when the list is empty or nothing matches.
     */
    public static Counter_v2 getFirstOf(List<Counter_v2> original, CounterCondition condition) {
        for (Counter_v2 counter : original) {
            if (condition.evaluate(counter)) {
                return counter;
            }
        }
        return null;
    }

    public static boolean isWeeklyPack(Counter_v2 counter) {
        // A weekly pack is an EXTRA roaming counter with at least one product; areaZoneType is
        // read only after the EXTRA check, and it must be non-null there.
        return CounterType.EXTRA.equals(counter.counterType) && counter.areaZoneType.equals(AreaZoneType.ROAMING) && !counter.products.isEmpty();
    }

    public static List<Counter_v2> removeWeeklyUnbilledCountersIfNoProduct(List<Counter_v2> original, final List<Product> products) {
        return collect(original, new CounterCondition() {
            @Override
            public boolean evaluate(Counter_v2 counter) {
                // Non-weekly counters always pass; a weekly pack passes only if one of its
                // products matches a given product by productId.
                return !isWeeklyPack(counter) || isCounterProductInList(counter, products);
            }
        });
    }

    public static List<Counter_v2> collectByUsageType(List<Counter_v2> original, final UsageType usageType) {
        return collect(original, new CounterCondition() {
            @Override
            public boolean evaluate(Counter_v2 counter) {
                // A null usageType keeps every counter.
                return usageType == null || usageType.equals(counter.usageType);
            }
        });
    }

    public static List<Counter_v2> collectByCounterType(List<Counter_v2> original, final List<CounterType> counterTypes) {
        return collect(original, new CounterCondition() {
            @Override
            public boolean evaluate(Counter_v2 counter) {
                // A counter passes if its counterType equals any listed type, so an empty type
                // list keeps nothing; counterType must be non-null.
                for(CounterType counterType: counterTypes) {
                    if(counter.counterType.equals(counterType)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Returns true on the first productId match; an empty product list on either side gives false.
     */
    private static boolean isCounterProductInList(Counter_v2 counter, List<Product> products) {
        for (CounterProduct product : counter.products) {
            for (Product productInList : products) {
                if (product.productId == productInList.productId) {
                    return true;
                }
            }
        }
        return false;
    }


    public static boolean isDataUsage(Counter_v2 counter) {
        return UsageType.DATA.equals(counter.usageType);
    }

    public static boolean isActive(Counter_v2 counter) {
        // Active means not outdated, a balance above zero and still valid; a zero or negative
        // balance makes the counter inactive even before it expires.
        return !counter.isOutdated && counter.balance > 0 && isValid(counter);
    }

    public static boolean isValid(Counter_v2 counter) {
        // A null validTo means no expiry; otherwise server time must be strictly before validTo.
        return counter.validTo == null || TelenorUtil.getServerTime().before(counter.validTo);
    }

    /**
     * Adds the monthly and initial price of every product, counting NaN as 0, and returns 0 when
     * usageType is given and differs; for products (99, NaN) and (49, 100) the result is 248.
     */
    public static double calculatePrice(Counter_v2 counter, @Nullable UsageType usageType) {
        double result = 0;
        if(usageType == null || usageType.equals(counter.usageType)) {
            for (CounterProduct product : counter.products) {
                result += Double.isNaN(product.monthlyPrice) ? 0 : product.monthlyPrice;
                result += Double.isNaN(product.initialPrice) ? 0 : product.initialPrice;
            }
        }
        return result;
    }

    /**
     * Adds monthlyPrice times count for each product to counter.price, starting from 0 if null; an
     * existing price is added to, so a second call counts the products again, and a counter
     * without products keeps a null price.
     */
    public static void calculateAndInitPrice(Counter_v2 counter) {
        for (CounterProduct product : counter.products) {
            if (counter.price == null) {
                counter.price = 0D;
            }
            counter.price += product.monthlyPrice * product.count;
        }
    }

    /**
     * Same type match as collectByCounterType, but returns the first match or null.
     */
    public static Counter_v2 getFirstOfByCounterType(List<Counter_v2> original, final List<CounterType> counterTypes) {
        return getFirstOf(original, new CounterCondition() {
                @Override
                public boolean evaluate(Counter_v2 counter) {
                    for(CounterType counterType: counterTypes) {
                        if(counter.counterType.equals(counterType)) {
                            return true;
                        }
                    }
                    return false;
                }
            });
        }

    /**
     * Return data counter with consumed, assigned and balance volumes summed from
     * the given counters.
     * @return summed counter with byte as a unit or {@code null} if {@code counters}
     * has a length equal to 0
     */
    public static Counter_v2 sumDataCounters(List<Counter_v2> counters) {
        Counter_v2 sumCounter;
        if (counters.size() == 0) {
            sumCounter = null;
        } else {
            sumCounter = new Counter_v2();
            sumCounter.unit = UsageUnit.BYTE;
            sumCounter.usageType = UsageType.DATA;
            sumCounter.balance = 0L;
            sumCounter.consumed = sumCounter.assigned = 0L;
            // The sum may mix counter types, so none is set.
            sumCounter.counterType = null;
            for (Counter_v2 counter : counters) {
                // Each value is converted from its own counter's unit to bytes before adding, so
                // counters in different units can be summed.
                sumCounter.consumed += UsageUnitUtils.toByte(counter.consumed, counter.unit);
                // A null assigned counts as 0.
                sumCounter.assigned += UsageUnitUtils.toByte(counter.assigned == null ? 0 : counter.assigned, counter.unit);
                sumCounter.balance += UsageUnitUtils.toByte(counter.balance, counter.unit);
            }
        }
        return sumCounter;
    }

    /**
     * Among active, non-renewable data counters of type EXTRA or INCLUDED_IN_SUBSCRIPTION, returns
     * the one that expires first, or null if none qualify.
     */
    public static Counter_v2 getFirstActiveNoAutomaticRenevableExtraData(List<Counter_v2> counters) {
        Counter_v2 result = null;

        for (Counter_v2 counter : counters) {
            if (CounterType.EXTRA.equals(counter.counterType) || CounterType.INCLUDED_IN_SUBSCRIPTION.equals(counter.counterType)) {
                if (!counter.isAutomaticallyRenewable &&
                        UsageType.DATA.equals(counter.usageType) &&
                        isActive(counter) &&
                        (result == null || result.validTo == null || (counter.validTo != null && result.validTo.after(counter.validTo)))) {
                    result = counter;
                }
            }
        }

        return result;
    }

    /**
     * Only acts when at least one data counter that is not pay-as-you-go exists, and then edits
     * the given list in place, which must support Iterator.remove.
     */
    public static void removePayAsYouGoDataCountersIfThereIsAnyOtherDataCounter(List<Counter_v2> counterList) {
        if (countDataCounters(counterList) != 0) {
            Iterator<Counter_v2> counterIterator = counterList.iterator();
            while (counterIterator.hasNext()) {
                Counter_v2 counter = counterIterator.next();
                // Removes pay-as-you-go counters that are either not data or data with nothing
                // consumed, so pay-as-you-go data with usage stays; counterType and usageType must
                // be non-null.
                if (counter.counterType.equals(CounterType.PAY_AS_YOU_GO) &&
                        (!counter.usageType.equals(UsageType.DATA) || counter.consumed == 0)) {
                    counterIterator.remove();
                }
            }
        }
    }

    public static int countDataCounters(List<Counter_v2> counterList) {
        int numberOfDataCounters = 0;
        for (Counter_v2 counter : counterList) {
            if (UsageType.DATA.equals(counter.usageType) && !CounterType.PAY_AS_YOU_GO.equals(counter.counterType)) {
                numberOfDataCounters++;
            }
        }
        return numberOfDataCounters;
    }

    /**
     * Builds a pay-as-you-go data counter in bytes with consumed and assigned both equal to the
     * record volume and price equal to its amount.
     */
    public static Counter_v2 createDataCounterFromUnbilled(UnbilledUsageRecord unbilledUsageRecord) {
        Counter_v2 temp = new Counter_v2();
        temp.areaZoneType = unbilledUsageRecord.areaZoneType;
        temp.counterType = CounterType.PAY_AS_YOU_GO;
        temp.usageType = UsageType.DATA;
        temp.consumed = unbilledUsageRecord.volume;
        temp.assigned = unbilledUsageRecord.volume;
        temp.balance = 1L; //positive balance keeps the counter active
        temp.unit = UsageUnit.BYTE;
        temp.price = unbilledUsageRecord.amount;
        temp.products = new ArrayList<>();
        CounterProduct counterProduct = new CounterProduct();
        // The amount is stored as the single product's initialPrice, so calculatePrice returns the
        // amount for this counter.
        counterProduct.initialPrice = unbilledUsageRecord.amount;
        temp.products.add(counterProduct);
        temp.isOutdated = false;
        // A null validTo makes isValid true, so together with the positive balance isActive
        // reports this counter as active.
        temp.validTo = null;
        return temp;
    }

    public static List<Counter_v2> calculateDataUsageList(Unbilled unbilled, boolean isAbroad) {
        List<Counter_v2> result = new ArrayList<>();

        List<Counter_v2> dataCounters = CounterUtils.collectByUsageType(unbilled.counters, UsageType.DATA);
        List<Counter_v2> outDatedDataCounters = CounterUtils.collectByUsageType(unbilled.outdated, UsageType.DATA);

        if (isAbroad) {
            // Abroad, only EXTRA and INCLUDED_IN_SUBSCRIPTION counters remain, dropping
            // pay-as-you-go and any other types.
            dataCounters = CounterUtils.collectByCounterType(dataCounters, new ArrayList<>(Arrays.asList(CounterType.EXTRA, CounterType.INCLUDED_IN_SUBSCRIPTION)));
            outDatedDataCounters = CounterUtils.collectByCounterType(outDatedDataCounters, new ArrayList<>(Arrays.asList(CounterType.EXTRA, CounterType.INCLUDED_IN_SUBSCRIPTION)));
        }

        if (isAbroad) {
            //add to default data counter for roaming all not billed pay as you go data
            UnbilledUsageRecord unbilledUsageRecord = UsageUtils.getUnbilledType(unbilled.unbilledUsageRecords,
                    UsageType.DATA,
                    AreaZoneType.ROAMING);
            // A missing record or zero volume adds nothing.
            if (unbilledUsageRecord != null && unbilledUsageRecord.volume != 0) {
                Counter_v2 temp = createDataCounterFromUnbilled(unbilledUsageRecord);
                // Added after the type filter, so this pay-as-you-go counter is not removed by it.
                dataCounters.add(temp);
            }
        }


        // Current counters go in before outdated ones, and the stable sort keeps this order among
        // counters with equal activity.
        result.addAll(dataCounters);
        result.addAll(outDatedDataCounters);

        Collections.sort(result, COMPARATOR_ACTIVE_FIRST);

        return result;
    }
}
