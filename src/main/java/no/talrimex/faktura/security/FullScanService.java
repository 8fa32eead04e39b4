/*
 * Runs one full scan as a started service and follows its progress as a ScannerListener.
 * onStartCommand stops at once if SecurityManager already reports a scan in progress; otherwise it
 * starts the scan with this service as the listener. scanComplete stores the scan time unless a
 * cancel event was seen, then stops the service. onDestroy unregisters the listener, cancels any
 * running scan, and stops active protection when the antivirus feature is off.
 */
package no.talrimex.faktura.security;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.obdator.engine.Scanner;
import com.obdator.engine.ScannerListener;

import java.util.Calendar;

import no.talrimex.faktura.TelenorApplication;
import no.talrimex.faktura.util.LicenseNotInitializedException;
import no.talrimex.faktura.util.logging.Log;

/**
 * Runs a full scan unless a scan is already in progress.
 */
public class FullScanService extends Service implements ScannerListener {

    private static final String THE_CLASS = FullScanService.class.getSimpleName();
    /**
     * Set by a ScanCanceled progress event; scanComplete reads it to decide whether the scan
     * counts as completed.
     */
    private boolean mCancelled = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.m(THE_CLASS, "onStartCommand");
        if (SecurityManager.getInstance().scanInProgress()){
            Log.d("We don't need initial scan, because user scanning NOW");
            this.stopSelf();
            // START_NOT_STICKY, here and below, means the system does not restart the service
            // after killing it, so an interrupted scan is not resumed automatically.
            return START_NOT_STICKY;
        } else {
            try {
                SecurityManager.getInstance().startScan(this);
            } catch (LicenseNotInitializedException e) {
                e.printStackTrace();
            }
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Scanner.removeScannerListener(this);

        //Make sure scan is cancelled in case service is destroyed by the system
        SecurityManager.getInstance().cancelScan();

        // Active protection is stopped here and after a normal completion whenever the antivirus
        // setting is off, so a finished or destroyed scan does not leave it running.
        if (!SecurityManager.getInstance().isAntiVirusEnabled()) {
            SdkControllerService.stopActiveProtection(TelenorApplication.getTelenorApplicationContext());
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
    public void scanProgressUpdate(ScanProgressEventType event, int percentComplete, String progressData) {
        // Only the cancel event is acted on; the percentage and the progress data are ignored.
        if (event.equals(ScanProgressEventType.ScanCanceled)) {
            mCancelled = true;
        }
    }

    @Override
    public void scanComplete(int threats, int packagesScanned, int filesScanned) {
        Log.m(THE_CLASS, "scanComplete");
        if (mCancelled) {
            Log.d("User stopped scan in the application!");
        } else {
            // A cancelled scan keeps the earlier last-scan time, so it does not count as a
            // completed scan.
            SecurityManager.getInstance().setLastScan(Calendar.getInstance());
        }

        if (!SecurityManager.getInstance().isAntiVirusEnabled()) {
            SdkControllerService.stopActiveProtection(TelenorApplication.getTelenorApplicationContext());
        }
        this.stopSelf();
    }

    /**
     * Per-package and per-file results are not used; only the final completion callback drives
     * this service.
     */
    @Override
    public void packageScanned(String packageName, boolean threatsDetected, String details) {
    }

    @Override
    public void fileScanned(String fileName, boolean threatsDetected, String details) {
    }

    @Override
    public boolean defUpdateFailed(Exception e) {
        return false;
    }
}
