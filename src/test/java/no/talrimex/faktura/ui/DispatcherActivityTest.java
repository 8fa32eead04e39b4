/*
 * Robolectric tests of the start-up dispatcher's routing. Without a session it sends the user to
 * SSO login, finishes itself and starts the install tracking service. With a session it sends the
 * user to the main screen and passes the incoming extras along. The tracking test runs the
 * recorded service by hand, waits on the tracking status stored in preferences, and checks the hit
 * counter and last request in the backend's "installTracking" area. The last test shows that an
 * operation run without a session sends its host screen back to the dispatcher with
 * ACCESS_TOKEN_EXPIRED set.
 */
package no.talrimex.faktura.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import no.talrimex.faktura.TestApplication;
import no.talrimex.faktura.TestSupport;
import no.talrimex.faktura.bc.PreferencesConnector;
import no.talrimex.faktura.bl.tracking.doubleclick.DoubleClickTrackService;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.operation.MobileSubscriptionOperation;
import no.talrimex.faktura.ui.login.SsoLoginActivity;
import no.talrimex.faktura.ui.main.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class DispatcherActivityTest {

    /**
     * Intent extras are looked up by exact string, so this must equal the app's key character for
     * character, or the extra checks in the main-screen test fail.
     */
    private static final String EXTRA_WIDGET_SUBSCRIPTION = "no.talrimex.faktura.ui.main.extra.SELECTED_SUBSCRIPTION ";

    @Test
    public void withoutTokenOpensLoginAndStartsInstallTracking() {
        // setup() runs create, start and resume, so the dispatcher's choice is already recorded
        // when it returns; no signedIn call here, so there is no token.
        DispatcherActivity dispatcher = Robolectric.buildActivity(DispatcherActivity.class).setup().get();

        Intent next = shadowOf(dispatcher).getNextStartedActivity();
        assertEquals(SsoLoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(dispatcher.isFinishing());
        // The tracking service is only recorded, not run, since Robolectric does not execute
        // started services.
        assertNotNull(startedService(DoubleClickTrackService.class));
    }

    @Test
    public void installTrackingSendsTheAdvertisingIdToTheAdHost() throws Exception {
        TestSupport.signedIn();
        DispatcherActivity dispatcher = Robolectric.buildActivity(DispatcherActivity.class).setup().get();

        // the tracking service runs as the system would: one hit on the ad host with the hashed advertising id
        JsonObject tracking = TestApplication.backend().area("installTracking");
        // Read before the service runs so the check below proves exactly one new hit, whatever
        // earlier tests sent.
        int hits = tracking.get("hits").getAsInt();
        // Building the service from the recorded intent and calling startCommand (flags 0, start
        // id 1) runs it as the system would.
        Robolectric.buildService(DoubleClickTrackService.class, startedService(DoubleClickTrackService.class))
                .create().startCommand(0, 1);
        // The hit is sent asynchronously, so the status is awaited until it leaves NOT_SENT before
        // it is asserted to be SENT.
        TestSupport.await(() -> PreferencesConnector.getInstance().getDoubleClickTrackStatus()
                != DoubleClickTrackService.DoubleClickTrackStatus.NOT_SENT);
        assertEquals(DoubleClickTrackService.DoubleClickTrackStatus.SENT, PreferencesConnector.getInstance().getDoubleClickTrackStatus());
        assertEquals(hits + 1, tracking.get("hits").getAsInt());
        // Reads the advertising id the same way, to rebuild the dc_muid value the service should
        // send.
        String id = AdvertisingIdClient.getAdvertisingIdInfo(dispatcher).getId();
        // String.matches needs the whole request to match; ord varies per request, so only its
        // digits are checked.
        assertTrue(tracking.get("last").getAsString().matches(
                "src=1000001;cat=install;type=android;dc_muid=" + md5(id) + ";ord=\\d+"));
    }

    @Test
    public void withValidTokenOpensMainScreenWithTheIncomingExtras() throws Exception {
        TestSupport.signedIn();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), DispatcherActivity.class)
                .putExtra(EXTRA_WIDGET_SUBSCRIPTION, "4790000001")
                .putExtra("ACCESS_TOKEN_EXPIRED", true);

        DispatcherActivity dispatcher = Robolectric.buildActivity(DispatcherActivity.class, start).setup().get();

        Intent next = shadowOf(dispatcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("4790000001", next.getStringExtra(EXTRA_WIDGET_SUBSCRIPTION));
        assertTrue(next.getBooleanExtra("ACCESS_TOKEN_EXPIRED", false));
    }

    @Test
    public void expiredTokenRestartsAtTheDispatcher() throws Exception {
        // A bare Activity with no session; the subscription request therefore fails as logged out.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        MobileSubscriptionOperation operation = new MobileSubscriptionOperation(
                new Operation.OperationContext(screen), null);

        // The operation may throw; if it does, the message must be "logged_out", and either way
        // the redirect below must have happened.
        try {
            operation.execute();
        } catch (Exception loggedOut) {
            assertEquals("logged_out", loggedOut.getMessage());
        }

        // The redirect is started from the activity given in the OperationContext.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(DispatcherActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("ACCESS_TOKEN_EXPIRED", false));
    }

    /**
     * Pops recorded services until one of the given class is found, so services started earlier
     * are consumed and skipped; an empty queue yields null and the loop fails with a
     * NullPointerException.
     */
    private static Intent startedService(Class<?> type) {
        Intent service;
        do {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!type.getName().equals(service.getComponent().getClassName()));
        return service;
    }

    private static String md5(String text) throws Exception {
        // BigInteger with signum 1 reads the digest as positive, and %032x pads it to 32 hex
        // digits so leading zero bytes are kept; getBytes uses the platform default charset.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
    }
}
