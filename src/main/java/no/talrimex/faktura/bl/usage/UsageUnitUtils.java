/*
 * Converts amounts between byte-based units using 1024 as the step, and converts time between
 * seconds, minutes and hours.
 */
package no.talrimex.faktura.bl.usage;

import no.talrimex.faktura.data.UsageUnit;

public class UsageUnitUtils {
    private static final long KILO = 1024;

    /**
     * Multiplies a long with no overflow check, so GB amounts of 2^33 or more wrap. BYTE and any
     * unit not listed return the amount unchanged.
     */
    public static long toByte(long amount, UsageUnit unit) {
        switch (unit) {
            case KB:
                amount *= KILO;
                break;
            case MB:
                amount *= KILO * KILO;
                break;
            case GB:
                amount *= KILO * KILO * KILO;
                break;

            default:
                break;
        }

        return amount;
    }

    /**
     * Units not listed, including GB itself, a time unit or null, pass through unchanged. For
     * example, 1073741824 bytes gives 1.0.
     */
    public static double toGb(double amount, UsageUnit unit) {
        if (UsageUnit.BYTE.equals(unit)) {
            amount /= KILO;
            amount /= KILO;
            amount /= KILO;
        } else if (UsageUnit.KB.equals(unit)) {
            amount /= KILO;
            amount /= KILO;
        } else if (UsageUnit.MB.equals(unit)) {
            amount /= KILO;
        }

        return amount;
    }

    public static double toMb(double amount, UsageUnit unit) {
        if (UsageUnit.BYTE.equals(unit)) {
            amount /= KILO;
            amount /= KILO;
        } else if (UsageUnit.KB.equals(unit)) {
            amount /= KILO;
        } else if (UsageUnit.GB.equals(unit)) {
            amount *= KILO;
        }

        return amount;
    }

    /**
     * Any unit other than SECOND, including HOUR, is treated as already being in minutes.
     */
    public static double toMin(double amount, UsageUnit unit) {
        return UsageUnit.SECOND.equals(unit) ? amount / 60 : amount;
    }

    public static double toHour(double amount, UsageUnit unit) {
        if (UsageUnit.SECOND.equals(unit)) {
            amount /= 60;
            amount /= 60;
        } else if (UsageUnit.MINUTE.equals(unit)) {
            amount /= 60;
        }

        return amount;
    }


}
