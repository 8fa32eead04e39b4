/*
 * Copies the incoming intent, keeping its action and extras, and points the copy at
 * GCMIntentService in this package, so the service gets every push unchanged.
 */
package com.selsaren.library.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives GCM's push broadcast (com.google.android.c2dm.intent.RECEIVE) and hands it, with its
 * extras, to GCMIntentService.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(intent).setClass(context, GCMIntentService.class));
    }
}
