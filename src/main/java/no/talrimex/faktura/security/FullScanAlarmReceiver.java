package no.talrimex.faktura.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import no.talrimex.faktura.util.logging.Log;

/**
 * Being triggered at a regular intervals {@link AlarmUtility#setScanSchedule(boolean)}
 * It triggers a notification through {@link NotificationUtility}.
 */
public class FullScanAlarmReceiver extends BroadcastReceiver {

    private static final String THE_CLASS = FullScanAlarmReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.m(THE_CLASS, "onReceive");
        NotificationUtility.notifyAction(
                "");
    }
}
