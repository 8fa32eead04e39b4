/*
 * Tests the DradaRen module's browser login, its URL opening, its eSIM and language queries, and
 * its eSIM install. A MainActivity is created before each test, and results are read from
 * JsHost.Result objects. Login settles only when MainActivity receives the redirect, while URL
 * opening resolves at once. The eSIM tests toggle the EuiccManager shadow and follow the
 * activation code from the module through the preferences to CarrierEuiccProvisioningService.
 */
package no.dradaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.service.euicc.ICarrierEuiccProvisioningService;
import android.service.euicc.IGetActivationCodeCallback;
import android.telephony.euicc.EuiccManager;

import androidx.browser.customtabs.CustomTabsIntent;

import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import no.talrimex.faktura.CarrierEuiccProvisioningService;
import no.talrimex.faktura.JsHost;
import no.talrimex.faktura.JsHost.Result;
import no.talrimex.faktura.MainActivity;
import no.talrimex.faktura.TelenorApplication;

@RunWith(RobolectricTestRunner.class)
public class DradaRenTest {

    private static final String LOGIN_URL = "https://id-test.provider.example/connect/authorize?client_id=app";

    private final TelenorApplication app = (TelenorApplication) TelenorApplication.telenorApplicationInstance;
    private final ReactApplicationContext context = JsHost.context(app);
    /**
     * The default locale is JVM-wide state, so it is saved here and restored in tearDown;
     * otherwise the locale set in the language test would leak into later tests.
     */
    private final Locale locale = Locale.getDefault();
    private DradaRen dradaRen;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        dradaRen = JsHost.module(app, context, "DradaRen");
        // Building MainActivity is what gives the module an activity to start intents from; the
        // test that needs none sets MainActivity.instance to null afterwards.
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    /**
     * Registers a Custom Tabs service in the shadow package manager so the module finds a Custom
     * Tabs browser. Without this call no such service resolves.
     */
    private void installChromeWithCustomTabs() throws Exception {
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        ComponentName chrome = new ComponentName("com.android.chrome", "com.android.chrome.CustomTabsService");
        packageManager.addServiceIfNotPresent(chrome);
        packageManager.addIntentFilterForService(chrome, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
    }

    @Test
    public void loginOpensACustomTabAndTheRedirectSettlesThePromise() throws Exception {
        installChromeWithCustomTabs();
        Result login = new Result();
        // With a Custom Tabs service present, the tab intent carries the session extra and the
        // result stays unsettled until the redirect arrives.
        dradaRen.loginWithUrl(LOGIN_URL, "examplecarrier://login", login);

        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(LOGIN_URL, tab.getDataString());
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        assertFalse(login.settled);

        // The redirect reaches MainActivity as a new VIEW intent; the full redirect URL, query
        // included, becomes the login result and the stored promise is cleared.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("examplecarrier://login?code=abc&state=e2e")));
        assertEquals("examplecarrier://login?code=abc&state=e2e", login.value);
        assertNull(MainActivity.loginPromise);
    }

    @Test
    public void loginWithoutChromeOpensTheBrowserAndRejectsWithoutOne() {
        Result login = new Result();
        dradaRen.loginWithUrl(LOGIN_URL, "examplecarrier://login", login);
        // Without a Custom Tabs service the login opens as a plain VIEW intent with no session
        // extra, and the promise is still kept on MainActivity for the redirect.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(LOGIN_URL, browser.getDataString());
        assertFalse(browser.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        assertSame(login, MainActivity.loginPromise);

        // With checkActivities on, Robolectric throws ActivityNotFoundException when no activity
        // resolves the intent, which the module reports as code "-2" while clearing the stored
        // promise.
        shadowOf(app).checkActivities(true);
        Result noBrowser = new Result();
        dradaRen.loginWithUrl(LOGIN_URL, "examplecarrier://login", noBrowser);
        assertEquals("-2", noBrowser.code);
        assertNull(MainActivity.loginPromise);
        Result open = new Result();
        dradaRen.openUrlSharingSystemBrowserContext("https://www.example.com/help", open);
        assertEquals("-2", open.code);
    }

    @Test
    public void openUrlOpensACustomTabAndResolvesAtOnce() {
        Result open = new Result();
        // No Custom Tabs service is installed here, yet the intent still carries the session
        // extra, and the result is true without waiting for anything.
        dradaRen.openUrlSharingSystemBrowserContext("https://www.example.com/help", open);
        assertEquals(true, open.value);
        assertTrue(shadowOf(activity).getNextStartedActivity().hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }

    @Test
    public void withoutTheActivityLoginAndOpenUrlReject() throws Exception {
        installChromeWithCustomTabs();
        // With no MainActivity instance, both calls reject with the code "UtilModule" and no login
        // promise is left behind.
        MainActivity.instance = null;
        Result login = new Result();
        dradaRen.loginWithUrl(LOGIN_URL, "examplecarrier://login", login);
        assertEquals("UtilModule", login.code);
        assertNull(MainActivity.loginPromise);
        Result open = new Result();
        dradaRen.openUrlSharingSystemBrowserContext("https://www.example.com/help", open);
        assertEquals("UtilModule", open.code);
    }

    @Test
    public void reportsEsimSupportAndLanguage() {
        Result before = new Result();
        dradaRen.getSupportsEsim(before);
        assertEquals(false, before.value);
        // eSIM support follows EuiccManager's enabled flag, which is false until the shadow sets
        // it.
        shadowOf(app.getSystemService(EuiccManager.class)).setIsEnabled(true);
        Result after = new Result();
        dradaRen.getSupportsEsim(after);
        assertEquals(true, after.value);

        // Only the language part of the default locale is returned: "nb" for nb_NO.
        Locale.setDefault(new Locale("nb", "NO"));
        Result language = new Result();
        dradaRen.getLanguage(language);
        assertEquals("nb", language.value);
    }

    @Test
    public void installEsimStartsTheActivationAndTheServiceHandsTheCodeToTheInstaller() throws Exception {
        shadowOf(app.getSystemService(EuiccManager.class)).setIsEnabled(true);
        // onHostResume gives the React context a current activity; the install needs one to start
        // the activation screen for a result.
        context.onHostResume(activity);
        Result install = new Result();
        // The second argument is passed as given; the result 2 and the started activation intent
        // are what the test checks.
        dradaRen.installEsim("LPA:1$smdp.example$CODE", "1234", install);

        assertEquals(2, install.value);
        Intent activation = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(EuiccManager.ACTION_START_EUICC_ACTIVATION, activation.getAction());
        // The default of true in the read means the assertion passes only if the module sets
        // EXTRA_USE_QR_SCANNER to false.
        assertFalse(activation.getBooleanExtra(EuiccManager.EXTRA_USE_QR_SCANNER, true));

        // Binding locally returns the service's own binder, so asInterface gives the stub itself
        // and the callback runs before getActivationCode returns.
        ICarrierEuiccProvisioningService service = ICarrierEuiccProvisioningService.Stub.asInterface(
                Robolectric.buildService(CarrierEuiccProvisioningService.class).create().get().onBind(new Intent()));
        List<String> codes = new ArrayList<>();
        service.getActivationCode(new IGetActivationCodeCallback.Stub() {
            @Override
            public void onSuccess(String activationCode) {
                codes.add(activationCode);
            }

            @Override
            public void onFailure() {
                codes.add(null);
            }
        });
        // onFailure would add null, so this equality proves exactly one success carrying the code
        // passed to installEsim.
        assertEquals(List.of("LPA:1$smdp.example$CODE"), codes);
    }

    @Test
    public void installEsimRejectsWithoutEuiccOrActivity() {
        Result noEuicc = new Result();
        dradaRen.installEsim("LPA:1$smdp.example$CODE", null, noEuicc);
        // With eUICC disabled, the install rejects with "-3".
        assertEquals("-3", noEuicc.code);

        shadowOf(app.getSystemService(EuiccManager.class)).setIsEnabled(true);
        Result noActivity = new Result();
        // onHostResume is not called in this test, so the context has no current activity and the
        // install rejects with "-5"; the code is still saved under pending_esim_activation_code in
        // "main".
        dradaRen.installEsim("LPA:1$smdp.example$CODE", null, noActivity);
        assertEquals("-5", noActivity.code);
        assertEquals("LPA:1$smdp.example$CODE", app.getSharedPreferences("main", Context.MODE_PRIVATE).getString("pending_esim_activation_code", null));
    }
}
