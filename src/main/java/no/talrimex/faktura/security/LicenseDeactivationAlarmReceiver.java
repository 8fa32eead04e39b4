/*
 * Reacts to the license deactivation alarm. While any security service is still enabled, it
 * switches the deactivation alarm setting off and keeps the license; otherwise it asks
 * LicenseService to deactivate the license.
 */
package no.talrimex.faktura.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import no.talrimex.faktura.util.logging.Log;

public class LicenseDeactivationAlarmReceiver extends BroadcastReceiver {
    private static final String THE_CLASS = LicenseDeactivationAlarmReceiver.class.getSimpleName();

    public LicenseDeactivationAlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.m(THE_CLASS, "onReceive");

        if(SecurityManager.getInstance().isAnyServiceEnabled()) {
            AlarmUtility.getInstance().setLicenseDeactivation(false);
        } else {
            LicenseService.startDeactivateLicense();
        }
    }
}
