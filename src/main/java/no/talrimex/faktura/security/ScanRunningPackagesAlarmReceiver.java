/*
 * Bridges an alarm broadcast to background work. Each time it fires, it starts
 * ScanRunningPackagesService with an explicit intent built from the receiving context, and it does
 * no scanning itself.
 */
package no.talrimex.faktura.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import no.talrimex.faktura.util.logging.Log;

/**
 * Alarm receiver that starts scanning running packages in the background.
 */
public class ScanRunningPackagesAlarmReceiver extends BroadcastReceiver {

    private static final String THE_CLASS = ScanRunningPackagesAlarmReceiver.class.getSimpleName();

    public ScanRunningPackagesAlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.m(THE_CLASS, "onReceive");
        final Intent scannerStartIntent = new Intent(context, ScanRunningPackagesService.class);
        context.startService(scannerStartIntent);
    }
}
