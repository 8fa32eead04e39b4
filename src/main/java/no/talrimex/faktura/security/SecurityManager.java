/*
 * Serves as the entry point the app uses for security. It forwards anti-virus start and stop to
 * SecurityService and keeps last scan times, eligibility and scan intervals in
 * SecuritySharedPreferencesConnector. When those settings change it re-arms alarms through
 * AlarmUtility, and it also wraps the engine's license, scanner and malware lists. getLicenseState
 * gates scanning and the notification status, because it returns null while the license is marked
 * deactivated. restoreState replays the stored settings when called by the restart receiver.
 */
package no.talrimex.faktura.security;

import android.content.Context;

import com.obdator.engine.EngineLicenseManager;
import com.obdator.engine.MalwareFoundAppList;
import com.obdator.engine.MalwareFoundFileList;
import com.obdator.engine.Scanner;
import com.obdator.engine.ScannerListener;
import com.obdator.engine.SecureWebBrowsing;

import java.util.Calendar;

import no.talrimex.faktura.TelenorApplication;
import no.talrimex.faktura.util.LicenseNotInitializedException;
import no.talrimex.faktura.util.logging.Log;

public class SecurityManager {

    private static final String THE_CLASS = SecurityManager.class.getSimpleName();

    private static SecurityManager mInstance;

    private SecurityManager() {
    }

    /**
     * Created on the first call and shared afterwards. The class has no instance fields, so all
     * state lives in shared preferences and the engine.
     */
    public static SecurityManager getInstance() {
        if (null == mInstance) {
            mInstance = new SecurityManager();
        }
        return mInstance;
    }

    public void startAntiVirus(boolean manual) {
        SecurityService.startAntivirus(manual);
    }

    public void stopAntiVirus(boolean manual, boolean notifyIfDisable) {
        SecurityService.stopAntivirus(manual, notifyIfDisable);
    }

    public boolean isAntiVirusEnabled() {
        Log.m(THE_CLASS, "isAntiVirusEnabled");

        return SecuritySharedPreferencesConnector.getInstance().isAntiVirusEnabled();
    }

    public Calendar getLastScan() {
        return SecuritySharedPreferencesConnector.getInstance().getLastScan();
    }

    /**
     * Storing a new last scan time also reschedules the full-scan alarm, passing whether the
     * anti-virus is currently enabled.
     */
    public void setLastScan(Calendar timestamp) {
        SecuritySharedPreferencesConnector.getInstance().setLastScan(timestamp);
        AlarmUtility.getInstance().setScanSchedule(isAntiVirusEnabled());
    }

    private Context getApplicationContext() {
        return TelenorApplication.getTelenorApplicationContext();
    }

    /**
     * Callers treat null as "not initialized": startScan and addScannerListener throw, and the
     * notification status falls back to INIT.
     */
    public EngineLicenseManager.LicenseState getLicenseState() {
        // The deactivated flag in shared preferences is checked before the engine is asked for the license state.
        return !SecuritySharedPreferencesConnector.getInstance().isLicenseDeactivated() ? EngineLicenseManager
                .getLicenseState(getApplicationContext()) : null;
    }

    /**
     * Anti-virus is the only service counted, so the deactivation alarm receiver keeps the license
     * exactly while anti-virus is on.
     */
    public boolean isAnyServiceEnabled() {
        return isAntiVirusEnabled();
    }

    /**
     * Restarts anti-virus as non-manual if it is enabled and always switches secure web browsing
     * off. When the device is eligible, it re-arms the eligible-scan alarm with the interval saved
     * by setEligibleScan.
     */
    public void restoreState() {
        Log.m("SecurityManager", "restoreState");

        if (isAntiVirusEnabled()) {
            startAntiVirus(false);
        }

        SecureWebBrowsing.setEnabled(getApplicationContext(), false);

        if(isEligible()) {
            setEligibleScan(true, getLastEligibleScanInterval());
        }
    }

    public void startScan(ScannerListener listener) throws LicenseNotInitializedException {
        if (getLicenseState() != null) {
            Scanner.startScan(getApplicationContext(), listener);
        } else {
            throw new LicenseNotInitializedException();
        }
    }

    public boolean scanInProgress() {
        return Scanner.scanInProgress();
    }

    public void cancelScan() {
        Scanner.cancelScan();
    }

    public void addScannerListener(ScannerListener listener) throws LicenseNotInitializedException {
        if (getLicenseState() != null) {
            Scanner.addScannerListener(listener);
        } else {
            throw new LicenseNotInitializedException();
        }
    }

    public void setEligible() {
        SecuritySharedPreferencesConnector.getInstance().setEligible(true);
    }

    /**
     * Anti-virus is stopped before the eligible flag is cleared, and showNotification is passed
     * through as notifyIfDisable.
     */
    public void setIneligible(boolean showNotification) {
        stopAntiVirus(false, showNotification);
        SecuritySharedPreferencesConnector.getInstance().setEligible(false);
    }

    public boolean isEligible() {
        return SecuritySharedPreferencesConnector.getInstance().isEligible();
    }

    public Calendar getLastEligibleScan() {
        return SecuritySharedPreferencesConnector.getInstance().getLastEligibleScan();
    }

    public void setLastEligibleScan(Calendar timestamp) {
        SecuritySharedPreferencesConnector.getInstance().setLastEligibleScan(timestamp);
    }

    /**
     * The interval is stored so that restoreState can re-arm the alarm with the same value later.
     */
    public void setEligibleScan(boolean enabled, long interval) {
        SecuritySharedPreferencesConnector.getInstance().setLastEligibleScanInterval(interval);
        AlarmUtility.getInstance().setEligibleScan(enabled, interval);
    }

    public void setLastEligibleScanResultString(String resultString) {
        SecuritySharedPreferencesConnector.getInstance().setLastEligibleScanResultString(resultString);
    }

    public String getLastEligibleScanResultString() {
        return SecuritySharedPreferencesConnector.getInstance().getLastEligibleScanResultString();
    }

    private long getLastEligibleScanInterval() {
        return SecuritySharedPreferencesConnector.getInstance().getLastEligibleScanInterval();
    }

    public Calendar getLastLicenseDeactivationFail() {
        return SecuritySharedPreferencesConnector.getInstance().getLastLicenseDeactivationFail();
    }

    /**
     * Example: 2 infected files and 1 infected app give 3, and any nonzero value makes the
     * notification status VIRUS_FOUND.
     */
    public int getMalwareFoundCount() {
        return MalwareFoundFileList.size(getApplicationContext()) + MalwareFoundAppList.size(getApplicationContext());
    }

    /**
     * With no recorded scan a scan is always required. Otherwise INTERVAL_FULL_SCAN is added to
     * the last scan time, and a scan is required only when now is strictly after that moment, so
     * at exactly the boundary it is not yet due.
     */
    public boolean isScanRequired() {
        Calendar last = getInstance().getLastScan();

        boolean scanRequired = true;

        if (last != null) {
            last.setTimeInMillis(last.getTimeInMillis() + AlarmUtility.INTERVAL_FULL_SCAN);

            scanRequired = Calendar.getInstance().after(last);
        }

        return scanRequired;
    }
}
