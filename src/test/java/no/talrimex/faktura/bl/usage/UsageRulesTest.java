/*
 * Pins down the usage rules with hand-built counters: which counter the big data circle shows, how
 * quota sums and the abroad list are formed, and how amounts change unit and round for display. It
 * also checks when a subscription may change again. Every counter comes from the counter helper,
 * which sets a national zone and clamps the balance at zero. The first test edits one list step by
 * step, so each later assertion depends on the edits before it.
 */
package no.talrimex.faktura.bl.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import no.talrimex.faktura.bc.PreferencesConnector;
import no.talrimex.faktura.bl.subscription.SubscriptionManager;
import no.talrimex.faktura.bl.usage.bigdatacounter.BigDataCounterStrategyFactory;
import no.talrimex.faktura.data.AreaZoneType;
import no.talrimex.faktura.data.CounterType;
import no.talrimex.faktura.data.SubscriptionModel;
import no.talrimex.faktura.data.UsageUnit;
import no.talrimex.faktura.data.mobileusage.Counter_v2;
import no.talrimex.faktura.data.mobileusage.Unbilled;
import no.talrimex.faktura.data.usage.UnbilledUsageRecord;
import no.talrimex.faktura.data.usage.UsageAmountDisplay;
import no.talrimex.faktura.data.usage.UsageType;

/** The rules under the usage screens: counter sums, the big circle's counter, units, change date. */
@RunWith(RobolectricTestRunner.class)
public class UsageRulesTest {

    @Test
    public void bigCircleSumsIncludedAndExtraDataAndFallsBackToPayAsYouGo() throws Exception {
        List<Counter_v2> counters = new ArrayList<>();
        counters.add(counter(UsageType.DATA, CounterType.INCLUDED_IN_SUBSCRIPTION, 1, 1, UsageUnit.GB));
        counters.add(counter(UsageType.DATA, CounterType.EXTRA, 512, 256, UsageUnit.MB));
        counters.add(counter(UsageType.TALK, CounterType.INCLUDED_IN_SUBSCRIPTION, 6000, 60, UsageUnit.SECOND));
        // Only DATA counters count, converted to bytes and summed: 1024 + 512 MB assigned is 1536
        // MB, 1024 + 256 MB consumed is 1280 MB, and balances 0 + 256 leave 256 MB; the TALK
        // counter adds nothing.
        Counter_v2 sum = BigDataCounterStrategyFactory.create().getDataCounterForBigDataUsage(counters);
        assertEquals(UsageUnit.BYTE, sum.unit);
        assertEquals(1536L << 20, (long) sum.assigned);
        assertEquals(1280L << 20, sum.consumed);
        assertEquals(256L << 20, sum.balance);
        // The MB sum gives the same 1536, so the 1 GB counter is taken as 1024 MB.
        assertEquals(1536.0, UsageUtils.sumTotalAssignedCounterDataInMb(counters), 0);

        // with the quota used up, a pay-as-you-go counter that has use is shown instead
        counters.get(1).balance = 0;
        Counter_v2 payAsYouGo = counter(UsageType.DATA, CounterType.PAY_AS_YOU_GO, 0, 5, UsageUnit.MB);
        counters.add(payAsYouGo);
        // With both quota balances now 0, the DATA pay-as-you-go counter with 5 MB consumed
        // replaces the sum, and it is the very object from the list.
        assertSame(payAsYouGo, BigDataCounterStrategyFactory.create().getDataCounterForBigDataUsage(counters));
        // a pay-as-you-go counter for calls is not a data counter
        counters.add(0, counter(UsageType.TALK, CounterType.PAY_AS_YOU_GO, 0, 60, UsageUnit.SECOND));
        assertSame(payAsYouGo, BigDataCounterStrategyFactory.create().getDataCounterForBigDataUsage(counters));
        counters.remove(0);
        payAsYouGo.consumed = 0;
        // Once the pay-as-you-go counter has no use either, the result goes back to a summed
        // counter in bytes.
        assertEquals(UsageUnit.BYTE, BigDataCounterStrategyFactory.create().getDataCounterForBigDataUsage(counters).unit);
        // An empty list still yields a counter, marked FAKE, rather than null.
        assertEquals(CounterType.FAKE, BigDataCounterStrategyFactory.create()
                .getDataCounterForBigDataUsage(new ArrayList<>()).counterType);

        // a quota used beyond its size is spent
        List<Counter_v2> overused = new ArrayList<>(List.of(counter(UsageType.DATA, CounterType.INCLUDED_IN_SUBSCRIPTION, 1024, 1100, UsageUnit.MB)));
        // 1100 MB used of 1024 gets balance 0 from the helper's clamp, which counts as all data
        // spent.
        assertEquals(DataUsageManager.DataUsageStatus.YOU_HAVE_SPEND_ALL_YOUR_DATA,
                DataUsageManager.getInstance().getDataUsageStatus(new SubscriptionModel(), overused));

        // abroad the list keeps quotas, adds what roaming cost beyond them, and puts active first
        Unbilled unbilled = new Unbilled();
        // The list now holds the included and extra DATA quotas, both with balance 0, the TALK
        // quota and the pay-as-you-go counter with nothing consumed.
        unbilled.counters.addAll(counters);
        UnbilledUsageRecord roaming = new UnbilledUsageRecord();
        roaming.usageTypes.add(UsageType.DATA);
        roaming.areaZoneType = AreaZoneType.ROAMING;
        roaming.volume = 3L << 20;
        roaming.amount = 45.0;
        unbilled.unbilledUsageRecords.add(roaming);
        // With true, a pay-as-you-go entry priced at the roaming record's 45.0 comes first and the
        // EXTRA quota comes last, three entries in all.
        List<Counter_v2> abroad = CounterUtils.calculateDataUsageList(unbilled, true);
        assertEquals(3, abroad.size());
        assertEquals(CounterType.PAY_AS_YOU_GO, abroad.get(0).counterType);
        assertEquals(45.0, CounterUtils.calculatePrice(abroad.get(0), UsageType.DATA), 0);
        assertEquals(CounterType.EXTRA, abroad.get(2).counterType);
        assertEquals(3, CounterUtils.calculateDataUsageList(unbilled, false).size());
        // Both DATA quotas have balance 0, so nothing is left whatever roaming added.
        assertEquals(0.0, UsageUtils.sumTotalAvailableBalanceDataInMb(unbilled), 0);
    }

    @Test
    public void amountsChangeUnitFromAThousandAndRoundInTheUsersFavour() {
        // The factors are 1024 for data and 60 for time: 2 GB is 2048 MB, 1536 MB is 1.5 GB, and
        // 90 of the smaller time unit is 1.5 of the next.
        assertEquals(2048.0, UsageUnitUtils.toMb(2, UsageUnit.GB), 0);
        assertEquals(1.5, UsageUnitUtils.toGb(1536, UsageUnit.MB), 0);
        assertEquals(1.5, UsageUnitUtils.toMin(90, UsageUnit.SECOND), 0);
        assertEquals(1.5, UsageUnitUtils.toHour(90, UsageUnit.MINUTE), 0);
        assertEquals(1L << 20, UsageUnitUtils.toByte(1, UsageUnit.MB));

        // 2048 MB assigned is past the thousand, so all amounts show in GB with a comma decimal:
        // 2048/1024 is 2, consumed 1234/1024 ≈ 1.2051 shows as 1,21, and available 814/1024 ≈
        // 0.7949 shows as 0,79.
        UsageAmountDisplay data = UsageAmountDisplayUtils.getUsageAmountDisplay(
                counter(UsageType.DATA, CounterType.EXTRA, 2048, 1234, UsageUnit.MB));
        assertEquals("GB", data.unit);
        assertEquals("2", data.assignedFormatter.format(data.assigned));
        assertEquals("1,21", data.consumedFormatter.format(data.consumed));
        assertEquals("0,79", data.availableFormatter.format(data.available));
        assertEquals("MB", UsageAmountDisplayUtils.getUsageAmountDisplay(UsageType.DATA, 999, 0, UsageUnit.MB).unit);

        // Seconds show as minutes: 150 s is 2.5 min, shown as 3, and the remaining 5850 s is 97.5
        // min, shown as 97, so consumed rounds up and available rounds down.
        UsageAmountDisplay talk = UsageAmountDisplayUtils.getUsageAmountDisplay(
                counter(UsageType.TALK, CounterType.INCLUDED_IN_SUBSCRIPTION, 6000, 150, UsageUnit.SECOND));
        assertEquals("3", talk.consumedFormatter.format(talk.consumed));
        assertEquals("97", talk.availableFormatter.format(talk.available));
        // 90000 s is 1500 min, past the thousand, so the unit becomes h: 25 h assigned, and 5400 s
        // is 1.5 h, printed with two decimals.
        UsageAmountDisplay hours = UsageAmountDisplayUtils.getUsageAmountDisplay(UsageType.TALK, 90000, 5400, UsageUnit.SECOND);
        assertEquals("h", hours.unit);
        assertEquals("25", hours.assignedFormatter.format(hours.assigned));
        assertEquals("1,50", hours.consumedFormatter.format(hours.consumed));

        UnbilledUsageRecord record = new UnbilledUsageRecord();
        record.usageTypes.add(UsageType.DATA);
        record.volume = 1500L << 20;
        // A record has only a volume: 1500 MB ≈ 1.4648 GB, shown as 1,47 by rounding up, and with
        // no quota there is no available amount.
        UsageAmountDisplay volume = UsageAmountDisplayUtils.getUsageAmountDisplay(record);
        assertEquals("GB", volume.unit);
        assertEquals("1,47", volume.consumedFormatter.format(volume.consumed));
        assertNull(volume.available);
    }

    @Test
    public void subscriptionCanChangeOnlyAfterTheConfiguredDaysSinceTheLastChange() {
        SubscriptionModel subscription = new SubscriptionModel();
        assertTrue(SubscriptionManager.getInstance().isSubscriptionChangeAvailable(subscription));

        subscription.lastChanged = Calendar.getInstance();
        subscription.lastChanged.add(Calendar.DATE, -6);
        Calendar expected = (Calendar) subscription.lastChanged.clone();
        // The days setting is not yet set here and the wait is seven days, so a change six days
        // ago gives a date one day ahead, and changing is refused.
        expected.add(Calendar.DATE, 7);
        assertEquals(expected, SubscriptionManager.getInstance().getSubscriptionChangeAvailableDate(subscription));
        assertFalse(SubscriptionManager.getInstance().isSubscriptionChangeAvailable(subscription));

        // Lowering the wait to five days makes the same six-day-old change old enough.
        PreferencesConnector.getInstance().setDaysTilSubscriptionChange(5);
        assertTrue(SubscriptionManager.getInstance().isSubscriptionChangeAvailable(subscription));
    }

    private static Counter_v2 counter(UsageType type, CounterType counterType, long assigned, long consumed, UsageUnit unit) {
        Counter_v2 counter = new Counter_v2();
        counter.usageType = type;
        counter.counterType = counterType;
        counter.areaZoneType = AreaZoneType.NATIONAL;
        counter.unit = unit;
        counter.assigned = assigned;
        counter.consumed = consumed;
        // Clamped so an overused counter gets balance 0 rather than a negative one.
        counter.balance = Math.max(0, assigned - consumed);
        counter.products = new ArrayList<>();
        return counter;
    }
}
