/*
 * Base activity that enables a translucent status bar on creation and pauses and resumes lifecycle
 * tracking alongside the activity. It listens for the two eligibility-check broadcasts only
 * between onResume and onPause, and hands the outcome to onEligibilityCheckFinished for subclasses
 * to override.
 */
package no.talrimex.faktura.ui.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import no.talrimex.faktura.bl.tracking.omniture.OmnitureManager;
import no.talrimex.faktura.ui.WindowsDecorHelper;
import no.talrimex.faktura.util.ActionBarStyler;

public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowsDecorHelper.enableTranslucentStatusBar(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        OmnitureManager omnitureManager = OmnitureManager.getInstance();
        omnitureManager.pauseCollectingLifecycleData();
        // Unregistering here pairs with the registration in onResume, so the receiver never stays
        // registered while the activity is paused.
        unregisterReceiver(mEligibleScanActionReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        OmnitureManager omnitureManager = OmnitureManager.getInstance();
        omnitureManager.collectLifecycleData(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("EligibleCheckSuccess");
        intentFilter.addAction("EligibleCheckFailed");
        registerReceiver(mEligibleScanActionReceiver, intentFilter);
    }

    /**
     * Requires a support action bar. Home and up navigation are enabled, and the title is shown
     * upper-cased.
     */
    protected void setCustomTitle(String text) {

        ActionBar bar = getSupportActionBar();
        bar.setDisplayShowHomeEnabled(true);
        bar.setHomeButtonEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);
        ActionBarStyler.setCustomTitle(bar, text.toUpperCase());
    }

    protected void onEligibilityCheckFinished(boolean success) {
    }

    private final BroadcastReceiver mEligibleScanActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only the two actions, so any action other than the success one
            // counts as a failure.
            boolean success = intent.getAction().equals("EligibleCheckSuccess");
            onEligibilityCheckFinished(success);
        }
    };
}
