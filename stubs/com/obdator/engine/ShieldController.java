// Stand-in for the vendor's mobile-security engine (com.obdator.engine), which no registry serves.
// Plain: the shields are applied only with an activated licence, which is never activated here, so
// applying one does nothing, and the ongoing-notification settings are not kept (nothing reads
// them). The protection service's restart is done as asked.
package com.obdator.engine;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

final class ShieldController {

    private static final long RESTART_DELAY_MS = 10 * 1000;

    private ShieldController() {
    }

    static void init(Context context) {
    }

    static void saveOngoingNotification(Context context, int id, int icon, String title, String text,
                                        String announcement, Class<?> target) {
    }

    static void clearOngoingNotification(Context context) {
    }

    static void applyExecutionShield(Context context) {
    }

    static void applyFileSystemShield(Context context) {
    }

    static void releaseExecutionShield() {
    }

    static void releaseFileSystemShield() {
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
