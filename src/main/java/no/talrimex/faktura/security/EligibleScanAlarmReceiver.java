/*
 * Turns each eligibility-check alarm broadcast into a start of EligibleScanService.
 */
package no.talrimex.faktura.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import no.talrimex.faktura.util.logging.Log;

/**
 * Being triggered at a regular intervals {@link AlarmUtility#setEligibleScan(boolean, long)}
 * It starts the {@link EligibleScanService}.
 */
public class EligibleScanAlarmReceiver extends BroadcastReceiver {

    private static final String THE_CLASS = EligibleScanAlarmReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.m(THE_CLASS, "onReceive");
        Intent eligibleCheckService = new Intent(context, EligibleScanService.class);
        // Setting this extra to true lets the service start the antivirus if this check makes the
        // user eligible when they were not before.
        eligibleCheckService.putExtra(EligibleScanService.EXTRA_START_SERVICES_IF_JUST_NOW_ENABLE, true);
        context.startService(eligibleCheckService);
    }
}
