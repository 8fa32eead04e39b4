// Stand-in for the vendor's mobile-security engine (com.obdator.engine), which no registry serves.
// Keeps which shields are applied, the saved ongoing-notification settings and the service
// restart. The execution shield's work is done by MonitorController; this stand-in has no file
// system monitor, so the file system shield is only recorded.
package com.obdator.engine;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

final class ShieldController {

    private static final long RESTART_DELAY_MS = 10 * 1000;

    private static Context appContext;
    private static volatile boolean executionShieldApplied = false;
    private static volatile boolean fileSystemShieldApplied = false;

    private ShieldController() {
    }

    static synchronized void init(Context context) {
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
    }

    static void saveOngoingNotification(Context context, int id, int icon, String title, String text,
                                        String announcement, Class<?> target) {
        AppPreferencesEngine.setIntPreference(context, "ONGOING_NOTIFICATION_ID", id);
        AppPreferencesEngine.setIntPreference(context, "ONGOING_NOTIFICATION_ICON", icon);
        AppPreferencesEngine.setStringPreference(context, "ONGOING_NOTIFICATION_TITLE", title);
        AppPreferencesEngine.setStringPreference(context, "ONGOING_NOTIFICATION_TEXT", text);
        AppPreferencesEngine.setStringPreference(context, "ONGOING_NOTIFICATION_ANNOUNCEMENT", announcement);
        AppPreferencesEngine.setStringPreference(context, "ONGOING_NOTIFICATION_TARGET", target == null ? null : target.getName());
    }

    static void clearOngoingNotification(Context context) {
        AppPreferencesEngine.remove(context, "ONGOING_NOTIFICATION_ID", "ONGOING_NOTIFICATION_ICON",
                "ONGOING_NOTIFICATION_TITLE", "ONGOING_NOTIFICATION_TEXT", "ONGOING_NOTIFICATION_ANNOUNCEMENT",
                "ONGOING_NOTIFICATION_TARGET");
    }

    static void applyExecutionShield(Context context) {
        init(context);
        executionShieldApplied = ActiveProtection.getExecutionShieldEnabled(context);
    }

    static void applyFileSystemShield(Context context) {
        init(context);
        fileSystemShieldApplied = ActiveProtection.getFileSystemShieldEnabled(context);
    }

    static void releaseExecutionShield() {
        executionShieldApplied = false;
    }

    static void releaseFileSystemShield() {
        fileSystemShieldApplied = false;
    }

    static boolean isExecutionShieldApplied() {
        return executionShieldApplied;
    }

    /** Starts the protection service again, after a short delay if asked. */
    static void scheduleRestart(Context context, boolean delayed) {
        Intent restart = new Intent(context, ActiveProtectionService.class);
        if (!delayed) {
            context.startService(restart);
            return;
        }
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, restart,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + RESTART_DELAY_MS, pendingIntent);
    }
}
