/*
 * Robolectric tests of single sign-on through the login activity's web view. Each test fills the
 * sign-in page through TestSupport and waits for the login activity to finish or show a dialog.
 * When no caller waits for a result, the token the backend issued is stored and the main screen
 * opens; when started for a result through the dispatcher, login only returns a result that the
 * dispatcher passes on. A wrong password or a forged code shows an error dialog and leaves the
 * user signed out on the login screen.
 */
package no.talrimex.faktura.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TestApplication;
import no.talrimex.faktura.TestSupport;
import no.talrimex.faktura.bl.UserManager;
import no.talrimex.faktura.ui.DispatcherActivity;
import no.talrimex.faktura.ui.main.MainActivity;
import no.talrimex.faktura.widget.WidgetConfigActivity;

@RunWith(RobolectricTestRunner.class)
public class SsoLoginActivityTest {

    @Test
    public void signInStoresTheTokenAndOpensTheMainScreen() throws Exception {
        DispatcherActivity dispatcher = Robolectric.buildActivity(DispatcherActivity.class).setup().get();
        // With nobody signed in, the dispatcher starts the login activity, and that intent builds
        // it here.
        SsoLoginActivity login = Robolectric.buildActivity(SsoLoginActivity.class,
                shadowOf(dispatcher).getNextStartedActivity()).setup().get();

        TestSupport.signInOnPage(webView(login), "ola.nordmann", "Sommer2024");

        TestSupport.await(login::isFinishing);
        String token = UserManager.getInstance().getAccessToken();
        // The stored access token must be one the backend issued and still keeps under auth
        // tokens.
        assertTrue(TestApplication.backend().area("auth").getAsJsonObject("tokens").has(token));
        // The main screen is built from the intent the login started, and loading is complete once
        // a subscription name appears.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        TestSupport.await(() -> TestSupport.texts(main.findViewById(R.id.main_fragment_container)).contains("Kontant 1 GB"));
    }

    @Test
    public void startedForAResultAnswersOkAfterTheSignIn() throws Exception {
        // as WidgetConfigActivity starts the dispatcher when nobody is logged in
        ActivityController<DispatcherActivity> controller = Robolectric.buildActivity(DispatcherActivity.class);
        DispatcherActivity dispatcher = controller.get();
        // The calling activity is set before setup so the dispatcher already sees a result-waiting
        // caller while its lifecycle runs.
        shadowOf(dispatcher).setCallingActivity(new ComponentName(dispatcher, WidgetConfigActivity.class));
        controller.setup();
        Intent toLogin = shadowOf(dispatcher).getNextStartedActivity();
        ActivityController<SsoLoginActivity> loginController = Robolectric.buildActivity(SsoLoginActivity.class, toLogin);
        // Marks the login as started for a result by the dispatcher, which makes it finish with a
        // result rather than open the main screen.
        shadowOf(loginController.get()).setCallingActivity(new ComponentName(dispatcher, DispatcherActivity.class));
        SsoLoginActivity login = loginController.setup().get();

        TestSupport.signInOnPage(webView(login), "ola.nordmann", "Sommer2024");

        TestSupport.await(login::isFinishing);
        // Started for a result, the login opens no other activity.
        assertNull(shadowOf(login).getNextStartedActivity());
        // Robolectric does not route results between activities, so the login's result code is
        // handed to the dispatcher by hand, which then finishes with RESULT_OK.
        shadowOf(dispatcher).receiveResult(toLogin, shadowOf(login).getResultCode(), null);
        assertTrue(dispatcher.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dispatcher).getResultCode());
    }

    @Test
    public void refusedSignInOrTokenRequestShowsTheErrorAndStaysOnLogin() throws Exception {
        SsoLoginActivity login = Robolectric.buildActivity(SsoLoginActivity.class).setup().get();
        // The page address is kept so the test can check that dismissing the error reloads it.
        String loginPage = webView(login).getUrl();

        // a wrong password: the sign-in page redirects to its error address
        TestSupport.signInOnPage(webView(login), "ola.nordmann", "Vinter2024");
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(login.getString(R.string.common_unknown_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dismissing the error loads the sign-in page again.
        assertEquals(loginPage, webView(login).getUrl());

        // a code the server never issued: the token request is refused with the server's message
        ShadowAlertDialog.reset();
        // Feeds the web view client a redirect carrying a code, as the sign-in page would, so the
        // token request is made with a code the backend never issued.
        shadowOf(webView(login)).getWebViewClient().shouldOverrideUrlLoading(webView(login), "http://localhost?code=forged");
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sign-in failed; please sign in again.", shadowOf(refused).getMessage());

        assertFalse(login.isFinishing());
        // After either failure no valid token is stored.
        assertFalse(UserManager.getInstance().hasValidAccessToken());
    }

    private static WebView webView(SsoLoginActivity login) {
        return login.findViewById(R.id.sso_login_webview);
    }
}
