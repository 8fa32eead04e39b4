/*
 * Renders a millisecond duration as one localized unit of text, choosing the largest unit that
 * fits and truncating the rest. Whole-week counts of days are shown as weeks.
 */
package no.talrimex.faktura.util;

import android.content.Context;

import no.talrimex.faktura.R;

public class PrettyTime {

    /**
     * Unit lengths in milliseconds, for example ONE_DAY = 86400000.
     */
    public static final long ONE_SECOND = 1000;
    public static final long ONE_MINUTE = ONE_SECOND * 60;
    public static final long ONE_HOUR = ONE_MINUTE * 60;
    public static final long ONE_DAY = ONE_HOUR * 24;
    public static final long DAYS_IN_WEEK = 7;

    private PrettyTime() {

    }

    public static String format(Context context, long duration) {
        return format(context, duration, false);
    }

    /**
     * shortForm picks the *_short string resources; otherwise singular or plural resources are
     * chosen by count.
     */
    public static String format(Context context, long duration, boolean shortForm) {
        // Anything under one second, including negatives, skips straight to the zero-seconds text
        // at the end.
        if (duration >= ONE_SECOND) {
            long temp;

            temp = duration / ONE_DAY;

            if (temp > 0) {
                // Days are shown as weeks only when evenly divisible by 7. For example, 14 days
                // gives 2 weeks with the plural resource, while 10 days stays 10 days.
                if ((temp % DAYS_IN_WEEK) == 0) {
                    long weeks = temp / DAYS_IN_WEEK;
                    return
                            shortForm ?
                                    context.getString(R.string.pretty_time_week_short, intToString(context, weeks)) :
                                    context.getString(weeks > 1 ? R.string.pretty_time_weeks : R.string.pretty_time_week, intToString(context, weeks));
                } else {
                    return
                            shortForm ?
                                    context.getString(R.string.pretty_time_day_short, intToString(context, temp)) :
                                    context.getString(temp > 1 ? R.string.pretty_time_days : R.string.pretty_time_day, intToString(context, temp));
                }
            }

            // Reached only when the duration is under one day. For example, 90 minutes gives 1
            // hour, with the extra 30 minutes dropped.
            temp = duration / ONE_HOUR;
            if (temp > 0) {
                return
                        shortForm ?
                                context.getString(R.string.pretty_time_hour_short, intToString(context, temp)) :
                                context.getString(temp > 1 ? R.string.pretty_time_hours : R.string.pretty_time_hour, intToString(context, temp));
            }

            temp = duration / ONE_MINUTE;
            if (temp > 0) {
                return
                        shortForm ?
                                context.getString(R.string.pretty_time_minute_short, intToString(context, temp)) :
                                context.getString(temp > 1 ? R.string.pretty_time_minutes : R.string.pretty_time_minute, intToString(context, temp));
            }

            temp = duration / ONE_SECOND;

            if (temp > 0) {
                return
                        shortForm ?
                                context.getString(R.string.pretty_time_second_short, intToString(context, temp)) :
                                context.getString(temp > 1 ? R.string.pretty_time_seconds : R.string.pretty_time_second, intToString(context, temp));
            }
        }

        // Durations below one second show as zero seconds, using the singular resource.
        return
                shortForm ?
                        context.getString(R.string.pretty_time_second_short, intToString(context, 0)) :
                        context.getString(R.string.pretty_time_second, intToString(context, 0));
    }

    /**
     * The counts 1 and 2 are replaced by localized word strings. Other numbers use Long.toString.
     */
    private static String intToString(Context context, long number) {
        if (number == 1) {
            return context.getString(R.string.pretty_time_one);
        } else if(number == 2) {
            return context.getString(R.string.pretty_time_two);
        } else {
            return Long.toString(number);
        }
    }
}
