// Stand-in for the vendor's mobile-security engine (com.obdator.engine), which no registry serves.
// Scans installed packages and, in a full scan, the files of the shared storage on a worker thread,
// only with an activated licence. The definitions come from the data file definitions.txt beside
// this class: a package counts as malware if a definition names it, a file if a definition holds
// the SHA-256 of its content. There is no other detection and no definitions download.
package com.obdator.engine;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Scanner {

    /** The definitions, as read from definitions.txt: kind ("app" or "file"), match, threat name, category. */
    private static List<String[]> definitions;

    private static final List<ScannerListener> listeners = new CopyOnWriteArrayList<>();
    private static volatile boolean inProgress = false;
    private static volatile boolean cancelRequested = false;

    private Scanner() {
    }

    /** Scans every installed package and the files of the shared storage. */
    public static void startScan(Context context, ScannerListener listener) {
        startScan(context, null, listener);
    }

    /**
     * Scans the named packages, or every installed package and the files of the shared storage if
     * null. A call while a scan runs only adds the listener to it.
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

    /** The definition naming this package as {package, threat name, category}, or null. */
    static String[] findPackageDefinition(String packageName) {
        return findDefinition("app", packageName);
    }

    /** The definition holding the SHA-256 of this file's content as {hash, threat name, category}, or null. */
    static String[] findFileDefinition(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hash = new StringBuilder();
            for (byte b : digest.digest()) {
                hash.append(String.format("%02x", b));
            }
            return findDefinition("file", hash.toString());
        } catch (IOException | NoSuchAlgorithmException e) {
            Logging.d("file not scanned: " + file + ": " + e.getMessage());
            return null;
        }
    }

    private static synchronized String[] findDefinition(String kind, String match) {
        if (definitions == null) {
            definitions = readDefinitions();
        }
        for (String[] definition : definitions) {
            if (definition[0].equals(kind) && definition[1].equals(match)) {
                return new String[]{definition[1], definition[2], definition[3]};
            }
        }
        return null;
    }

    /** Lines of four tab-separated fields; blank lines and lines starting with '#' are left out. */
    private static List<String[]> readDefinitions() {
        List<String[]> read = new ArrayList<>();
        InputStream in = Scanner.class.getResourceAsStream("definitions.txt");
        if (in == null) {
            Logging.d("no definitions file");
            return read;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] fields = line.split("\t");
                if (!line.startsWith("#") && fields.length == 4) {
                    read.add(fields);
                }
            }
        } catch (IOException e) {
            Logging.d("definitions not read: " + e.getMessage());
        }
        return read;
    }

    /** The files below the folder, depth first; none if it cannot be listed. */
    private static void listFiles(File folder, List<File> files) {
        File[] entries = folder == null ? null : folder.listFiles();
        if (entries == null) {
            return;
        }
        for (File entry : entries) {
            if (entry.isDirectory()) {
                listFiles(entry, files);
            } else {
                files.add(entry);
            }
        }
    }

    private static void runScan(Context context, List<String> packageNames) {
        int threats = 0;
        int scanned = 0;
        int filesScanned = 0;
        int percent = 0;
        try {
            for (ScannerListener listener : listeners) {
                listener.scanStarting();
            }
            List<String> targets = packageNames;
            List<File> files = new ArrayList<>();
            if (targets == null) {
                targets = new ArrayList<>();
                for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
                    targets.add(info.packageName);
                }
                listFiles(Environment.getExternalStorageDirectory(), files);
            }
            int total = targets.size() + files.size();
            for (String packageName : targets) {
                if (cancelRequested) {
                    break;
                }
                percent = scanned * 100 / total;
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
            for (File file : files) {
                if (cancelRequested) {
                    break;
                }
                percent = (scanned + filesScanned) * 100 / total;
                for (ScannerListener listener : listeners) {
                    listener.scanProgressUpdate(ScannerListener.ScanProgressEventType.ScanningFiles, percent, file.getPath());
                }
                String[] definition = findFileDefinition(file);
                if (definition != null) {
                    threats++;
                    MalwareFoundFileList.add(context, file.getPath(), definition[1], DefinitionCategoryEnum.valueOf(definition[2]));
                }
                filesScanned++;
                for (ScannerListener listener : listeners) {
                    listener.fileScanned(file.getPath(), definition != null, definition == null ? null : definition[1]);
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
            Logging.d("scan complete: " + threats + " threats in " + scanned + " packages and " + filesScanned + " files");
            for (ScannerListener listener : toNotify) {
                listener.scanComplete(threats, scanned, filesScanned);
            }
        }
    }
}
