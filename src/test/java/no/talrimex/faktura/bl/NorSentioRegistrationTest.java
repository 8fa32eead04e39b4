/*
 * Checks how the app registers with the campaign server: the device record, its push token, user
 * data, the opt-out state and whether a ranged beacon brings a campaign. All tests share the
 * NorSentioManager singleton and read what PinchServer recorded under the one pinch id from
 * PinchManager's stored preferences. Server-side effects are awaited with server.waitFor, which
 * takes a millisecond timeout. Effects delivered on Robolectric's paused main looper are awaited
 * with within, which advances that looper in steps of 100 ms.
 */
package no.talrimex.faktura.bl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.JsonElement;
import com.selsaren.library.activity.BluetoothEnableActivity;
import com.selsaren.library.manager.PinchManager;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TestApplication;
import no.talrimex.faktura.data.norsentio.UserData;
import no.talrimex.faktura.data.norsentio.UserState;
import no.talrimex.faktura.ui.welcome.PushNotificationFragment;
import no.talrimex.faktura.ui.welcome.WelcomeActivity;
import standin.PinchServer;

/** Registration with the campaign server, as the app's start and its screens make it. */
@RunWith(RobolectricTestRunner.class)
public class NorSentioRegistrationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PinchServer server = TestApplication.pinch();
    private final NorSentioManager norSentio = NorSentioManager.getInstance();
    /**
     * Read when the test object is built, before any step runs, so every server lookup in a test
     * is keyed by the id the library held at that point.
     */
    private final String pinchId = PinchManager.spManager.getPinchId();

    @Test
    public void startRegistersTheDeviceThenItsPushTokenAndTheUser() throws Exception {
        // the start's registerGcm: no push token stored yet, so the device now and GCM's id 30 seconds later
        norSentio.onResume();
        // waitFor takes milliseconds, so 10000 allows 10 s; the device record is JSON whose
        // BundleID and IDFA must equal the package name and this app's advertising id from Play
        // services.
        assertTrue(server.waitFor(() -> server.device(pinchId) != null, 10000));
        assertEquals(app.getPackageName(), server.device(pinchId).get("BundleID").getAsString());
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(app).getId(), server.device(pinchId).get("IDFA").getAsString());
        // Null at the moment the device appears, which shows that the token travels in a separate,
        // later request.
        assertNull(server.token(pinchId));

        // 40000 ms leaves 10 s of margin over the 30 s delay before the token is sent.
        assertTrue(server.waitFor(() -> server.token(pinchId) != null, 40000));
        String issued = PinchManager.spManager.getRegistrationId();
        assertTrue(issued.startsWith("APA91b"));
        assertEquals(issued, server.token(pinchId));

        // a later registration with the kept id, Bluetooth off: the server asks for it
        BluetoothAdapter.getDefaultAdapter().disable();
        // The reply to this registration is handled on the main looper, so within drives that
        // looper; 100 tenths gives BluetoothEnableActivity up to 10 s to be started.
        norSentio.pinchManager.registerGcm();
        assertTrue(within(() -> startedActivity(BluetoothEnableActivity.class), 100));

        norSentio.sendUserData(new UserData("Kari", "Nordmann"));
        assertTrue(server.waitFor(() -> server.userData(pinchId, "UserData") != null, 10000));
        assertEquals("Kari", server.userData(pinchId, "UserData").getAsJsonObject().get("firstName").getAsString());
    }

    @Test
    public void welcomePushPageOptsOutAndIn() throws Exception {
        // Off before both taps, so Bluetooth being on at the end can only come from one of them.
        BluetoothAdapter.getDefaultAdapter().disable();
        welcomePushPage(R.id.skip_button);
        // optedOut() is null until a UserState has arrived, and the null test must come first or
        // unboxing it would throw.
        assertTrue(server.waitFor(() -> optedOut() != null && optedOut(), 10000));
        assertTrue(norSentio.isOptOut());

        welcomePushPage(R.id.next_button);
        assertTrue(server.waitFor(() -> optedOut() != null && !optedOut(), 10000));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled()); // tried on accept only
    }

    @Test
    public void registrationRefusedForAnUnknownApp() throws Exception {
        // the start's two registrations (PinchManager.init and NorSentioManager each call registerGcm)
        assertTrue(server.waitFor(() -> server.received("/registerDevice", pinchId, true).size() == 2, 10000));
        // Set on the live manager so the very next requests carry it, without running init again.
        norSentio.pinchManager.appId = "unknown-app"; // the AppID the library sends, as init(context, appId, secret) sets it
        norSentio.pinchManager.registerGcm();
        norSentio.sendUserStatus(UserState.getCurrentInstance());
        assertTrue(server.waitFor(() -> server.received("/registerDevice", pinchId, false).size() == 1
                && server.received("/registerUserData", pinchId, false).size() == 1, 10000));
        assertNull(server.userData(pinchId, "UserState"));
    }

    @Test
    public void optOutStopsCampaignsForTheDevice() throws Exception {
        welcomePushPage(R.id.skip_button);
        assertTrue(server.waitFor(() -> optedOut() != null && optedOut(), 10000));
        seeSeededBeacon();
        // Opting out does not stop the beacon report itself, only the campaign; its absence is
        // checked over 10 tenths, about 1 s of looper time.
        assertTrue(server.waitFor(() -> server.received("/registerBeacons", pinchId, true).size() == 1, 10000));
        assertFalse(within(() -> norSentio.pinchManager.pinchGetCurrentCampaign() != null, 10));

        welcomePushPage(R.id.next_button);
        assertTrue(server.waitFor(() -> optedOut() != null && !optedOut(), 10000));
        seeSeededBeacon();
        assertTrue(within(() -> norSentio.pinchManager.pinchGetCurrentCampaign() != null, 100));
    }

    private Boolean optedOut() {
        JsonElement state = server.userData(pinchId, "UserState");
        return state == null ? null : state.getAsJsonObject().get("optedOut").getAsBoolean();
    }

    /** The welcome page for push notifications, as WelcomeActivity shows it, and a tap on one button. */
    private void welcomePushPage(int button) {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        PushNotificationFragment page = new PushNotificationFragment();
        // commitNow adds the fragment synchronously, so its view exists for the click below; a
        // plain commit would leave getView null at that point.
        welcome.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        page.getView().findViewById(button).performClick();
    }

    /** What BeaconDetector hands on when AltBeacon ranges the seeded beacon 1.5 m away. */
    private void seeSeededBeacon() {
        // The calculator is static and ignores txPower and rssi, so every beacon built afterwards
        // in this process ranges at 1.5 m.
        Beacon.setDistanceCalculator((txPower, rssi) -> 1.5);
        Beacon beacon = new Beacon.Builder().setId1("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6")
                .setId2("1").setId3("7").setRssi(-60).setTxPower(-59).build();
        // Handed straight to the manager's ranging callback, in a mutable list, with a region
        // whose identifiers are all null.
        norSentio.pinchManager.onBeaconsInRegion(new ArrayList<>(Arrays.asList(beacon)),
                new Region("PinchBeaconRegion", null, null, null));
    }

    private boolean startedActivity(Class<?> activity) {
        // getNextStartedActivity removes the intent from the queue, so each call from within sees
        // the next start, and a non-matching start is consumed.
        Intent next = shadowOf(app).getNextStartedActivity();
        return next != null && activity.getName().equals(next.getComponent().getClassName());
    }

    /** Runs the main looper (the server's replies arrive there) until the condition holds. */
    private static boolean within(BooleanSupplier condition, int tenthsOfASecond) {
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        // The condition is tested before any looper work, so one already true returns at once.
        // Each miss waits up to 100 ms for a posted message and runs what is due. After
        // tenthsOfASecond misses the method gives up; 100 misses is about 10 s.
        for (int tries = 0; !condition.getAsBoolean(); tries++) {
            if (tries == tenthsOfASecond) return false;
            looper.poll(100);
            looper.idle();
        }
        return true;
    }
}
