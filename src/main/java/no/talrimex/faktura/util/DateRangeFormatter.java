/*
 * Turns a pair of timestamp strings, or a single calendar, into month-name text such as "March
 * 2015" or "Mar - Apr 2015". Option flags set through the nested Builder control the result. Month
 * names come from the default locale. Empty input and unparsable input both yield "".
 */
package no.talrimex.faktura.util;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateRangeFormatter {

    private boolean mIncludeYear;
    private boolean mShortMonthNames;
    private boolean mCapitalize;

    /**
     * Shared by every instance to parse the "yyyy-MM-dd'T'hh:mm:ss" input strings.
     */
    private static final SimpleDateFormat sFormattedDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss", Locale.ENGLISH);

    private DateRangeFormatter() {
        // Only instantiated by Builder
    }

    /**
     * Returns "" if either string is null or empty. If parsing fails, the exception is logged and
     * "" is returned.
     */
    public String format(final String fromDate, final String toDateStrng) {
        try {
            if(!TextUtils.isEmpty(fromDate) && !TextUtils.isEmpty(toDateStrng)) {
                final Calendar fromCal = getCalendarFromString(fromDate);
                final Calendar toCal = getCalendarFromString(toDateStrng);
                final String dateRangeString;
                // A range within one month collapses to a single name, and it always uses the long
                // form regardless of mShortMonthNames. For example, 2015-03-01 to 2015-03-31 with
                // year enabled gives "March 2015".
                if(fromCal.get(Calendar.YEAR) == toCal.get(Calendar.YEAR) && fromCal.get(Calendar.MONTH) == toCal
                        .get(Calendar.MONTH)) {
                    dateRangeString = capitalizeFirstLetterIfNeed(getDisplayName(fromCal, false)) + (mIncludeYear ? " "
                            + toCal.get(Calendar.YEAR) : "");
                } else {
                    // Only the first name is capitalized, and only the end date's year is
                    // appended. December 2014 to January 2015 therefore reads "December - January
                    // 2015".
                    dateRangeString = capitalizeFirstLetterIfNeed(getDisplayName(fromCal, mShortMonthNames)) + " - " +
                            getDisplayName(toCal, mShortMonthNames) + (mIncludeYear ? " " + toCal.get(Calendar.YEAR)
                            : "");
                }
                
                return dateRangeString;
            } else {
                return "";
            }
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Formats just the calendar's month name and ignores mIncludeYear.
     */
    public String format(Calendar calendar) {
        return capitalizeFirstLetterIfNeed(getDisplayName(calendar, mShortMonthNames));
    }

    public static class Builder {

        private boolean mIncludeYear;
        private boolean mShortMonthNames;
        private boolean mCapitalize;

        public Builder setIncludeYear(boolean yes) {
            mIncludeYear = yes;
            return this;
        }

        public Builder setShortMonthNames(boolean yes) {
            mShortMonthNames = yes;
            return this;
        }

        public Builder setCapitalize(boolean yes) {
            mCapitalize = yes;
            return this;
        }

        /**
         * Copies the three flags into a new formatter. Any flag not set stays false.
         */
        public DateRangeFormatter build() {
            DateRangeFormatter dateRangeFormatter = new DateRangeFormatter();
            dateRangeFormatter.mIncludeYear = mIncludeYear;
            dateRangeFormatter.mShortMonthNames = mShortMonthNames;
            dateRangeFormatter.mCapitalize = mCapitalize;
            return dateRangeFormatter;
        }

    }

    public String capitalizeFirstLetterIfNeed(String s) {
        // Leaves an empty string unchanged, which avoids substring on an empty value. Uppercasing
        // uses the default locale.
        return s.length() == 0 || !mCapitalize ? s : s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    public String getDisplayName(Calendar calendar, boolean isShortMonthNames) {
        return calendar.getDisplayName(Calendar.MONTH, isShortMonthNames ? Calendar.SHORT : Calendar.LONG, Locale
                .getDefault());
    }

    /**
     * Returns a new Calendar in the default zone each time.
     */
    private Calendar getCalendarFromString(String dateString) throws ParseException {
        final Calendar fromCal = Calendar.getInstance();
        fromCal.setTime(sFormattedDateFormatter.parse(dateString));
        return fromCal;
    }
}
