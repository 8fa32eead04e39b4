/*
 * Builds the usage screen's tiles from unbilled usage records, counters and products.
 * displayUsageComponents clears a container, may add a detailed roaming panel, then gathers
 * UsageView tiles through collectComponents, sorts them and lays them out two per row in
 * addComponents, where each tile gets a click target chosen by its view type.
 * createDataUsageComponents separately builds the large data tile, chosen by whether roaming data
 * is requested and by the kind of data counter found. shouldDisplayDetailedSecondaryUsage decides
 * both whether the detailed roaming panel is inflated and whether the plain abroad tile is added,
 * so the two never appear together. The remaining helpers format expiration text for counters and
 * records.
 */
package no.talrimex.faktura.ui.usage;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableRow;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TelenorApplication;
import no.talrimex.faktura.bl.usage.CounterUtils;
import no.talrimex.faktura.bl.usage.UsageAmountDisplayUtils;
import no.talrimex.faktura.bl.usage.UsageUtils;
import no.talrimex.faktura.bl.usage.bigdatacounter.BigDataCounterStrategyFactory;
import no.talrimex.faktura.data.AreaZoneType;
import no.talrimex.faktura.data.CounterType;
import no.talrimex.faktura.data.IncludedQuota_v2;
import no.talrimex.faktura.data.SubscriptionModel;
import no.talrimex.faktura.data.mobileproduct.Product;
import no.talrimex.faktura.data.mobileusage.Counter_v2;
import no.talrimex.faktura.data.mobileusage.Unbilled;
import no.talrimex.faktura.data.usage.UnbilledUsageRecord;
import no.talrimex.faktura.data.usage.UsageAmountDisplay;
import no.talrimex.faktura.data.usage.UsageType;
import no.talrimex.faktura.ui.UiHelper;
import no.talrimex.faktura.ui.products.ProductGroupListActivity;
import no.talrimex.faktura.ui.roaming.RoamingActivity;
import no.talrimex.faktura.ui.view.usage.BigDataUsageView;
import no.talrimex.faktura.ui.view.usage.CircleView;
import no.talrimex.faktura.ui.view.usage.UsageView;
import no.talrimex.faktura.util.CalendarUtil;
import no.talrimex.faktura.util.PrettyTime;
import no.talrimex.faktura.util.TelenorUtil;

import org.json.JSONException;

/**
 * Every member is static and the class keeps no fields; it reads the global flags
 * sHideThrottledState and sHideUsageBadges from TelenorApplication.
 */
public class UsageUiHelper {
    /**
     * Should display detail secondary usage.
     * It should display if a non-data roaming unbilled usage record with duration or events is available
     *
     * @return true, if there is detailed roaming usage to display
     */

    public static boolean shouldDisplayDetailedSecondaryUsage(Unbilled unbilledUsageRecord) {
        // Unbilled usage
        if (unbilledUsageRecord != null) {
            // A null argument falls through to false. Each record's usageTypes must be non-empty,
            // because only its first entry is read to decide whether it counts as data.
            for (UnbilledUsageRecord u : unbilledUsageRecord.unbilledUsageRecords) {
                // Not detailed for data
                if (u.usageTypes.get(0).equals(UsageType.DATA)) {
                    continue;
                }

                // Example: a roaming TALK record with duration 0 and events 3 returns true at
                // once; a national SMS record with 5 events is passed over, as is a roaming record
                // with both counts at 0.
                if (u.areaZoneType.equals(AreaZoneType.ROAMING) && (u.duration > 0 || u.events > 0)) {
                    // We have roaming
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The amount of a record is added once for every matching entry in its usageTypes, so a record
     * listing the type twice counts twice. Example for TALK: records {TALK, 10}, {SMS, 4}, {TALK,
     * 2.5} give 12.5; an empty list gives 0.
     */
    private static double sumAmountOfUnbilledUsageByUsageType(List<UnbilledUsageRecord> list, UsageType usageType) {
        double result = 0;
        for (UnbilledUsageRecord unbilledUsageRecord : list) {
            for (UsageType ut : unbilledUsageRecord.usageTypes) {
                if (usageType.equals(ut)) {
                    result += unbilledUsageRecord.amount;
                }
            }
        }
        return result;
    }

    /**
     * Counters of any other counter type are ignored; the first INCLUDED_IN_SUBSCRIPTION counter
     * whose usageType is in the given list ends the search with true.
     */
    private static boolean hasIncludedInSubscriptionByUsageType(List<Counter_v2> list, List<UsageType> usageType) {
        for (Counter_v2 counter : list) {
            if (!CounterType.INCLUDED_IN_SUBSCRIPTION.equals(counter.counterType)) {
                continue;
            }

            for (UsageType ut : usageType) {
                if (ut.equals(counter.usageType)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns a list of UsageComponents that Represents that usageData
     * It will collect the correct amount of UsageComponents depending on the usage data
     *
     * @return list with UsageViews
     */
    private static List<UsageView> collectComponents(Context context, Unbilled nationalUnbilled, Unbilled roamingUnbilled, Unbilled nonAggregatedAllUnbilled, SubscriptionModel subscription, List<Product> products) {
        // Tile order here does not matter because displayUsageComponents sorts the result.
        // nationalUnbilled must be non-null, since its record and counter lists are iterated
        // directly, while the other Unbilled arguments and products may be null.
        List<UsageView> components = new ArrayList<>();

        ////////////////////// Unbilled components //////////////////////
        for (UnbilledUsageRecord unbilledUsageRecords : nationalUnbilled.unbilledUsageRecords) {

            boolean isDataUsage = UsageUtils.isDataUsage(unbilledUsageRecords);
            if (isDataUsage) {
                // Don't include data already; See below for manual creation of data usage
                continue;
            }

            // A record covered by an included counter gets no tile of its own; its amount is
            // folded into that counter's price in the counter loop below, so the usage is shown
            // once.
            if (hasIncludedInSubscriptionByUsageType(nationalUnbilled.counters, unbilledUsageRecords.usageTypes)) {
                continue;
            }

            UsageView usageView = new UsageView(context);
            // Set unbilled data record
            usageView.setData(unbilledUsageRecords);
            components.add(usageView);
        }

        ////////////////////// Counter components //////////////////////
        for (Counter_v2 counter : nationalUnbilled.counters) {

            // Don't include data already; See below for manual creation of data usage
            boolean isDataCounter = CounterUtils.isDataUsage(counter);
            if (isDataCounter) {
                continue;
            }

            try {
                // The price sum below is written to the object clone() returns, not to counter
                // itself. If cloning fails the catch only logs, and this counter gets no tile.
                Counter_v2 counterArrayItemClone = counter.clone();

                // Check if counter is included in subscription; Include unbilled for this usage type if so
                if (CounterType.INCLUDED_IN_SUBSCRIPTION.equals(counterArrayItemClone.counterType)) {
                    double amountOfUnbilledUsage = sumAmountOfUnbilledUsageByUsageType(nationalUnbilled.unbilledUsageRecords, counterArrayItemClone.usageType);
                    // Example: an included TALK counter with price 20 and TALK records totalling
                    // 12.5 ends at 32.5; with a null price it becomes 12.5; a sum of 0 leaves the
                    // price as it was, null included.
                    if (amountOfUnbilledUsage != 0) {
                        if (counterArrayItemClone.price == null) {
                            counterArrayItemClone.price = amountOfUnbilledUsage;
                        } else {
                            counterArrayItemClone.price = counterArrayItemClone.price + amountOfUnbilledUsage;
                        }
                    }
                }

                // Create a new view for every Counter
                UsageView usageView = new UsageView(context);
                // Set Counter data
                usageView.setData(counterArrayItemClone);
                components.add(usageView);
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }

        // Secondary usage is not detailed yet. Must have ALL components visible
        if (!UsageUiHelper.shouldDisplayDetailedSecondaryUsage(nonAggregatedAllUnbilled)) {
            // shouldDisplayDetailedSecondaryUsage returns false for null, so this check is what
            // keeps setAbroadDataUsageView from reading the record list of a null Unbilled.
            if (nonAggregatedAllUnbilled != null) {
                final UsageView usageView = new UsageView(context);
                setAbroadDataUsageView(usageView, subscription, roamingUnbilled, nonAggregatedAllUnbilled);
                components.add(usageView);
            }
        }

        // A null list adds no services tile, while an empty list still adds one.
        if (products != null) {
            UsageView servicesView = new UsageView(context);
            servicesView.setData(products);
            components.add(servicesView);
        }

        return components;
    }

    /**
     * The group ends up with either exactly the given view, visible, or no children and GONE, so a
     * null view hides the container instead of leaving an empty gap.
     */
    public static void changeViewInParent(ViewGroup viewGroup, View view) {
        viewGroup.removeAllViews();
        if (view != null) {
            viewGroup.setVisibility(View.VISIBLE);
            viewGroup.addView(view);
        } else {
            viewGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Returns null when createBigDataUsageView finds nothing to show. With sHideThrottledState
     * set, the unbilled data and included bandwidth are never passed to the view, though
     * background and badges still are.
     */
    public static BigDataUsageView createDataUsageComponents(Context context, SubscriptionModel subscription, Unbilled unbilledUsageRecord, IncludedQuota_v2 includedQuota_v2, boolean useRoamingData) {
        BigDataUsageView usageView = createBigDataUsageView(context, subscription, unbilledUsageRecord, useRoamingData);

        if (usageView != null) {
            if (!TelenorApplication.sHideThrottledState) {
                usageView.setUnbilled(unbilledUsageRecord);
                usageView.setIncludedBandwidth(includedQuota_v2);
            }

            // Uses the same background selectors as the grid tiles in addComponents, so the big
            // tile matches its neighbours for roaming and national.
            usageView.setBackgroundResource(useRoamingData ? R.drawable.selector_usage_abroad : R.drawable.selector_usage);
            usageView.setHideBadges(TelenorApplication.sHideUsageBadges);
        }

        return usageView;
    }

    private static BigDataUsageView createBigDataUsageView(Context context, SubscriptionModel subscription,Unbilled unbilledUsageRecord, boolean useRoamingData) {
        BigDataUsageView usageView = null;
        // The strategy picks the counter the big tile is built from; unbilledUsageRecord must be
        // non-null because its counters are read here.
        Counter_v2 dataCounter = BigDataCounterStrategyFactory.create().getDataCounterForBigDataUsage(unbilledUsageRecord.counters);

        // We have roaming either through unbilled or through payasyougo with roaming
        if (useRoamingData && (dataCounter == null || CounterType.PAY_AS_YOU_GO.equals(dataCounter.counterType) || CounterType.FAKE.equals(dataCounter.counterType))) {
            UnbilledUsageRecord unbilledData = UsageUtils.getUnbilledType(unbilledUsageRecord.unbilledUsageRecords, UsageType.DATA, AreaZoneType.ROAMING);
            if (unbilledData != null && unbilledData.events != 0) {
                usageView = new BigDataUsageView(context);
                usageView.setData(unbilledData);
            }
        } else if (dataCounter != null) {
            if (useRoamingData && CounterType.PAY_AS_YOU_GO.equals(dataCounter.counterType)) {
                // Do not add roaming data view if paygo
            } else if (useRoamingData && CounterType.FAKE.equals(dataCounter.counterType)) {
                // Do not add roaming data view if ''fake'' (only ROAMING)
            } else {
                // The zone is written on the counter the strategy returned before setData hands it
                // to the view, so the view sees the zone that matches the requested mode.
                dataCounter.areaZoneType = useRoamingData ? AreaZoneType.ROAMING : AreaZoneType.NATIONAL;
                usageView = new BigDataUsageView(context);
                usageView.setData(dataCounter);

                // Hide price if prepaid
                if (subscription.isPrepaid) {
                    usageView.setPrice("");
                } else {
                    // Display price
                    usageView.setPrice(UiHelper.NumberFormat.formatPrice(UsageUtils.calculateUnbilledPrice(unbilledUsageRecord, UsageType.DATA)));
                }
                usageView.setHideBadges(TelenorApplication.sHideUsageBadges);
                Counter_v2 extraCounter = CounterUtils.getFirstActiveNoAutomaticRenevableExtraData(unbilledUsageRecord.counters);
                // The remaining-time line is only set for an extra-data counter that has a
                // validTo; otherwise the view keeps whatever it shows by default.
                if (extraCounter != null && extraCounter.validTo != null) {

                    // Milliseconds between validTo and server time. Example: validTo 36 hours
                    // ahead gives 129,600,000, which PrettyTime formats with its short flag; a
                    // past validTo gives a negative value.
                    long timeToExperiation = extraCounter.validTo.getTimeInMillis() - TelenorUtil.getServerTime().getTimeInMillis();
                    UsageAmountDisplay usageAmountDisplay = UsageAmountDisplayUtils.getUsageAmountDisplay(extraCounter);
                    // The text is the assigned amount with at most one fraction digit, e.g. 2.5,
                    // directly followed by its unit, a space and the lowercased expires-in string.
                    usageView.setRemainingTime(UiHelper.NumberFormat.formatMaxOneFractionDigits(usageAmountDisplay.assigned) + usageAmountDisplay.unit +  " " + context.getString(R.string.data_usage_counter_expires_in_short, PrettyTime.format(context, timeToExperiation, true)).toLowerCase());
                }

                List<Counter_v2> dataUsages = CounterUtils.collectByUsageType(unbilledUsageRecord.counters, UsageType.DATA);
                // Keeps only DATA counters whose type is EXTRA or INCLUDED_IN_SUBSCRIPTION; an
                // empty result means the tile is drawn with the NO_LIMIT circle.
                List<Counter_v2> extraGbCounters = CounterUtils.collectByCounterType(dataUsages, new ArrayList<>(Arrays.asList(CounterType.EXTRA, CounterType.INCLUDED_IN_SUBSCRIPTION)));

                //Static top up counters also have validFrom dates so we make sure there are no top up/extra counters
                if (extraGbCounters.size() == 0) {
                    usageView.setCircleType(CircleView.CircleType.NO_LIMIT);
                }
            }
        }

        return usageView;
    }

    //Transform dp to pixels
    private static int getUsageSpacingInPixels() {
        // Called once per addComponents call; the same pixel value is used for every tile margin.
        return UiHelper.dpToPixel(TelenorApplication.getContext(), 3.0f);
    }

    public static void displayUsageComponents(Context context, ViewGroup viewGroup, Unbilled nationalUnbilled, Unbilled roamingUnbilled, Unbilled nonAggregatedAllUnbilled, SubscriptionModel subscription, List<Product> products, boolean useRoamingData) {
        // Clearing first makes repeated calls replace the screen's tiles instead of appending to
        // them.
        viewGroup.removeAllViews();

        // The detailed roaming panel is added before the sorted grid, so it always sits above the
        // tiles, and tapping it opens the roaming screen.
        if (shouldDisplayDetailedSecondaryUsage(nonAggregatedAllUnbilled)) {
            View view = inflateDetailedAbroadUsageView(context, viewGroup, subscription, roamingUnbilled, nonAggregatedAllUnbilled);
            viewGroup.addView(view);

            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    RoamingActivity.startRoamingActivity(view.getContext());
                }
            });
        }
        List<UsageView> components = UsageUiHelper.collectComponents(context, nationalUnbilled, roamingUnbilled, nonAggregatedAllUnbilled, subscription, products);
        // Sorting relies on UsageView's own compareTo, so the shown order comes from the views,
        // not from the collection order.
        Collections.sort(components);

        addComponents(context, viewGroup, components, useRoamingData);
    }

    /**
     * Adds the components in rows of two.
     *
     * @param components the view components
     */
    private static void addComponents(Context context, ViewGroup viewGroup, List<UsageView> components, boolean useRoamingData) {
        // Tiles are placed by a 1-based index: an odd index starts a new row as the left cell, an
        // even index fills the right cell and adds the row. Example: 5 tiles give rows [1,2],
        // [3,4] and [5], the last added after the loop.
        LinearLayout rowLayout = null;
        int index = 0;
        int usageSpacingInPixels = getUsageSpacingInPixels();

        for (final UsageView usageView : components) {
            ++index;

            usageView.setBackgroundResource(useRoamingData ? R.drawable.selector_usage_abroad : R.drawable.selector_usage);
            // Get position of view
            boolean viewIsInLeftColumn = (index % 2 == 1);
            TableRow.LayoutParams params;

            if (viewIsInLeftColumn) {
                rowLayout = new LinearLayout(context);
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                rowLayout.setWeightSum(2);
                // Each cell has weight 1 in a row of weight sum 2, so a lone last tile takes half
                // the width. Left cells get left, right and bottom margins and right cells only
                // right and bottom, so every gap between or beside tiles is one spacing wide.
                params = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1);
                // Add margin to left, right and bottom sides of the
                // left-hand column.
                params.setMargins(usageSpacingInPixels, 0, usageSpacingInPixels, usageSpacingInPixels);
            } else {
                params = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1);
                // Add margin to right and bottom sides of right-hand column.
                params.setMargins(0, 0, usageSpacingInPixels, usageSpacingInPixels);
            }
            usageView.setPadding(0, context.getResources().getDimensionPixelSize(R.dimen.margin_medium), 0, context.getResources().getDimensionPixelSize(R.dimen.margin_medium));
            usageView.setCircleSize(UiHelper.getThirdScreenWidth(context));

            usageView.setLayoutParams(params);
            usageView.setGravity(Gravity.CENTER);
            setUsageViewClick(usageView);
            // rowLayout is never null here because the first tile has index 1 and so always
            // creates a row.
            rowLayout.addView(usageView);

            // Add the row once its second item is in place
            if (index % 2 == 0) {
                // Resetting to null after adding lets the check after the loop tell whether an
                // unfinished row with one tile remains.
                viewGroup.addView(rowLayout);
                rowLayout = null;
            }
        }

        // Add anything left in the last row to the Usage component grid.
        if (rowLayout != null) {
            viewGroup.addView(rowLayout);
        }
    }

    private static View inflateDetailedAbroadUsageView(Context context, ViewGroup viewGroup, SubscriptionModel subscription, Unbilled roamingUnbilled, Unbilled nonAggregatedAllUnbilled) {
        // Inflated without attaching, because displayUsageComponents adds it itself. Only called
        // after shouldDisplayDetailedSecondaryUsage returned true, so nonAggregatedAllUnbilled is
        // non-null here.
        View layout = LayoutInflater.from(context).inflate(R.layout.component_usage_secondary, viewGroup, false);
        layout.setBackgroundResource(R.drawable.selector_usage);
        UsageView usageViewData = (UsageView) layout.findViewById(R.id.usage_data);
        usageViewData.setCircleSize(UiHelper.getThirdScreenWidth(context));

        setAbroadDataUsageView(usageViewData, subscription, roamingUnbilled, nonAggregatedAllUnbilled);

        UsageView usageViewTalk = (UsageView) layout.findViewById(R.id.usage_talk);
        usageViewTalk.setCircleSize(UiHelper.getThirdScreenWidth(context));
        usageViewTalk.setData(UsageUtils.getUnbilledType(nonAggregatedAllUnbilled.unbilledUsageRecords, UsageType.TALK, AreaZoneType.ROAMING));

        UnbilledUsageRecord remoteRecord = null;
        try {
            // Either lookup may return no record; a missing SMS or MMS roaming record is skipped
            // and the other one is shown alone.
            UnbilledUsageRecord smsUnbilledRecord = UsageUtils.getUnbilledType(nonAggregatedAllUnbilled.unbilledUsageRecords, UsageType.SMS, AreaZoneType.ROAMING);
            UnbilledUsageRecord mmsUnbilledRecord = UsageUtils.getUnbilledType(nonAggregatedAllUnbilled.unbilledUsageRecords, UsageType.MMS, AreaZoneType.ROAMING);
            if (smsUnbilledRecord != null) {
                // Example: roaming SMS with amount 3 and 2 events plus roaming MMS with amount 5
                // and 1 event become one record with amount 8, 3 events and MMS added to its usage
                // types. The sums are written to the clone, not to the SMS record found in the
                // list.
                remoteRecord = smsUnbilledRecord.clone();
                if (mmsUnbilledRecord != null) {
                    remoteRecord.amount += mmsUnbilledRecord.amount;
                    remoteRecord.events += mmsUnbilledRecord.events;
                    remoteRecord.usageTypes.add(UsageType.MMS);
                }
            } else if (mmsUnbilledRecord != null) {
                remoteRecord = mmsUnbilledRecord.clone();
            }
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        UsageView usageViewSmsMms = (UsageView) layout.findViewById(R.id.usage_ssmmms);
        usageViewSmsMms.setCircleSize(UiHelper.getThirdScreenWidth(context));
        // With neither record the tile keeps its empty layout.
        if (remoteRecord != null) {
            usageViewSmsMms.setData(remoteRecord);
        }
        return layout;
    }

    private static void setAbroadDataUsageView(UsageView usageView, SubscriptionModel subscription, Unbilled roamingUnbilled, Unbilled nonAggregatedAllUnbilled) {
        // Postpaid subscriptions with a roaming DATA record show that record in the abroad layout;
        // prepaid ones, or any without such a record, get a placeholder with an UNUSED circle in
        // the abroad colour.
        UnbilledUsageRecord unbilledUsageRecords = UsageUtils.getUnbilledType(nonAggregatedAllUnbilled.unbilledUsageRecords, UsageType.DATA, AreaZoneType.ROAMING);
        if (!subscription.isPrepaid && unbilledUsageRecords != null) {
            // Display unbilled roaming if exists.
            usageView.forceViewType(UsageView.ViewType.ABROAD);
            usageView.setData(unbilledUsageRecords);
        } else {
            // Display roaming dummy view.
            usageView.setCircleType(CircleView.CircleType.UNUSED);
            usageView.setCircleColor(R.color.usage_component_abroad_primary);
            usageView.setData(UsageView.ViewType.ABROAD);
        }
    }

    private static void setUsageViewClick(final UsageView usageView) {
        // Only ABROAD, SERVICE and NORMAL tiles get a listener; tiles of any other view type stay
        // without click handling.
        switch (usageView.getViewType()) {
            case ABROAD:
                usageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        RoamingActivity.startRoamingActivity(view.getContext());
                    }
                });
                break;
            case SERVICE:
                usageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(view.getContext(), ProductGroupListActivity.class);
                        view.getContext().startActivity(i);
                    }
                });
                break;
            case NORMAL:
                usageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(view.getContext(), UsageDetailsActivity.class);
                        // A counter takes precedence; the unbilled record is only sent when the
                        // tile was built without a counter.
                        if (usageView.counter != null) {
                            intent.putExtra("EXTRA_COUNTER", usageView.counter);
                        } else {
                            intent.putExtra("EXTRA_UNBILLED_RECORD", usageView.unbilledUsageRecord);
                        }
                        view.getContext().startActivity(intent);

                    }
                });
                break;
        }
    }

    public static String getExpirationString(Context context, Counter_v2 counter) {
        String result;
        // Counters without validTo and PAY_AS_YOU_GO counters give an empty string. An expiration
        // of exactly 0 ms already counts as expired and shows the expired label with validTo's day
        // and month.
        if (counter.validTo != null && !CounterType.PAY_AS_YOU_GO.equals(counter.counterType)) {
            long expiration = counter.validTo.getTimeInMillis() - TelenorUtil.getServerTime().getTimeInMillis();
            if (expiration <= 0) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.");
                result = context.getString(R.string.usage_counter_expired) + " - " + sdf.format(counter.validTo.getTime());
            } else {
                // A future validTo is rendered as renews-in for automatically renewable counters
                // and as expires-in otherwise, both with the PrettyTime text of the remaining
                // milliseconds.
                if (counter.isAutomaticallyRenewable) {
                    result = context.getString(R.string.data_usage_counter_renews_in, PrettyTime.format(context, expiration));
                } else {
                    result = context.getString(R.string.data_usage_counter_expires_in, PrettyTime.format(context, expiration));
                }
            }
        } else {
            result = "";
        }
        return result;
    }

    public static String getExpirationString(Context context, UnbilledUsageRecord unbilledUsageRecord) {
        // Unlimited records show the free-usage title instead of a period; otherwise both dates
        // are formatted as day and month joined by a dash, and a parse failure from either date
        // yields an empty string.
        if (unbilledUsageRecord.isUnlimited) {
            return context.getString(R.string.usage_secondary_title_free_usage);
        } else {
            try {
                Calendar fromCalendar = CalendarUtil.parseDate(unbilledUsageRecord.fromDate);
                Calendar toCalendar = CalendarUtil.parseDate(unbilledUsageRecord.toDate);
                // The pattern puts the day first, like the pattern used for expired
                // counters above.
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.");
                return sdf.format(fromCalendar.getTime()) + " - " + sdf.format(toCalendar.getTime());
            } catch (JSONException e) {
                return "";
            }
        }
    }

    /**
     * Returns true if the counter's validTo lies less than one day after the current server time
     *
     * @param counter the counter to check
     */
    public static boolean isExpirationCloseToTheEnd(Counter_v2 counter) {
        if (counter.validTo == null) {
            return false;
        }

        // getServerTime's result is advanced one calendar day and used as the cut-off.
        Calendar threshold = TelenorUtil.getServerTime();
        threshold.add(Calendar.DATE, 1);

        // Example: validTo 20 hours after server time is before the cut-off, so true; 30 hours
        // after gives false. A validTo already in the past also returns true.
        return threshold.after(counter.validTo);
    }
}
