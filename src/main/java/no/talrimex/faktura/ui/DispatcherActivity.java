/*
 * Entry activity that runs the start-up steps and then routes by login state. It has two modes,
 * chosen by whether a caller awaits a result. In result mode it either answers at once or runs the
 * login and relays its result code. Otherwise it forwards the launch extras to the main screen or
 * the login and finishes.
 */
package no.talrimex.faktura.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import no.talrimex.faktura.bl.DispatcherManager;
import no.talrimex.faktura.bl.UserManager;
import no.talrimex.faktura.bl.tracking.doubleclick.DoubleClickTrackService;
import no.talrimex.faktura.ui.login.SsoLoginActivity;
import no.talrimex.faktura.ui.main.MainActivity;

/**
 * Launcher: runs the start-up steps, then opens the login when there is no valid access token and
 * the main screen otherwise, passing on the extras it was started with (widget subscription, token
 * expiry). Started for a result, it logs in and answers RESULT_OK after a successful login.
 */
public class DispatcherActivity extends Activity {

    /**
     * Request code matched in onActivityResult to recognise the login's answer.
     */
    private static final int LOGIN_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DispatcherManager.getInstance().startApplication();
        // The service itself decides whether the tracking is due.
        DoubleClickTrackService.startTracking(this);

        boolean loggedIn = UserManager.getInstance().hasValidAccessToken();
        // getCallingActivity is non-null only when the activity was started with
        // startActivityForResult.
        if (getCallingActivity() != null) {
            if (loggedIn) {
                setResult(RESULT_OK);
                finish();
            } else if (savedInstanceState == null) {
                startActivityForResult(new Intent(this, SsoLoginActivity.class), LOGIN_REQUEST);
            }
            return;
        }

        Intent intent = new Intent(this, loggedIn ? MainActivity.class : SsoLoginActivity.class);
        // Copies every extra of the launch intent onto the forwarded intent.
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LOGIN_REQUEST) {
            // Relays the login's result code unchanged, so the caller sees RESULT_OK or a cancel
            // just as the login set it.
            setResult(resultCode);
            finish();
        }
    }
}
