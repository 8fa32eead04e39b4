/*
 * Short-lived activity that settles the location permission, reports the outcome once through
 * PinchManager.eventBus, then finishes.
 */
package com.selsaren.library.activity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.selsaren.library.event.OnPermissionChanged;
import com.selsaren.library.manager.PinchManager;

/**
 * Asks for the location permission beacon detection needs and posts the answer as
 * OnPermissionChanged.
 */
public class PermissionActivity extends Activity {

    private static final int REQUEST_LOCATION = 1;
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only fine location is checked; if it is already granted, no dialog appears and true is
        // posted at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            done(true);
        } else if (savedInstanceState == null) {
            // Skipped on recreation because the pending request still answers through
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, from a cancelled request, counts as denied, and every permission
        // must be granted: fine denied with coarse granted gives false.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        done(granted);
    }

    private void done(boolean granted) {
        PinchManager.eventBus.post(new OnPermissionChanged(granted));
        finish();
    }
}
