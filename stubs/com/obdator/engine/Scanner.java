// Stand-in for the vendor's mobile-security engine (com.obdator.engine), which no registry serves.
// Scans installed packages on a worker thread, only with an activated licence. A package counts as
// malware only if it is named in the small local definitions list below: there is no other
// detection, no definitions download and no file scanning.
package com.obdator.engine;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Scanner {

    /** Local definitions: package name, threat name, category. */
    private static final String[][] PACKAGE_DEFINITIONS = {
            {"com.example.malwaretest", "Android.Test.Sample", "Unclassified"},
    };

    private static final List<ScannerListener> listeners = new CopyOnWriteArrayList<>();
    private static volatile boolean inProgress = false;
    private static volatile boolean cancelRequested = false;

    private Scanner() {
    }

    /** Scans every installed package. */
    public static void startScan(Context context, ScannerListener listener) {
        startScan(context, null, listener);
    }

    /**
     * Scans the named packages (every installed package if null). A call while a scan runs only
     * adds the listener to it.
     */
    public static synchronized void startScan(Context context, final List<String> packageNames, ScannerListener listener) {
        if (!EngineLicenseManager.isEngineActivated(context)) {
            throw new LmExceptions.WRLicenseManagerEngineNotActivated("Scanning needs an activated license");
        }
        addScannerListener(listener);
        if (inProgress) {
            return;
        }
        inProgress = true;
        cancelRequested = false;
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                runScan(appContext, packageNames);
            }
        }, "EngineScanner").start();
    }

    public static boolean scanInProgress() {
        return inProgress;
    }

    /** The running scan stops after the current package and reports ScanCanceled. */
    public static void cancelScan() {
        if (inProgress) {
            cancelRequested = true;
        }
    }

    public static void addScannerListener(ScannerListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeScannerListener(ScannerListener listener) {
        listeners.remove(listener);
    }

    public static boolean packageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The definition naming this package, or null. */
    static String[] findPackageDefinition(String packageName) {
        for (String[] definition : PACKAGE_DEFINITIONS) {
            if (definition[0].equals(packageName)) {
                return definition;
            }
        }
        return null;
    }

    private static void runScan(Context context, List<String> packageNames) {
        int threats = 0;
        int scanned = 0;
        int percent = 0;
        try {
            for (ScannerListener listener : listeners) {
                listener.scanStarting();
            }
            List<String> targets = packageNames;
            if (targets == null) {
                targets = new ArrayList<>();
                for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
                    targets.add(info.packageName);
                }
            }
            for (String packageName : targets) {
                if (cancelRequested) {
                    break;
                }
                percent = scanned * 100 / targets.size();
                for (ScannerListener listener : listeners) {
                    listener.scanProgressUpdate(ScannerListener.ScanProgressEventType.ScanningInstalledApps, percent, packageName);
                }
                String[] definition = findPackageDefinition(packageName);
                if (definition != null) {
                    threats++;
                    MalwareFoundAppList.add(context, packageName, definition[1], DefinitionCategoryEnum.valueOf(definition[2]));
                }
                scanned++;
                for (ScannerListener listener : listeners) {
                    listener.packageScanned(packageName, definition != null, definition == null ? null : definition[1]);
                }
            }
            for (ScannerListener listener : listeners) {
                if (cancelRequested) {
                    listener.scanProgressUpdate(ScannerListener.ScanProgressEventType.ScanCanceled, percent, null);
                } else {
                    listener.scanProgressUpdate(ScannerListener.ScanProgressEventType.ScanningInstalledApps, 100, null);
                }
            }
        } finally {
            // The listeners belong to this scan; it is over before they hear of its end.
            List<ScannerListener> toNotify = new ArrayList<>(listeners);
            listeners.clear();
            inProgress = false;
            cancelRequested = false;
            Logging.d("scan complete: " + threats + " threats in " + scanned + " packages");
            for (ScannerListener listener : toNotify) {
                listener.scanComplete(threats, scanned, 0);
            }
        }
    }
}
