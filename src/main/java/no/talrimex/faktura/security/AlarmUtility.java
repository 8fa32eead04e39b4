/*
 * Schedules four repeating broadcasts for the security features through AlarmManager: the
 * running-package scan, the full scan, the eligibility check and the license-deactivation retry.
 * Their intervals are fixed once, when the class loads, from the application's security check
 * frequency setting. Each set method builds the same broadcast PendingIntent for its action and
 * cancels any alarm already registered for it. When enabled, it then registers a wall-clock,
 * device-waking repeating alarm. The first trigger is the last recorded run, read from
 * SecurityManager, plus the interval; for the running-package scan, or when no run is recorded, it
 * is now plus the interval.
 */
package no.talrimex.faktura.security;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.Date;

import no.talrimex.faktura.TelenorApplication;
import no.talrimex.faktura.util.logging.Log;

/**
 * Utility for managing repeating alarms.
 */
class AlarmUtility {

    /**
     * These are public because EligibleScanService passes them to SecurityManager: the normal
     * interval after a decision and the retry interval after a failed lookup.
     */
    public static final long INTERVAL_ELIGIBLE_CHECK;
    public static final long INTERVAL_ELIGIBLE_CHECK_RETRY;
    public static final long INTERVAL_FULL_SCAN;

    private static final long INTERVAL_LICENSE_DEACTIVATION_RETRY;
    private static final long INTERVAL_RUNNING_PACKAGES_SCAN;

    private static final String ACTION_SCAN_RUNNING_PACKAGES_ALARM =
            "no.talrimex.faktura.security.alarmscheduler.action.SCAN_RUNNING_PACKAGES_ALARM";
    private static final String ACTION_FULL_SCAN_ALARM =
            "no.talrimex.faktura.security.alarmscheduler.action.FULL_SCAN_ALARM";
    private static final String ACTION_ELIGIBLE_CHECK =
            "no.talrimex.faktura.security.alarmscheduler.action.ELIGIBLE_CHECK";
    private static final String ACTION_LICENSE_DEACTIVATION =
            "no.talrimex.faktura.security.alarmscheduler.action.LICENSE_DEACTIVATION";

    private static final long INTERVAL_MINUTE = DateUtils.MINUTE_IN_MILLIS;

    // intervals depend on the configured security check frequency
    static {
        // This runs once at class load, so changing TelenorApplication.sSecurityCheckFrequency
        // afterwards has no effect on these values while the class stays loaded. Both retry
        // intervals come from the same method and are therefore equal.
        INTERVAL_RUNNING_PACKAGES_SCAN = getRunningPackagesScanFrequency();
        INTERVAL_FULL_SCAN = getFullScanFrequency();
        INTERVAL_ELIGIBLE_CHECK = getEligibleCheckFrequency();
        INTERVAL_ELIGIBLE_CHECK_RETRY = getRetryFrequency();
        INTERVAL_LICENSE_DEACTIVATION_RETRY = getRetryFrequency();
    }

    private static final String THE_CLASS = AlarmUtility.class.getSimpleName();
    private static AlarmUtility mInstance;

    /**
     * DEVELOPER gives 2 minutes (120,000 ms), TESTING one hour, and any other setting one day.
     */
    private static long getRunningPackagesScanFrequency() {
        long result;
        switch (TelenorApplication.sSecurityCheckFrequency) {
            case DEVELOPER:
                result = 2 * INTERVAL_MINUTE;
                break;
            case TESTING:
                result = DateUtils.HOUR_IN_MILLIS;
                break;
            default:
                result = DateUtils.DAY_IN_MILLIS;
                break;
        }
        return result;
    }

    private static long getFullScanFrequency() {
        long result;
        switch (TelenorApplication.sSecurityCheckFrequency) {
            case DEVELOPER:
                result = 5 * INTERVAL_MINUTE;
                break;
            case TESTING:
                result = 2 * DateUtils.HOUR_IN_MILLIS;
                break;
            default:
                // The default is 24 days: 24 × 86,400,000 = 2,073,600,000 ms.
                result = 24 * DateUtils.DAY_IN_MILLIS;
                break;
        }
        return result;
    }

    private static long getEligibleCheckFrequency() {
        long result;
        switch (TelenorApplication.sSecurityCheckFrequency) {
            case DEVELOPER:
                result = 12 * INTERVAL_MINUTE;
                break;
            case TESTING:
                result = DateUtils.DAY_IN_MILLIS;
                break;
            default:
                // The default of 180 days is 180 × 86,400,000 = 15,552,000,000 ms, which is beyond
                // int range, so the long type is required.
                result = 180 * DateUtils.DAY_IN_MILLIS;
                break;
        }
        return result;
    }

    /**
     * Starts at one day; only DEVELOPER shortens it to 2 minutes, while TESTING keeps the day.
     */
    private static long getRetryFrequency() {
        long result = DateUtils.DAY_IN_MILLIS;
        switch (TelenorApplication.sSecurityCheckFrequency) {
            case DEVELOPER:
                result = 2 * INTERVAL_MINUTE;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * For getting the instance.
     *
     * @return instance
     */
    public static AlarmUtility getInstance() {
        // The instance is created on first call. It has no fields of its own; everything it uses
        // is static or read from the application context.
        if (mInstance == null) {
            mInstance = new AlarmUtility();
        }
        return mInstance;
    }

    private Context getApplicationContext() {
        return TelenorApplication.getTelenorApplicationContext();
    }

    /**
     * Sets a repeating scheduler for the running packages scan alarm.
     */
    public void setScanRunningPackagesSchedule(boolean enable) {
        Log.m(THE_CLASS, "setScanRunningPackagesSchedule", Boolean.toString(enable));
        Intent intent = new Intent(ACTION_SCAN_RUNNING_PACKAGES_ALARM);
        // Limiting the intent to this app's package delivers the broadcast only to receivers
        // inside the app.
        intent.setPackage(getApplicationContext().getPackageName());
        // Request code and flags are 0 for every action. PendingIntents are matched on the
        // intent's action and package, so the four alarms stay distinct, and the one built here
        // matches the one registered earlier for the same action.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // Cancelling first removes any earlier alarm, so enable=true replaces the schedule rather
        // than adding a second one, and enable=false just stops it.
        alarmManager.cancel(pendingIntent);

        if (enable) {
            // The first run comes one interval from now, for example one day later under the
            // default setting.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, (new Date()).getTime() + INTERVAL_RUNNING_PACKAGES_SCAN,
                    INTERVAL_RUNNING_PACKAGES_SCAN, pendingIntent);
        }
    }

    /**
     * Sets a repeating scheduler for going off {@link FullScanAlarmReceiver}.
     */
    public void setScanSchedule(boolean enable) {
        Log.m(THE_CLASS, "setScanSchedule", Boolean.toString(enable));

        Intent intent = new Intent(ACTION_FULL_SCAN_ALARM);
        intent.setPackage(getApplicationContext().getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(pendingIntent);

        if (enable) {
            Calendar lastScanned = SecurityManager.getInstance().getLastScan();
            // Anchoring on the last completed scan keeps the cadence across restarts. With a last
            // scan 30 days ago and a 24-day interval, the trigger time has already passed, and
            // AlarmManager fires the alarm at once.
            long lastScannedTime = (lastScanned == null ? (new Date()).getTime() : lastScanned.getTime().getTime());
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, lastScannedTime + INTERVAL_FULL_SCAN, INTERVAL_FULL_SCAN,
                    pendingIntent);
        }
    }

    /**
     * Sets a repeating scheduler for going off {@link EligibleScanAlarmReceiver}.
     */
    public void setEligibleScan(boolean enable, long interval) {
        // Unlike the other methods, this one takes its interval from the caller, so the
        // eligibility service can choose between the normal and the retry interval.
        Log.m(THE_CLASS, "setEligibleScan", Boolean.toString(enable), Long.toString(interval));

        Intent intent = new Intent(ACTION_ELIGIBLE_CHECK);
        intent.setPackage(getApplicationContext().getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(pendingIntent);

        if (enable) {
            Calendar lastEligibleChecked = SecurityManager.getInstance().getLastEligibleScan();
            long lastEligibleCheckace =
                    (lastEligibleChecked == null ? (new Date()).getTime() : lastEligibleChecked.getTime().getTime());
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, lastEligibleCheckace + interval, interval, pendingIntent);
        }
    }

    /**
     * Sets a repeating scheduler for the license deactivation retry alarm.
     *
     * @param enable Enables/Disables the scheduler
     */
    public void setLicenseDeactivation(boolean enable) {
        Log.m(THE_CLASS, "setLicenseDeactivation", Boolean.toString(enable));

        Intent intent = new Intent(ACTION_LICENSE_DEACTIVATION);
        intent.setPackage(getApplicationContext().getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

        if (enable) {
            Calendar lastFailed = SecurityManager.getInstance().getLastLicenseDeactivationFail();
            // With no recorded failure time the anchor is now, so the first retry comes one retry
            // interval later (one day outside DEVELOPER).
            long lastFailedTime = lastFailed == null ? (new Date()).getTime() : lastFailed.getTime().getTime();
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, lastFailedTime + INTERVAL_LICENSE_DEACTIVATION_RETRY,
                    INTERVAL_LICENSE_DEACTIVATION_RETRY, pendingIntent);
        }
    }
}
