/*
 * Drives the app's four React Native modules from Java as the JS side would, one call after
 * another, and prints each call with its outcome instead of asserting anything. It first starts
 * the VPN SDK provider, grants VPN consent and resumes a MainActivity, so that modules needing a
 * current activity find one; JsHost then builds each module by name from the app's packages.
 * Promise-taking methods get a Result from call(), which records whether and how the promise
 * settled. The ZensaLia module's events go into a list that JsHost hands out before the calls, and
 * that list is printed at the end.
 */
package no.talrimex.faktura;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.tealium.core.Tealium;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import no.almetro.AlmeTro;
import no.dorsabex.DorsaBex;
import no.dradaren.DradaRen;
import no.talrimex.faktura.JsHost.Result;
import no.zensalia.ZensaLia;

/**
 * The README's React Native run: does the JS app's part on the modules that the packages of
 * TelenorApplication make, in the app's host (Robolectric) with the stand-ins of stubs/ (the VPN
 * SDK, the analytics service) and JsHost's shadows in place of the native runtime, and prints each
 * call with how it settled and the events JS receives. Left out of the test run (app/pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class ReactModulesRun {

    @Test
    public void run() throws Exception {
        // The running application, read through its static field; the cast holds because
        // TestApplication extends the app's application class.
        TelenorApplication app = (TelenorApplication) TelenorApplication.telenorApplicationInstance;
        JsHost.startVpnSdkProvider();
        ShadowVpnService.setPrepareResult(null); // the user has agreed to the app's VPN
        // create().start() gives an activity that onHostResume can take as the current host.
        // loginWithUrl later starts its browser intent from this activity, and the redirect comes
        // back through its onNewIntent.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().get();
        ReactApplicationContext context = JsHost.context(app);
        context.onHostResume(activity);

        AlmeTro almeTro = JsHost.module(app, context, "AlmeTro");
        print("AlmeTro.isInitialized()", almeTro.isInitialized());
        almeTro.trackEvent("app_open", JavaOnlyMap.of("screen", "home", "referrer", null));
        // The event is read back from the first entry of the "main" instance's queue, so this line
        // needs trackEvent to have queued the event and the queue to have been empty before.
        Tealium.Dispatch dispatch = Tealium.get("main").getQueue().get(0);
        print("AlmeTro.trackEvent(app_open)", "queued " + dispatch.event + " " + dispatch.data);

        DorsaBex dorsaBex = JsHost.module(app, context, "DorsaBex");
        dorsaBex.setPreference("onboarding_done", "true");
        print("DorsaBex.getPreference(onboarding_done)", call(p -> dorsaBex.getPreference("onboarding_done", p)));
        // getPreferences resolves with a native map; the cast and JsHost.values turn it into
        // something printable.
        Result all = call(dorsaBex::getPreferences);
        print("DorsaBex.getPreferences()", "resolved " + JsHost.values((WritableNativeMap) all.value));

        DradaRen dradaRen = JsHost.module(app, context, "DradaRen");
        print("DradaRen.getLanguage()", call(dradaRen::getLanguage));
        print("DradaRen.getSupportsEsim()", call(dradaRen::getSupportsEsim));
        // This call does not settle at once: it opens the authorize address and holds the promise
        // until a redirect to the callback scheme arrives. The next line shows it still pending.
        Result login = call(p -> dradaRen.loginWithUrl("https://id-test.provider.example/connect/authorize", "examplecarrier://login", p));
        print("DradaRen.loginWithUrl(...)", "opened " + shadowOf(activity).getNextStartedActivity().getDataString() + ", pending: " + !login.settled);
        // Delivering the redirect as a VIEW intent to the activity is what lets the pending login
        // settle, as the following print shows.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("examplecarrier://login?code=4711&state=e2e")));
        print("  redirect examplecarrier://login?code=4711&state=e2e", login);
        print("DradaRen.installEsim(...)", call(p -> dradaRen.installEsim("LPA:1$smdp.example$CODE", null, p)));

        ZensaLia zensaLia = JsHost.module(app, context, "ZensaLia");
        // The list fills as events are emitted, so it must be taken before the first call that can
        // emit one.
        List<Object[]> events = JsHost.events(zensaLia);
        print("ZensaLia.configureWithHostBaseURL(...)", call(p -> zensaLia.configureWithHostBaseURL("https://vpn.test.example",
                "carrier_1", "", "", "", false, "", "9.9.9.9", JavaOnlyArray.of("Cafe"), new JavaOnlyArray(), p)));
        print("ZensaLia.getCarrierId()", call(zensaLia::getCarrierId));
        print("ZensaLia.isProfileInstalled()", zensaLia.isProfileInstalled());
        // An empty token; the printed result shows how the module settles for it.
        print("ZensaLia.loginWithToken(\"\")", call(p -> zensaLia.loginWithToken("", p)));
        print("ZensaLia.startWithLocationCode(no)", call(p -> zensaLia.startWithLocationCode("no", p)));
        print("ZensaLia.getStartVpnTimestamp()", call(zensaLia::getStartVpnTimestamp));
        print("ZensaLia.stop()", call(zensaLia::stop));
        print("ZensaLia.logout()", call(zensaLia::logout));
        // Each event is an array whose first element is the event name and whose other elements
        // are its arguments, hence copyOfRange from index 1.
        for (Object[] event : events) {
            print("  event " + event[0], Arrays.toString(Arrays.copyOfRange(event, 1, event.length)));
        }
    }

    /**
     * Runs a promise-taking method with a fresh Result and returns that Result whether or not the
     * method settled it. The caller can then check settled later, as the login does.
     */
    private static Result call(Consumer<Result> method) {
        Result result = new Result();
        method.accept(result);
        return result;
    }

    private static void print(String call, Object result) {
        System.out.println(call + " -> " + result);
    }
}
