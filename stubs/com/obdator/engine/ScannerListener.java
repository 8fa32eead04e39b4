// Stand-in for the vendor's mobile-security engine (com.obdator.engine), which no registry serves.
// Receives a scan's progress and result. No scan runs without a licence, so the stand-in never
// calls it.
package com.obdator.engine;

public interface ScannerListener {

    enum ScanProgressEventType {
        UpdatingDefs,
        ScanningInstalledApps,
        ScanningFiles,
        ScanCanceled
    }

    void scanStarting();

    void scanProgressUpdate(ScanProgressEventType eventType, int percentComplete, String itemBeingScanned);

    void scanComplete(int threatsFound, int numPackagesScanned, int numFilesScanned);

    void packageScanned(String packageName, boolean isMalware, String virusName);

    void fileScanned(String fileName, boolean isMalware, String virusName);

    /** Return true to stop the scan when the definitions could not be updated. */
    boolean defUpdateFailed(Exception e);
}
