/*
 * Runs version-migration logic when the application starts. It compares the version code saved in
 * preferences with the running one and, when they differ, applies cleanup rules keyed to the saved
 * version before recording the current code. A rule can wipe all preferences and log the user out
 * locally, or reset the terms and conditions flag so it is shown again.
 */
package no.talrimex.faktura.bl;

import no.talrimex.faktura.TelenorApplication;
import no.talrimex.faktura.bc.PreferencesConnector;
import no.talrimex.faktura.network.framework.AppUtil;
import no.talrimex.faktura.util.logging.Log;

/**
 * Dispathcer manager singleton.
 */
public class DispatcherManager {

    private final static String LOG_TAG = DispatcherManager.class.getSimpleName();

    private static DispatcherManager mInstance;

    private DispatcherManager() {
    }

    public static DispatcherManager getInstance() {
        // Created lazily on the first call.
        if (mInstance == null) mInstance = new DispatcherManager();
        return mInstance;
    }

    public void startApplication() {
        Log.m(LOG_TAG, "startApplication");
        int savedVersionNumber = PreferencesConnector.getInstance().getApplicationVersionCode();
        int currentVersionNumber = AppUtil.getApplicationVersionCode();
        if (savedVersionNumber != currentVersionNumber) {
            onUpgrade(savedVersionNumber, currentVersionNumber);
        }
        // Saving the current code after onUpgrade makes the migration run once per version change.
        // A downgrade also counts as a difference and reaches onUpgrade, where, for example, saved
        // 2020 with current 2010 matches no rule.
        PreferencesConnector.getInstance().setApplicationVersionCode(AppUtil.getApplicationVersionCode());
    }

    private void onUpgrade(int savedVersionNumber, int currentVersionNumber) {
        Log.m(LOG_TAG, "onUpgrade");
        //removes preferences of old versions
        if (savedVersionNumber < 12) {
            // Example: saved 11 wipes everything here, and being below 2000 and 2009 it also
            // resets the terms flag in both checks below.
            PreferencesConnector.getInstance().clearAllPreferences();
            UserManager.getInstance().logoutLocally();
        } else if (currentVersionNumber >= 1000 && savedVersionNumber < 1000) {
            //major version trade
            PreferencesConnector.getInstance().clearAllPreferences();
            // Reached only when the saved code is 12 or more; e.g. saved 500 with current 1500
            // wipes here.
            UserManager.getInstance().logoutLocally();
        }
        //resets the terms and conditions agreement
        if (savedVersionNumber < 2000) {
            WelcomeManager.getInstance().setTermsAndConditionsShowed(false);
        }
        //resets the terms and conditions agreement
        if (savedVersionNumber < 2009) {
            WelcomeManager.getInstance().setTermsAndConditionsShowed(false);
        }
        //DJuice removes preferences
        if (savedVersionNumber < 2017 && TelenorApplication.isDjuice()) {
            PreferencesConnector.getInstance().clearAllPreferences();
            UserManager.getInstance().logoutLocally();
        }
    }
}
