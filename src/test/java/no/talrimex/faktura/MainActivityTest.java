/*
 * Tests MainActivity, the activity that hosts the JavaScript app, and the eSIM provisioning
 * service it binds. The first test checks the manifest: the two deep links resolve to
 * MainActivity, and DispatcherActivity stays the only launcher. The next two drive the activity
 * only as far as create and start. They check how a redirect without data settles the static
 * pending login, and how launchArgs reach the "main" preferences only once JsHost reports the
 * React context as initialized. The last two check that the service is bound while the activity is
 * started, and that it hands out the stored activation code once.
 */
package no.talrimex.faktura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.service.euicc.ICarrierEuiccProvisioningService;
import android.service.euicc.IGetActivationCodeCallback;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import no.talrimex.faktura.ui.DispatcherActivity;

/**
 * The React Native MainActivity (deep links, login redirect, launchArgs seeding, eSIM service
 * binding) and the eSIM service. The activity goes no further than create and start (JsHost).
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The application instance the class keeps statically; the tests read its package manager,
     * preferences and ApplicationInfo flags through it, and register the service binder on its
     * shadow.
     */
    private final TelenorApplication app = (TelenorApplication) TelenorApplication.telenorApplicationInstance;

    @Test
    public void declaredForItsDeepLinksWhileTheLauncherStaysTheNativeApp() {
        PackageManager pm = app.getPackageManager();
        // Both the login redirect and the logout link must resolve to MainActivity; the link is
        // the assertion message, so a failure names the link that broke.
        for (String link : new String[]{"examplecarrier://login?code=1", "examplecarrier://logout"}) {
            // With CATEGORY_BROWSABLE added, only activities a browser may open for the link can
            // match.
            ResolveInfo info = pm.resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE), 0);
            assertEquals(link, MainActivity.class.getName(), info.activityInfo.name);
            // Single task means a redirect reaches the running instance through onNewIntent
            // instead of starting a second activity.
            assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.activityInfo.launchMode);
        }
        // Restricted to the app's own package, so launchers of other installed packages are not
        // counted.
        List<ResolveInfo> launchers = pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0);
        assertEquals(1, launchers.size());
        assertEquals(DispatcherActivity.class.getName(), launchers.get(0).activityInfo.name);
    }

    @Test
    public void aRedirectWithoutDataCancelsThePendingLogin() {
        // Created only; onNewIntent is then called directly on this instance.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        JsHost.Result login = new JsHost.Result();
        // loginPromise is static, so the pending result set here is the one the activity reads,
        // and a later test would see it unless the activity clears it.
        MainActivity.loginPromise = login;

        // A VIEW intent with no Uri is a redirect carrying no data: the login settles with code
        // "-1" and the promise is cleared, so no later redirect can settle it again.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW));
        assertEquals("-1", login.code);
        assertNull(MainActivity.loginPromise);
    }

    @Test
    public void launchArgsOfADebuggableBuildAreWrittenToTheMainPreferencesOnceTheJsContextIsUp() {
        Bundle args = new Bundle();
        args.putString("api_host", "https://api.test.example");
        args.putString("client_id", "e2e-client");
        args.putString("pkce", "verifier");
        args.putString("id_token", "id");
        args.putString("access_token", "access");
        args.putString("refresh_token", "refresh");
        // expiresIn is the only int argument; it feeds the expiry time checked below.
        args.putInt("expiresIn", 3600);
        args.putString("scope", "openid profile");
        SharedPreferences prefs = app.getSharedPreferences("main", Context.MODE_PRIVATE);
        // a release build takes none from whoever starts the activity
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        // With the debuggable flag cleared, even an initialized JS context afterwards writes no
        // "auth" entry.
        Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("launchArgs", args)).create();
        JsHost.reactContextInitialized(app, JsHost.context(app));
        assertNull(prefs.getString("auth", null));

        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // With the flag set, creating the activity alone still writes nothing; the write waits for
        // reactContextInitialized below.
        Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("launchArgs", args)).create();
        assertNull(prefs.getString("auth", null));

        // A lower bound for the expiry: with before = 1000, expiryTime must be at least 1000 +
        // 3600 = 4600.
        long before = System.currentTimeMillis();
        JsHost.reactContextInitialized(app, JsHost.context(app));
        JsonObject auth = JsonParser.parseString(prefs.getString("auth", null)).getAsJsonObject();
        assertEquals("access", auth.get("accessToken").getAsString());
        assertTrue(auth.get("expiryTime").getAsLong() >= before + 3600);
        // The config nests two objects: backendConfig.apiHost comes from api_host,
        // clientConfig.clientId from client_id, and loginRedirect is the login deep link without
        // its query.
        JsonObject config = auth.getAsJsonObject("config");
        assertEquals("https://api.test.example", config.getAsJsonObject("backendConfig").get("apiHost").getAsString());
        assertEquals("e2e-client", config.getAsJsonObject("clientConfig").get("clientId").getAsString());
        assertEquals("examplecarrier://login", config.getAsJsonObject("clientConfig").get("loginRedirect").getAsString());
        // The scopes go to a separate key, as a JSON object whose scopes field holds the scope
        // string unchanged.
        assertEquals("openid profile", JsonParser.parseString(prefs.getString("authScopesInfo", null)).getAsJsonObject().get("scopes").getAsString());
        // The selected backend is stored as a JSON string, hence the quotes inside the expected
        // value.
        assertEquals("\"atest\"", prefs.getString("_selectedBackend", null));
    }

    @Test
    public void bindsTheEsimServiceWhileStarted() {
        // A binder from a real service instance; registering it on the application's shadow makes
        // bindService for that component connect to it.
        IBinder binder = Robolectric.buildService(CarrierEuiccProvisioningService.class).create().get().onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CarrierEuiccProvisioningService.class), binder);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
        // Idling the main looper runs the posted connection callback, which sets
        // mProvisioningServiceBound before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().mProvisioningServiceBound);
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        // Stopping the activity must unbind the one connection made at start.
        controller.stop();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void theServiceHandsTheStoredActivationCodeOnceThenReportsFailure() throws Exception {
        // commit writes synchronously, so the code is stored before the service is created and
        // asked for it.
        app.getSharedPreferences("main", Context.MODE_PRIVATE).edit().putString("pending_esim_activation_code", "LPA:1$smdp.example$CODE").commit();
        // asInterface over a binder from the same process returns the stub object itself, so the
        // calls below reach the service directly.
        ICarrierEuiccProvisioningService service = ICarrierEuiccProvisioningService.Stub.asInterface(
                Robolectric.buildService(CarrierEuiccProvisioningService.class).create().get().onBind(new Intent()));
        // Collects each callback answer in call order, successes as the code and failures as
        // "failure".
        List<String> answers = new ArrayList<>();
        IGetActivationCodeCallback callback = new IGetActivationCodeCallback.Stub() {
            @Override
            public void onSuccess(String activationCode) {
                answers.add(activationCode);
            }

            @Override
            public void onFailure() {
                answers.add("failure");
            }
        };

        service.getActivationCode(callback);
        // The second request, this one by EID, comes after the code was handed out and must get a
        // failure.
        service.getActivationCodeForEid("89049032000000000000000000000001", callback);
        assertEquals(List.of("LPA:1$smdp.example$CODE", "failure"), answers);
    }
}
