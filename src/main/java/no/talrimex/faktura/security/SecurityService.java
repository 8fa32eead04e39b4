/*
 * Turns antivirus on or off in the background through a single intent action. Two static helpers
 * pack the wanted state, whether the change was manual and whether to warn into extras.
 * onHandleIntent reads those extras, runs enableAntivirus or disableAntivirus, sends a tracking
 * action, then broadcasts ACTION_SECURITY_SETTIGS_CHANGED. Enabling first makes sure a license is
 * active, initializing one if needed, and falls back to the full disable path when that fails.
 * Both paths set the shields, the alarm schedules and the stored enabled flag together, so these
 * stay in step.
 */
package no.talrimex.faktura.security;

import android.content.Context;
import android.content.Intent;

import com.obdator.engine.LmExceptions;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TelenorApplication;
import no.talrimex.faktura.bl.tracking.omniture.OmnitureManager;

public class SecurityService extends LicenseService {

    private static final String THE_CLASS = SecurityService.class.getSimpleName();

    /**
     * Broadcast after every handled antivirus intent, whether it ended up enabling or disabling
     * protection.
     */
    public static final String ACTION_SECURITY_SETTIGS_CHANGED = "no.talrimex.faktura.security.action.SECURITY_SETTIGS_CHANGED";

    private static final String ACTION_ANTIVIRUS = "no.talrimex.faktura.security.action.ANTIVIRUS";
    private static final String EXTRA_PARAM_ENABLED = "no.talrimex.faktura.security.extra.ENABLED";
    private static final String EXTRA_PARAM_MANUAL = "no.talrimex.faktura.security.extra.MANUAL";
    private static final String EXTRA_NOTIFY_ACTIVE_PROTECTION_DISABLED = "no.talrimex.faktura.security.extra.NOTIFY_ACTIVE_PROTECTION_DISABLED";

    /**
     * Requests that antivirus be enabled; the work happens in onHandleIntent, not in the caller.
     * The warning extra is left unset because only the disable branch reads it.
     */
    public static void startAntivirus(boolean isManual) {
        final Intent intent = new Intent(TelenorApplication.getTelenorApplicationContext(), SecurityService.class);
        intent.setAction(ACTION_ANTIVIRUS);
        intent.putExtra(EXTRA_PARAM_ENABLED, true);
        intent.putExtra(EXTRA_PARAM_MANUAL, isManual);
        TelenorApplication.getTelenorApplicationContext().startService(intent);
    }

    /**
     * Requests that antivirus be disabled; showWarningNotification decides whether onHandleIntent
     * posts the not-protected notification afterwards.
     */
    public static void stopAntivirus(boolean isManual, boolean showWarningNotification) {
        final Intent intent = new Intent(TelenorApplication.getTelenorApplicationContext(), SecurityService.class);
        intent.setAction(ACTION_ANTIVIRUS);
        intent.putExtra(EXTRA_PARAM_ENABLED, false);
        intent.putExtra(EXTRA_NOTIFY_ACTIVE_PROTECTION_DISABLED, showWarningNotification);
        intent.putExtra(EXTRA_PARAM_MANUAL, isManual);
        TelenorApplication.getTelenorApplicationContext().startService(intent);
    }

    public SecurityService() {
        super(THE_CLASS);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or any action other than ACTION_ANTIVIRUS, is ignored and no broadcast is
        // sent.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_ANTIVIRUS.equals(action)) {
                final boolean isManual = intent.getBooleanExtra(EXTRA_PARAM_MANUAL, false);
                if (intent.getBooleanExtra(EXTRA_PARAM_ENABLED, false)) {
                    enableAntivirus(isManual);

                    // The reported status is read back after enableAntivirus rather than assumed
                    // true, because a failed license setup ends in the disable path.
                    OmnitureManager.getActionBuilder()
                            .setName(isManual ? R.string.tracking_action_security_antivirus_manual_on : R.string.tracking_action_security_antivirus_automatic_on)
                            .addAntivirusStatus(SecurityManager.getInstance().isAntiVirusEnabled())
                            .build().send();

                } else {
                    disableAntivirus();
                    OmnitureManager.getActionBuilder()
                            .setName(isManual ? R.string.tracking_action_security_antivirus_manual_off : R.string.tracking_action_security_antivirus_automatic_off)
                            .addAntivirusStatus(false)
                            .build().send();

                    // Defaults to true, so an intent without this extra still warns; stopAntivirus
                    // always sets it explicitly.
                    if (intent.getBooleanExtra(EXTRA_NOTIFY_ACTIVE_PROTECTION_DISABLED, true)) {
                        NotificationUtility.notifyNotProtected();
                    }
                }

                // Sent on both branches, including when enabling fell back to disabling.
                getTelenorApplicationContext().sendBroadcast(new Intent(ACTION_SECURITY_SETTIGS_CHANGED));
            }
        }
    }

    private void enableAntivirus(boolean isManual) {
        // A license is initialized only when none is active. Progress and errors are shown as
        // notifications, and both license-manager exceptions are caught so the method always
        // reaches the recheck below.
        if (!isLicenseActive()) {
            try {
                NotificationUtility.notifyAction(getString(R.string.security_license_initializing));
                initLicense();
                NotificationUtility.notifyAction(getString(R.string.security_license_initialized));
            } catch (LmExceptions.WRLicenseManagerLicenseCheckFailure wrLicenseManagerLicenseCheckFailure) {
                wrLicenseManagerLicenseCheckFailure.printStackTrace();
                NotificationUtility.notifyAction(getString(R.string.security_init_license_error));
            } catch (LmExceptions.WRLicenseManagerUnexpectedError wrLicenseManagerUnexpectedError) {
                wrLicenseManagerUnexpectedError.printStackTrace();
                NotificationUtility.notifyAction(getString(R.string.security_init_license_error));
            }
        }

        // Rechecked because initLicense may have thrown or left the license inactive; in that case
        // the full disable path resets the shields, the schedules and the stored flag instead of
        // enabling anything.
        if (!isLicenseActive()) {
            disableAntivirus();
        } else {
            SdkControllerService.startActiveProtection(getTelenorApplicationContext());
            SdkControllerService.setFileSystemShieldEnabled(getTelenorApplicationContext(), true);
            SdkControllerService.setInstallShieldEnabled(getTelenorApplicationContext(), true);
            AlarmUtility.getInstance().setScanRunningPackagesSchedule(true);
            AlarmUtility.getInstance().setScanSchedule(true);

            // When SecurityManager has no last scan, enabling also starts a full scan service.
            if (SecurityManager.getInstance().getLastScan() == null) {
                getTelenorApplicationContext().startService(new Intent(getTelenorApplicationContext(), FullScanService.class));
            }

            SecuritySharedPreferencesConnector.getInstance().setAntiVirusEnabled(true);
            NotificationUtility.notifyAction("");
        }
    }

    /**
     * Turns off both shields and both alarm schedules and clears the stored flag before stopping
     * the running-packages service and any scan.
     */
    private void disableAntivirus() {
        SdkControllerService.setFileSystemShieldEnabled(getTelenorApplicationContext(), false);
        SdkControllerService.setInstallShieldEnabled(getTelenorApplicationContext(), false);
        AlarmUtility.getInstance().setScanRunningPackagesSchedule(false);
        AlarmUtility.getInstance().setScanSchedule(false);
        SecuritySharedPreferencesConnector.getInstance().setAntiVirusEnabled(false);

        stopService(new Intent(getTelenorApplicationContext(), ScanRunningPackagesService.class));
        // Only one of these runs: a scan in progress is cancelled, otherwise active protection is
        // stopped directly.
        if (SecurityManager.getInstance().scanInProgress()) {
            SecurityManager.getInstance().cancelScan();
        } else {
            SdkControllerService.stopActiveProtection(getTelenorApplicationContext());
        }

        NotificationUtility.cancel();

        // The license is deactivated only when it is active and SecurityManager reports no other
        // security service still enabled.
        if (isLicenseActive() && !SecurityManager.getInstance().isAnyServiceEnabled()) {
            deactivateLicense();
        }
    }

    private Context getTelenorApplicationContext() {
        return TelenorApplication.getTelenorApplicationContext();
    }

    /**
     * A null license state counts as inactive.
     */
    private boolean isLicenseActive() {
        return SecurityManager.getInstance().getLicenseState() != null &&
                SecurityManager.getInstance().getLicenseState().isActivated;
    }
}
