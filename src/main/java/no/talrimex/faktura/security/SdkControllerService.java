/*
 * Runs as the engine's active protection service and turns its monitor events into user feedback.
 * It shows a scanning message when an install scan starts, refreshes the notification and opens
 * the alert screen on a detection, and refreshes it again when the scan completes; any other event
 * is only logged. startActiveProtection sets up the ongoing notification, hands this class to the
 * engine and then posts the general notification.
 */
package no.talrimex.faktura.security;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obdator.engine.ActiveProtection;

import no.talrimex.faktura.R;
import no.talrimex.faktura.ui.main.MainActivity;
import no.talrimex.faktura.ui.security.AntiVirusAlertActivity;
import no.talrimex.faktura.util.logging.Log;

/**
 * Active protection service that reacts to the monitor events defined in {@link com.obdator.engine.ActiveProtection}.
 */
public class SdkControllerService extends ActiveProtection {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// Ask the system to restart the service if it gets killed.
		return Service.START_STICKY;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			switch (getMonitorEventType(intent)) {
				case IS_SCAN_START:
					NotificationUtility.notifyAction(getString(R.string.security_scanning_new_software));
					break;
				case IS_DETECTION:
				case FSS_DETECTION:
					// The empty string lets NotificationUtility pick the text from the current
					// status, which shows the infection message once the malware count is nonzero.
					NotificationUtility.notifyAction("");
					Intent intAlert = new Intent(this, AntiVirusAlertActivity.class);
					// NEW_TASK is needed because the activity is started from a service context,
					// not from an activity.
					intAlert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intAlert);

					break;
				case IS_SCAN_COMPLETE:
					NotificationUtility.notifyAction("");
					break;
				default:
					// Log any other event together with its extras.
					String message = "";
					// Example: extras {k=v} give the log line "EVENT : k=v;", while no extras give
					// just "EVENT ".
					Bundle b = intent.getExtras();
					if (b != null) {
						message += ": ";
						for (String s : b.keySet()) {
							message += s + "=" + b.get(s) + ";";
						}
					}

					Log.d("EVENT " + message);
					break;
			}
		}
	}

	public static void startActiveProtection(Context context) {
		new OngoingNotification(context, R.drawable.notification_security_ok_s,
			context.getString(R.string.security_notification_title), context.getString(R.string.security_you_are_protected),
			context.getString(R.string.security_you_are_protected), MainActivity.class).setId(1);
		ActiveProtection.startActiveProtection(context, SdkControllerService.class, null);

		NotificationUtility.notifyAction(context.getString(R.string.security_you_are_protected), MainActivity.class);
	}
}
