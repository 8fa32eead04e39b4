/*
 * Date and time helpers that convert between Calendar objects and strings in several fixed
 * patterns. They also turn a millisecond count into a days/hours/minutes/seconds text. Most
 * formatters are created per call; the three simple format methods share static SimpleDateFormat
 * instances.
 */
package no.talrimex.faktura.util;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONException;

public class CalendarUtil {

    /**
     * These three patterns use the default locale and time zone that were in effect when the class
     * was loaded.
     */
    private static final SimpleDateFormat FORMAT_SIMPLE_DATE = new SimpleDateFormat("dd.MM.yyyy");
    private static final SimpleDateFormat FORMAT_SIMPLE_TIME = new SimpleDateFormat("HH:mm:ss");
    private static final SimpleDateFormat FORMAT_FULL_DATETIME = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

    /**
     * Returns String representation of the date in dd MMM yyyy format ex. 27
     * dec 2014.
     */
    public static String getDateWithSmallMonth(final Calendar fromDate) throws Exception {
        // Pattern "dd MMM yyyy" in the default locale. If formatting throws, the raw millisecond
        // value is returned as text instead.
        String fromString = null;

        try {
            SimpleDateFormat format2 = new SimpleDateFormat("dd MMM yyyy");
            fromString = format2.format(fromDate.getTime());
        } catch (Exception e) {
            e.printStackTrace();
            fromString = "" + fromDate.getTimeInMillis();
        }

        return fromString;
    }

    /**
     * Parses a "yyyy-MM-dd" string with an English locale into a calendar in the default zone. A
     * ParseException reaches the caller.
     */
    public static GregorianCalendar getDate(final String fromDate) throws Exception {
        final GregorianCalendar gregorianCalendar = new GregorianCalendar();
        DateFormat fromFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        gregorianCalendar.setTime(fromFormat.parse(fromDate));
        return gregorianCalendar;
    }
    
    /**
     * Meant for date fields read from JSON. A null or empty string yields null, and a string that
     * does not parse raises JSONException, so callers only need to handle one exception type.
     */
    public static Calendar parseDate(String validTo) throws JSONException {
        final Calendar retCalendar;
        if(!TextUtils.isEmpty(validTo)) {
            SimpleDateFormat toFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);
            try {
                final GregorianCalendar gregorianCalendar = new GregorianCalendar();
                gregorianCalendar.setTime(toFormat.parse(validTo));
                retCalendar = gregorianCalendar;
            } catch (ParseException e) {
                throw new JSONException("faliled to parse date");
            }
        } else {
            retCalendar = null;
        }
        return retCalendar;
    }

    public static String formatSimpleDate(@NonNull Calendar calendar) {
        return FORMAT_SIMPLE_DATE.format(calendar.getTime());
    }

    public static String formatSimpleTime(@NonNull Calendar calendar) {
        return FORMAT_SIMPLE_TIME.format(calendar.getTime());
    }

    public static String formatFullDateTime(@NonNull Calendar calendar) {
        return FORMAT_FULL_DATETIME.format(calendar.getTime());
    }

    /**
     * Splits the duration by successive division and remainder. For example, 90061000 ms gives
     * 90061 s, which is 1 second, 1 minute, 1 hour and 1 day. Days are not capped. Negative input
     * gives negative parts.
     */
    public static String getFormattedTimeSpan(final long ms) {
        long x = ms / 1000;
        long seconds = x % 60;
        x /= 60;
        long minutes = x % 60;
        x /= 60;
        long hours = x % 24;
        x /= 24;
        long days = x;

        return String.format("%d days %d hours %d minutes %d seconds", days, hours, minutes, seconds);
    }
}
