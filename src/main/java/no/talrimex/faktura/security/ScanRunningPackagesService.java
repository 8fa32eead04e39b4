/*
 * Scans the packages of the currently running app processes once, acting as both a started service
 * and the engine's scan listener. onStartCommand starts nothing when a scan is already in progress
 * or no license state exists. Otherwise it passes the de-duplicated package list to Scanner and
 * sets mScanning. scanComplete clears the flag, raises a notification when any threat was found,
 * and stops the service. onDestroy unregisters the listener and cancels only a scan that this
 * service started and that is still running. START_NOT_STICKY means the system does not restart
 * the service after killing it.
 */
package no.talrimex.faktura.security;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.obdator.engine.LmExceptions;
import com.obdator.engine.Scanner;
import com.obdator.engine.ScannerListener;

import java.util.ArrayList;
import java.util.List;

import no.talrimex.faktura.util.logging.Log;

/**
 * Started by {@link ScanRunningPackagesAlarmReceiver}: scans the packages of the running app
 * processes with the engine and stops itself when the scan ends. SecurityService stops it when
 * the anti-virus is switched off, which cancels a scan still running.
 */
public class ScanRunningPackagesService extends Service implements ScannerListener {

    private static final String THE_CLASS = ScanRunningPackagesService.class.getSimpleName();

    /**
     * True only between a successful startScan and scanComplete, so destroying the service never
     * cancels a scan that another component started.
     */
    private boolean mScanning = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.m(THE_CLASS, "onStartCommand");
        // A scan already running covers the running packages too; without a license there is
        // nothing to scan with.
        if (SecurityManager.getInstance().scanInProgress() || SecurityManager.getInstance().getLicenseState() == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            Scanner.startScan(this, getRunningPackageNames(), this);
            // Set only after startScan returns without throwing, so a start that fails leaves
            // onDestroy nothing to cancel.
            mScanning = true;
        } catch (LmExceptions.WRLicenseManagerEngineNotActivated e) {
            Log.d("Running packages not scanned: " + e.getMessage());
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    /**
     * Builds the package names in first-seen order across all running processes, since one process
     * can list several packages.
     */
    private List<String> getRunningPackageNames() {
        List<String> packageNames = new ArrayList<>();
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        // A null process list is treated as no running processes, and an empty list is handed to
        // the scanner.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pkgList == null) {
                    continue;
                }
                for (String packageName : process.pkgList) {
                    // Keeps each name once; for example, two processes that both list the same
                    // package add one entry.
                    if (!packageNames.contains(packageName)) {
                        packageNames.add(packageName);
                    }
                }
            }
        }
        return packageNames;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Scanner.removeScannerListener(this);
        // mScanning narrows the cancel to this service's own scan; scanInProgress skips the cancel
        // once the engine has already finished.
        if (mScanning && SecurityManager.getInstance().scanInProgress()) {
            SecurityManager.getInstance().cancelScan();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void scanStarting() {
        Log.m(THE_CLASS, "scanStarting");
    }

    @Override
    public void scanProgressUpdate(ScanProgressEventType eventType, int percentComplete, String itemBeingScanned) {
    }

    @Override
    public void scanComplete(int threatsFound, int numPackagesScanned, int numFilesScanned) {
        Log.m(THE_CLASS, "scanComplete", Integer.toString(threatsFound), Integer.toString(numPackagesScanned));
        // Cleared before stopSelf so that the onDestroy that follows does not try to cancel the
        // scan that has just finished.
        mScanning = false;
        if (threatsFound != 0) {
            // The general notification turns into the infection notice.
            NotificationUtility.notifyAction("");
        }
        stopSelf();
    }

    @Override
    public void packageScanned(String packageName, boolean isMalware, String virusName) {
    }

    @Override
    public void fileScanned(String fileName, boolean isMalware, String virusName) {
    }

    @Override
    public boolean defUpdateFailed(Exception e) {
        return false;
    }
}
