// Stand-in for the vendor's mobile-security engine (com.obdator.engine), which no registry serves.
// Plain: no licence is ever activated here, so no scan runs. Starting one is refused with the
// engine's not-activated exception, no scan is ever in progress and no listener is kept.
package com.obdator.engine;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.List;

public final class Scanner {

    private Scanner() {
    }

    public static void startScan(Context context, ScannerListener listener) {
        startScan(context, null, listener);
    }

    /** Refused: scanning needs an activated licence. */
    public static void startScan(Context context, List<String> packageNames, ScannerListener listener) {
        throw new LmExceptions.WRLicenseManagerEngineNotActivated("Scanning needs an activated license");
    }

    public static boolean scanInProgress() {
        return false;
    }

    public static void cancelScan() {
    }

    public static void addScannerListener(ScannerListener listener) {
    }

    public static void removeScannerListener(ScannerListener listener) {
    }

    public static boolean packageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
