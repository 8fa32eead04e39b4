/*
 * Restores the saved security state when its broadcast arrives, handing all the work to
 * SecurityManager.restoreState; alarms registered with AlarmManager are lost when the device
 * reboots.
 */
package no.talrimex.faktura.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import no.talrimex.faktura.util.logging.Log;

/**
 * This is for restoring schedulers on device boot.
 */
public class BootBroadcastReceiver extends BroadcastReceiver {

    private static final String THE_CLASS = BootBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.m(THE_CLASS, "onReceive");
        SecurityManager.getInstance().restoreState();
    }
}
