/*
 * Relays an alarm as an app-wide "UPDATE_TEXT" broadcast with no extras. The received intent's
 * contents are ignored, so receivers registered for that action decide what to refresh.
 */
package no.talrimex.faktura.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * On alarm, sends an UPDATE_TEXT broadcast so that listeners can update their text.
 */
public class TelenorAlaramReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Intent updateTextIntent = new Intent("UPDATE_TEXT"); // create intent
        context.sendBroadcast(updateTextIntent); // send broadcast
    }
}
