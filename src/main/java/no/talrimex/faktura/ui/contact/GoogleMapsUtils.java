/*
 * Static helper for the location permission check used by the contact map code.
 */
package no.talrimex.faktura.ui.contact;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * Helpers for the maps and location code of the contact screens.
 */
public class GoogleMapsUtils {

    private GoogleMapsUtils() {
    }

    /**
     * True when the app may read the device location, fine or coarse.
     */
    public static boolean isPermissionsGranted(Context context) {
        // Either permission is enough; for example, coarse location alone returns true.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
