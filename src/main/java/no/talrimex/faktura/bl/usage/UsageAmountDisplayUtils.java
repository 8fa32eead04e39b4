/*
 * Turns a usage counter, or an unbilled usage record, into a UsageAmountDisplay. The display holds
 * amounts scaled for reading, a unit label, and one DecimalFormat per amount, ready to print them.
 * Both main builders choose the unit by usage type: data switches from MB to GB at 1000, and talk
 * switches from minutes to hours at 1000. Each builder then passes the filled object to
 * setFormatters. The builder that takes raw doubles wraps them in a new counter and reuses the
 * counter path, so it follows the same scaling and formatting rules.
 */
package no.talrimex.faktura.bl.usage;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TelenorApplication;
import no.talrimex.faktura.data.UsageUnit;
import no.talrimex.faktura.data.mobileusage.Counter_v2;
import no.talrimex.faktura.data.usage.UnbilledUsageRecord;
import no.talrimex.faktura.data.usage.UsageAmountDisplay;
import no.talrimex.faktura.data.usage.UsageType;
import no.talrimex.faktura.util.TelenorUtil;

public class UsageAmountDisplayUtils {
    public static UsageAmountDisplay getUsageAmountDisplay(Counter_v2 counter) {
        UsageAmountDisplay display = new UsageAmountDisplay();

        // Assigned and consumed start at zero so that available can still be computed if the
        // switch sets nothing.
        display.assigned = 0.0;
        display.consumed = 0;

        switch (counter.usageType) {
            case DATA: {
                display.assigned = UsageUnitUtils.toMb(counter.assigned, counter.unit);

                // The MB/GB choice depends on the assigned amount only, so consumed is shown in
                // the same unit even when consumed alone would not reach 1000 MB. For example,
                // 2048 MB assigned becomes 2.0 GB, and 300 MB consumed becomes about 0.29 GB.
                if (display.assigned < 1000) {
                    display.consumed = UsageUnitUtils.toMb(counter.consumed, counter.unit);
                    display.unit = TelenorUtil.getUsageUnitDisplayName(UsageUnit.MB);
                } else {
                    display.consumed = UsageUnitUtils.toGb(counter.consumed, counter.unit);
                    // Assigned is converted again from the raw counter value rather than from the
                    // MB figure computed above.
                    display.assigned = UsageUnitUtils.toGb(counter.assigned, counter.unit);
                    display.unit = TelenorUtil.getUsageUnitDisplayName(UsageUnit.GB);
                }
            }
            break;
            case TALK: {
                display.assigned = UsageUnitUtils.toMin(counter.assigned, counter.unit);

                // The same threshold applies to talk: 1200 minutes assigned is shown as 20 hours,
                // and consumed also switches to hours.
                if (display.assigned < 1000) {
                    display.unit = TelenorUtil.getUsageUnitDisplayName(UsageUnit.MINUTE);
                    display.consumed = UsageUnitUtils.toMin(counter.consumed, counter.unit);
                } else {
                    display.consumed = UsageUnitUtils.toHour(counter.consumed, counter.unit);
                    display.assigned = UsageUnitUtils.toHour(counter.assigned, counter.unit);
                    display.unit = TelenorUtil.getUsageUnitDisplayName(UsageUnit.HOUR);
                }
            }
            break;
            case SMS:
            case MMS: {
                // Message counts are shown as they are, with no unit conversion; the cast lets the
                // long box into the nullable assigned field.
                display.consumed = counter.consumed;
                display.assigned = (double) counter.assigned;
                display.unit = TelenorApplication.getContext().getString(R.string.unit_sms);
            }
            break;
            // OTHER takes the same path as SMS and MMS, with raw counts and the same unit string.
            case OTHER:{
                display.consumed = counter.consumed;
                display.assigned = (double) counter.assigned;
                display.unit = TelenorApplication.getContext().getString(R.string.unit_sms);

            }
        }

        // Available goes negative when consumed exceeds assigned; its formatter rounds toward
        // zero.
        display.available = display.assigned - display.consumed;

        setFormatters(display);

        return display;
    }

    /**
     * Only consumed and unit are set here, and only the record's first usage type decides the
     * unit, so an empty type list makes get(0) throw. Assigned and available keep whatever the new
     * display starts with, and setFormatters builds their formatters only when they are non-null.
     */
    public static UsageAmountDisplay getUsageAmountDisplay(UnbilledUsageRecord unbilledUsageRecord) {
        UsageAmountDisplay display = new UsageAmountDisplay();

        switch (unbilledUsageRecord.usageTypes.get(0)) {
            case DATA: {
                long consumedBytes = unbilledUsageRecord.volume;
                // Here the threshold is on the consumed bytes themselves: 1536 MB shows as 1.5 GB,
                // while 900 MB stays in MB.
                if (UsageUnitUtils.toMb(consumedBytes, UsageUnit.BYTE) >= 1000) {
                    display.consumed = UsageUnitUtils.toGb(consumedBytes, UsageUnit.BYTE);
                    display.unit = TelenorUtil.getUsageUnitDisplayName(UsageUnit.GB);
                } else {
                    display.consumed = UsageUnitUtils.toMb(consumedBytes, UsageUnit.BYTE);
                    display.unit = TelenorUtil.getUsageUnitDisplayName(UsageUnit.MB);
                }
            }
            break;
            case TALK: {
                // Duration is divided by 60.0 as seconds, so the minutes keep their fraction. For
                // example, 90 s gives 1.5 min, which prints as "2" because the minute rule in
                // setFormatters drops decimals and consumed rounds up.
                double consumenInMin = unbilledUsageRecord.duration / 60.0;

                if (consumenInMin < 1000) {
                    display.consumed = consumenInMin;
                    display.unit = TelenorUtil.getUsageUnitDisplayName(UsageUnit.MINUTE);
                } else {
                    // For example, 60000 s is 1000 min, which is shown as about 16.67 hours.
                    display.consumed = UsageUnitUtils.toHour(consumenInMin, UsageUnit.MINUTE);
                    display.unit = TelenorUtil.getUsageUnitDisplayName(UsageUnit.HOUR);
                }
            }
            break;
            case SMS:
            case MMS: {
                display.consumed = unbilledUsageRecord.events;
                display.unit = TelenorApplication.getContext().getString(R.string.unit_sms);
            }
            break;
            case OTHER: {
                display.consumed = unbilledUsageRecord.events;
                display.unit = TelenorApplication.getContext().getString(R.string.unit_sms);
            }
        }

        setFormatters(display);

        return display;
    }

    /**
     * Each formatter starts from the German locale but uses a space for grouping and a comma for
     * decimals, so 12345.5 prints as "12 345,50". Whole values get no decimals and all others get
     * exactly two. Assigned and consumed round up and available rounds down, so consumed 0.291
     * prints "0,30" and available 1.239 prints "1,23".
     */
    private static void setFormatters(UsageAmountDisplay usageAmountDisplay) {
        if (usageAmountDisplay.assigned != null) {
            usageAmountDisplay.assignedFormatter = (DecimalFormat) NumberFormat.getInstance(Locale.GERMAN);
            usageAmountDisplay.assignedFormatter.setGroupingUsed(true);
            usageAmountDisplay.assignedFormatter.setRoundingMode(RoundingMode.UP);
            // getDecimalFormatSymbols returns a copy, so the changed separators take effect only
            // after setDecimalFormatSymbols.
            DecimalFormatSymbols symbols = usageAmountDisplay.assignedFormatter.getDecimalFormatSymbols();
            symbols.setGroupingSeparator(' ');
            symbols.setDecimalSeparator(',');
            usageAmountDisplay.assignedFormatter.setDecimalFormatSymbols(symbols);

            // The comparison unboxes the Double, so 2.0 gets zero decimals and 2.5 gets two.
            if (usageAmountDisplay.assigned == usageAmountDisplay.assigned.intValue()) {
                usageAmountDisplay.assignedFormatter.setMaximumFractionDigits(0);
                usageAmountDisplay.assignedFormatter.setMinimumFractionDigits(0);
            } else {
                usageAmountDisplay.assignedFormatter.setMaximumFractionDigits(2);
                usageAmountDisplay.assignedFormatter.setMinimumFractionDigits(2);
            }
        }

        usageAmountDisplay.consumedFormatter = (DecimalFormat) NumberFormat.getInstance(Locale.GERMAN);
        usageAmountDisplay.consumedFormatter.setGroupingUsed(true);
        usageAmountDisplay.consumedFormatter.setRoundingMode(RoundingMode.UP);
        DecimalFormatSymbols symbols = usageAmountDisplay.consumedFormatter.getDecimalFormatSymbols();
        symbols.setGroupingSeparator(' ');
        symbols.setDecimalSeparator(',');
        usageAmountDisplay.consumedFormatter.setDecimalFormatSymbols(symbols);

        // Consumed is compared without a null check, so its formatter is always created.
        if (usageAmountDisplay.consumed == (int)usageAmountDisplay.consumed) {
            usageAmountDisplay.consumedFormatter.setMaximumFractionDigits(0);
            usageAmountDisplay.consumedFormatter.setMinimumFractionDigits(0);
        } else {
            usageAmountDisplay.consumedFormatter.setMaximumFractionDigits(2);
            usageAmountDisplay.consumedFormatter.setMinimumFractionDigits(2);
        }

        // The record builder never sets available, so this formatter exists only if the display
        // starts with a value.
        if (usageAmountDisplay.available != null) {
            usageAmountDisplay.availableFormatter = (DecimalFormat) NumberFormat.getInstance(Locale.GERMAN);
            usageAmountDisplay.availableFormatter.setGroupingUsed(true);
            usageAmountDisplay.availableFormatter.setRoundingMode(RoundingMode.DOWN);
            symbols = usageAmountDisplay.availableFormatter.getDecimalFormatSymbols();
            symbols.setGroupingSeparator(' ');
            symbols.setDecimalSeparator(',');
            usageAmountDisplay.availableFormatter.setDecimalFormatSymbols(symbols);

            if (usageAmountDisplay.available == usageAmountDisplay.available.intValue()) {
                usageAmountDisplay.availableFormatter.setMaximumFractionDigits(0);
                usageAmountDisplay.availableFormatter.setMinimumFractionDigits(0);
            } else {
                usageAmountDisplay.availableFormatter.setMaximumFractionDigits(2);
                usageAmountDisplay.availableFormatter.setMinimumFractionDigits(2);
            }
        }

        // Fix min unit
        if (TelenorUtil.getUsageUnitDisplayName(UsageUnit.MINUTE).equalsIgnoreCase(usageAmountDisplay.unit)) {
            // When the unit label matches the minute name, every formatter that exists is forced
            // to whole numbers, overriding the choice above. For example, 12.5 consumed minutes
            // prints "13", while 12.5 available prints "12".
            if (usageAmountDisplay.availableFormatter != null) {
                usageAmountDisplay.availableFormatter.setMaximumFractionDigits(0);
                usageAmountDisplay.availableFormatter.setMinimumFractionDigits(0);
            }
            if (usageAmountDisplay.consumedFormatter != null) {
                usageAmountDisplay.consumedFormatter.setMaximumFractionDigits(0);
                usageAmountDisplay.consumedFormatter.setMinimumFractionDigits(0);
            }

            if (usageAmountDisplay.assignedFormatter != null) {
                usageAmountDisplay.assignedFormatter.setMaximumFractionDigits(0);
                usageAmountDisplay.assignedFormatter.setMinimumFractionDigits(0);
            }
        }
    }

    /**
     * Casting to long truncates both amounts before any conversion, so 1.9 GB assigned is handled
     * as 1 GB.
     */
    public static UsageAmountDisplay getUsageAmountDisplay(UsageType usageType, double assigned, double consumed, UsageUnit unit) {
        Counter_v2 counter = new Counter_v2();
        counter.usageType = usageType;
        counter.assigned = (long) assigned;
        counter.consumed = (long) consumed;
        counter.unit = unit;
        return getUsageAmountDisplay(counter);
    }
}
