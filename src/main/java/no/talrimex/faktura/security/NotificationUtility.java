/*
 * Maintains the app's security notifications: a general one under id 1 whose text, icon and tap
 * target follow the engine state, and a separate "not protected" one under id 2. notifyAction
 * first checks the anti-virus switch and cancels the general notification when it is off.
 * Otherwise getStatus derives one of four states from the license state, the malware count and
 * scan timing, and each state picks its text, icon and a PendingIntent built by
 * createContentIntent. Every helper resolves the application context on each call, so these static
 * methods work the same from services, receivers and activities.
 */
package no.talrimex.faktura.security;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TelenorApplication;
import no.talrimex.faktura.bl.tracking.omniture.OmnitureManager;
import no.talrimex.faktura.ui.security.AntiVirusActivity;
import no.talrimex.faktura.ui.security.AntiVirusAlertActivity;
import no.talrimex.faktura.ui.security.ScanActivity;
import no.talrimex.faktura.util.logging.Log;

public class NotificationUtility {
    private static final String THE_CLASS = NotificationUtility.class.getSimpleName();

    /**
     * The distinct ids let both notifications be shown at once, and notifying again with the same
     * id replaces the earlier one.
     */
    public static final int NOTIFICATION_ID_GENERAL = 1;
    public static final int NOTIFICATION_ID_NOT_PROTECTED = 2;

    private static Context getContext() {
        return TelenorApplication.getTelenorApplicationContext();
    }

    private static NotificationManager getNotificationManager() {
        return (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String getString(int id) {
        return getContext().getString(id);
    }

    /**
     * Shortcut that leaves the tap target at the default, AntiVirusActivity.
     */
    public static void notifyAction(String description) {
        notifyAction(description, null);
    }

    /**
     * Shows or updates the general security notification, or cancels it when the anti-virus is disabled.
     *
     * @param action
     *            - text to show; an empty string shows the default protected message
     * @param targetActivity
     *            - pass null, will default to AntiVirusActivity
     */
    public static void notifyAction(String action, Class<?> targetActivity) {
        Log.m(THE_CLASS, "notifyAction", action);

        // A disabled anti-virus removes only the general notification; the one under
        // NOTIFICATION_ID_NOT_PROTECTED stays.
        if (!SecurityManager.getInstance().isAntiVirusEnabled()) {
            cancel();
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext());

            // These defaults are shared by all states. VIRUS_FOUND and SCAN_REQUIRED swap in the
            // issues icon, and only VIRUS_FOUND makes the notification ongoing so it cannot be
            // swiped away.
            builder
                    .setContentTitle(getString(R.string.security_notification_title))
                    .setAutoCancel(false)
                    .setOngoing(false)
                    .setSmallIcon(R.drawable.notification_security_ok_s);

            switch (getStatus()) {
                case VIRUS_FOUND:
                    // The tracking action is sent on every notify while malware is present, not
                    // just on the first detection.
                    OmnitureManager.getActionBuilder().setName(R.string.tracking_action_security_virus_found_notification).build().send();
                    // On API level 19 only, the existing PendingIntent for the same target is
                    // cancelled first. The one created below is then new rather than an update of
                    // the old one through FLAG_UPDATE_CURRENT.
                    if(Build.VERSION.SDK_INT == 19) {
                        PendingIntent old = createContentIntent(AntiVirusAlertActivity.class, null);
                        old.cancel();
                    }

                    builder
                            .setContentText(getString(R.string.security_infection_found))
                            .setSmallIcon(R.drawable.notification_security_issues_s)
                            .setContentIntent(createContentIntent(AntiVirusAlertActivity.class, null))
                            .setOngoing(true);
                    break;

                case SCAN_REQUIRED:
                    if(Build.VERSION.SDK_INT == 19) {
                        PendingIntent old = createContentIntent(ScanActivity.class, null);
                        old.cancel();
                    }
                    builder
                            .setContentText(getString(R.string.security_four_weeks_passed_after_last_full_scan))
                            .setSmallIcon(R.drawable.notification_security_issues_s)
                            .setContentIntent(createContentIntent(ScanActivity.class, null));
                    break;

                case ALL_GOOD:
                    if(Build.VERSION.SDK_INT == 19) {
                        PendingIntent old = createContentIntent(targetActivity == null ? AntiVirusActivity.class : targetActivity,
                                null);
                        old.cancel();
                    }
                    // An empty action string shows the default protected text, and any other
                    // string, such as a scanning message, is shown as given.
                    builder
                            .setContentText("".equals(action) ? getString(R.string.security_you_are_protected) : action)
                            .setContentIntent(
                                    createContentIntent(targetActivity == null ? AntiVirusActivity.class : targetActivity, null));
                    break;

                case INIT:
                    if(Build.VERSION.SDK_INT == 19) {
                        PendingIntent old = createContentIntent(targetActivity == null ? AntiVirusActivity.class :
                                targetActivity, null);
                        old.cancel();
                    }
                    // Before the license is active the caller's text is shown unchanged, so an
                    // empty string gives empty content text.
                    builder.setContentText(action).setContentIntent(
                            createContentIntent(targetActivity == null ? AntiVirusActivity.class : targetActivity, null));
                    break;
            }

            getNotificationManager().notify(NOTIFICATION_ID_GENERAL, builder.build());
        }
    }

    /**
     * Returns null for a null target. Otherwise the target's declared parent activities are placed
     * on the back stack before it, and request code 0 with FLAG_UPDATE_CURRENT makes repeated
     * calls for the same target share one PendingIntent.
     */
    private static PendingIntent createContentIntent(Class<?> targetClass, Bundle extras) {
        final PendingIntent content;
        if (targetClass == null) {
            content = null;
        } else {
            final Intent notificationIntent = new Intent(getContext(), targetClass);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(getContext());

            stackBuilder.addParentStack(targetClass);
            stackBuilder.addNextIntent(notificationIntent);

            if (extras != null) {
                notificationIntent.putExtras(extras);
            }
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            content = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return content;
    }

    public static void cancel() {
        getNotificationManager().cancel(NOTIFICATION_ID_GENERAL);
    }

    /**
     * Decision order: no license state or an inactive license gives INIT; a nonzero malware count
     * gives VIRUS_FOUND; an overdue full scan gives SCAN_REQUIRED only while no scan is running;
     * anything else is ALL_GOOD. Example: an active license with 0 malware and an overdue scan
     * that is in progress gives ALL_GOOD.
     */
    private static Status getStatus() {
        return SecurityManager.getInstance().getLicenseState() != null && SecurityManager.getInstance().getLicenseState().isActivated
                ? SecurityManager.getInstance().getMalwareFoundCount() != 0
                ? Status.VIRUS_FOUND
                : !SecurityManager.getInstance().scanInProgress() && SecurityManager.getInstance().isScanRequired()
                ? Status.SCAN_REQUIRED
                : Status.ALL_GOOD
                : Status.INIT;
    }

    private enum Status {
        INIT, ALL_GOOD, SCAN_REQUIRED, VIRUS_FOUND
    }

    /**
     * Shown regardless of the anti-virus switch, under its own id, with the deactivated icon and
     * no tap target. Auto-cancel removes it once tapped.
     */
    public static void notifyNotProtected() {

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext());

        builder
                .setContentTitle(getString(R.string.security_notification_title))
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.notification_security_deactivated_s)
                .setContentText(getString(R.string.security_switched_off_notification_message));
        builder.build();

        getNotificationManager().notify(NOTIFICATION_ID_NOT_PROTECTED, builder.build());
    }
}
