/*
 * Runs license work for the scan engine on an IntentService worker thread, which handles queued
 * intents one at a time. The two private actions are put into intents only by the static start
 * methods. Initialization passes a fixed option set and the application's license key to the
 * engine, clears the stored deactivated flag, and broadcasts success or failure on public actions.
 * Deactivation asks the server to release the current key, records failures, switches the
 * deactivation alarm setting on or off to match, and always marks the license deactivated locally.
 * In dev mode each outcome is also posted as a notification, with one id per kind.
 */
package no.talrimex.faktura.security;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.obdator.engine.EngineLicenseManager;
import com.obdator.engine.InitOptionsEnum;
import com.obdator.engine.LmExceptions;

import java.util.Calendar;
import java.util.EnumSet;

import no.talrimex.faktura.TelenorApplication;
import no.talrimex.faktura.data.DataSource;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.operation.DeactivateLicenseOperation;
import no.talrimex.faktura.util.logging.Log;

/**
 * An {@link IntentService} subclass for initializing and deactivating the Webroot license.
 */
public class LicenseService extends IntentService {

    /**
     * ACTION_LICENSE_INIT_SUCCESS and ACTION_LICENSE_INIT_FAILED are broadcast by initLicense,
     * while the two private actions below choose the work done in onHandleIntent.
     */
    public static final String ACTION_LICENSE_INIT_SUCCESS = "no.talrimex.faktura.security.action.LICENSE_INIT_SUCCESS";
    public static final String ACTION_LICENSE_INIT_FAILED = "no.talrimex.faktura.security.action.LICENSE_INIT_FAILED";
    public static final String ACTION_LICENSE_EXPIRED = "no.talrimex.faktura.security.action.LICENSE_EXPIRED";
    private static final String ACTION_LICENSE_INIT = "no.talrimex.faktura.security.action.LICENSE_INIT";
    private static final String ACTION_LICENSE_DEACTIVATE = "no.talrimex.faktura.security.action.LICENSE_DEACTIVATE";

    private static final String THE_CLASS = LicenseService.class.getSimpleName();
    /**
     * Separate ids keep activation and deactivation dev notifications apart, and a repeat of the
     * same kind replaces the earlier one.
     */
    private static final int NOTIFICAITON_ID_ACTIVATION = 12;
    private static final int NOTIFICAITON_ID_DEACTIVATION = 13;

    /**
     * Uses the application context so receivers and other non-activity code can call it, and each
     * call queues one more intent for the worker thread.
     */
    public static void startInitLicense() {
        Intent intent = new Intent(TelenorApplication.getTelenorApplicationContext(), LicenseService.class);
        intent.setAction(ACTION_LICENSE_INIT);
        TelenorApplication.getTelenorApplicationContext().startService(intent);
    }

    public static void startDeactivateLicense() {
        Intent intent = new Intent(TelenorApplication.getTelenorApplicationContext(), LicenseService.class);
        intent.setAction(ACTION_LICENSE_DEACTIVATE);
        TelenorApplication.getTelenorApplicationContext().startService(intent);
    }

    public LicenseService() {
        super(THE_CLASS);
    }

    protected LicenseService(String name) {
        super(name);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.m(THE_CLASS, "onHandleIntent");

        // A null intent or an unknown action is ignored.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LICENSE_INIT.equals(action)) {
                // initLicense has already broadcast the failure before rethrowing, so here the
                // exception only ends this work item with a stack trace.
                try {
                    initLicense();
                } catch (LmExceptions.WRLicenseManagerLicenseCheckFailure wrLicenseManagerLicenseCheckFailure) {
                    wrLicenseManagerLicenseCheckFailure.printStackTrace();
                } catch (LmExceptions.WRLicenseManagerUnexpectedError wrLicenseManagerUnexpectedError) {
                    wrLicenseManagerUnexpectedError.printStackTrace();
                }
            } else if (ACTION_LICENSE_DEACTIVATE.equals(action)) {
                deactivateLicense();
            }
        }
    }

    protected void initLicense() throws LmExceptions.WRLicenseManagerLicenseCheckFailure, LmExceptions.WRLicenseManagerUnexpectedError {
        try {
            final EnumSet<InitOptionsEnum> INIT_OPTIONS = EnumSet.of(
                    InitOptionsEnum.OPTION_CLOUD_SCAN,
                    InitOptionsEnum.OPTION_LOCAL_SCAN,
                    InitOptionsEnum.OPTION_FILE_SCAN,
                    InitOptionsEnum.OPTION_SECUREWEB,
                    InitOptionsEnum.OPTION_APPREP,
                    InitOptionsEnum.OPTION_QRESTORE,
                    InitOptionsEnum.OPTION_PERSISTENT
            );

            EngineLicenseManager.initLicense(getApplicationContext(), TelenorApplication.getLicenseKey(), INIT_OPTIONS);

            // The deactivated flag must be cleared before anything reads getLicenseState, because
            // SecurityManager returns null while the flag is set. The dev notification below reads
            // keyCode from that state, and receivers of the success broadcast may query it as
            // well.
            SecuritySharedPreferencesConnector.getInstance().setLicenseDeactivated(false);
            // A freshly initialized license switches the deactivation alarm setting off, the same
            // step the alarm receiver takes while services are enabled.
            AlarmUtility.getInstance().setLicenseDeactivation(false);
            getApplicationContext().sendBroadcast(new Intent(ACTION_LICENSE_INIT_SUCCESS));
            if(TelenorApplication.isDevMode()) {
                sendNotification("Webroot activation success", SecurityManager.getInstance().getLicenseState().keyCode,
                        NOTIFICAITON_ID_ACTIVATION);
            }
        } catch (LmExceptions.WRLicenseManagerLicenseCheckFailure e) {
            if(TelenorApplication.isDevMode()) {
                sendNotification("Webroot activation failed", e.getMessage(), NOTIFICAITON_ID_ACTIVATION);
            }
            getApplicationContext().sendBroadcast(new Intent(ACTION_LICENSE_INIT_FAILED));
            // Rethrown after the broadcast so the caller still sees the same failure type.
            throw e;
        } catch (LmExceptions.WRLicenseManagerUnexpectedError e) {
            if(TelenorApplication.isDevMode()) {
                sendNotification("Webroot activation failed", e.getMessage(), NOTIFICAITON_ID_ACTIVATION);
            }
            getApplicationContext().sendBroadcast(new Intent(ACTION_LICENSE_INIT_FAILED));
            throw e;
        }
    }

    protected void deactivateLicense() {
        EngineLicenseManager.LicenseState state = SecurityManager.getInstance().getLicenseState();
        // No state means there is nothing to release on the server, and that includes the case
        // where the deactivated flag is already set. An inactive license likewise has nothing to
        // release.
        if(state == null || !state.isActivated) return;
        // The keyCode of the current license tells the server which key to deactivate.
        DeactivateLicenseOperation operation = new DeactivateLicenseOperation(new Operation.OperationContext(this), null,
                1, state.keyCode);
        operation.setDatasDataSource(DataSource.SERVER);
        try {
            operation.execute();
            Log.d("License deactivation success");
            AlarmUtility.getInstance().setLicenseDeactivation(false);
        } catch (Exception e) {
            Log.d("License deactivation failed");
            SecuritySharedPreferencesConnector.getInstance().setLastLicenseDeactivationFail(Calendar.getInstance());
            AlarmUtility.getInstance().setLicenseDeactivation(true);
        } finally {
            // Runs after both outcomes, so the license counts as deactivated locally even when the
            // server call failed. From then on getLicenseState returns null until initLicense
            // clears the flag.
            SecuritySharedPreferencesConnector.getInstance().setLicenseDeactivated(true);
            if(TelenorApplication.isDevMode()) {
                // Shows the operation's request URL and raw response.
                sendNotification("Telenor license deactivation",
                        buildNotificationMessage(operation.getDeactivateLicenseUrl(),
                                operation.getDeactivateLicenseRawResponse()), NOTIFICAITON_ID_DEACTIVATION);
            }
        }
    }

    /**
     * Uses the platform info icon and big text style, so long texts such as server responses can
     * be read in full when the notification is expanded.
     */
    private void sendNotification(String title, String message, int id) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.notify(id, mBuilder.build());
    }

    private String buildNotificationMessage(String request, String response) {
        // Example: request "a" with a null response gives "REQ: a", a blank line, then "RESP:
        // Server communication failed".
        return new StringBuilder().append("REQ: ").append(request).append("\n\n")
                .append("RESP: ").append(response == null ? "Server communication failed" : response).toString();
    }
}
