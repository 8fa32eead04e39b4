/*
 * Runs the campaign library inside the app through the NorSentioManager that the app's start
 * created, and checks each way a campaign arrives and is shown. Campaigns come either from beacon
 * events, played by calling the AltBeacon notifiers registered with BeaconManager, or from a GCM
 * push that is built and AES-encrypted here and delivered as the RECEIVE broadcast. Each test then
 * waits, on the main looper or on PinchServer, for a result. That result is the current campaign,
 * status reports recorded by the server, ChatHeadService starts, the bubble windows that service
 * adds, or the campaign section of a Screen fragment.
 */
package no.talrimex.faktura.bl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.selsaren.library.activity.CampaignActivity;
import com.selsaren.library.activity.PermissionActivity;
import com.selsaren.library.api.dto.beacon.Campaign;
import com.selsaren.library.event.GCMEvent;
import com.selsaren.library.gcm.GCMIntentService;
import com.selsaren.library.listener.PinchEventListener;
import com.selsaren.library.manager.PinchManager;
import com.selsaren.library.service.ChatHeadService;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TestApplication;
import no.talrimex.faktura.ui.DispatcherActivity;
import no.talrimex.faktura.ui.common.NorSentioFragment;
import standin.PinchServer;

/** Beacon campaigns as the app runs them: NorSentioManager made by the app's start. */
@RunWith(RobolectricTestRunner.class)
public class NorSentioCampaignTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PinchServer server = TestApplication.pinch();
    private final NorSentioManager norSentio = NorSentioManager.getInstance();
    /**
     * The id under which the server records this device's requests; the region check and
     * statuses() filter by it.
     */
    private final String pinchId = PinchManager.spManager.getPinchId();
    /**
     * Set by showScreen so that a test can pause and resume the screen's activity, as the expiry
     * test does.
     */
    private ActivityController<FragmentActivity> host;

    @Test
    public void beaconRangingAndRegionEventsReachTheServerAndBringItsCampaign() throws Exception {
        // Granted before start. The library still starts its PermissionActivity on first start,
        // and that activity is built below so it runs with the permissions already present.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        norSentio.start();
        // first start: the library asks for the location permission, granted here
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), ask.getComponent().getClassName());
        Robolectric.buildActivity(PermissionActivity.class, ask).setup();

        BeaconManager beacons = BeaconManager.getInstanceForApplication(app);
        // A region identified by its name with all ids null; the monitoring notifiers are then
        // called directly, as AltBeacon calls them on entering.
        Region region = new Region("PinchBeaconRegion", null, null, null);
        for (MonitorNotifier notifier : beacons.getMonitoringNotifiers()) notifier.didEnterRegion(region);
        // waitFor polls the server for up to 10000 ms. Exactly one region registration must
        // arrive, together with an EnteredRegion event.
        assertTrue(server.waitFor(() -> server.received("/registerBeaconRegion", pinchId, true).size() == 1
                && server.events().contains("EnteredRegion"), 10000));
        // StateInside true shows that the registration reported being inside the region.
        assertTrue(server.received("/registerBeaconRegion", pinchId, true).get(0).get("StateInside").getAsBoolean());

        // Ranging the seeded beacon at 1.5 m is what brings norsentio-demo-1 from the server as
        // the current campaign.
        range(beacons, region, 1.5);
        await(() -> norSentio.pinchManager.pinchGetCurrentCampaign() != null);
        assertEquals("norsentio-demo-1", norSentio.pinchManager.pinchGetCurrentCampaign().getMessageId());
        // The statuses 6 and 0 must both have been reported for the campaign; containsAll ignores
        // order and repeats.
        assertTrue(server.waitFor(() -> statuses("norsentio-demo-1").containsAll(Arrays.asList(6, 0)), 10000));
        assertEquals("norsentio-demo-1", campaignOf(startedService(ChatHeadService.ACTION_START)).getMessageId());
    }

    @Test
    public void pushedCampaignsBecomeCurrentAndShowAsTheirViewTypeSays() throws Exception {
        // 600 seconds of expiry keeps the campaign current for the rest of the test.
        push(campaign("push-1", 600));
        await(() -> norSentio.pinchManager.pinchGetCurrentCampaign() != null);
        assertEquals("push-1", norSentio.pinchManager.pinchGetCurrentCampaign().getMessageId());
        assertTrue(server.waitFor(() -> statuses("push-1").containsAll(Arrays.asList(6, 0)), 10000));
        assertEquals("push-1", campaignOf(startedService(ChatHeadService.ACTION_START)).getMessageId()); // its bubble

        // view type 3: the campaign page opens outside the app
        push(campaign("push-2", 600).replace("\"ViewType\":1", "\"ViewType\":3"));
        // Gson writes campaign() without spaces, so the plain text replace above turns the view
        // type into 3. The one-element array lets the lambda store the start it found.
        Intent[] page = new Intent[1];
        await(() -> (page[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, page[0].getAction());
        assertEquals("https://example.com/push/push-2", page[0].getDataString());
    }

    @Test
    public void campaignBubbleOfTheScreenFollowsTheCampaign() throws Exception {
        // GONE at first, since no campaign is current when the screen appears.
        Screen screen = showScreen();
        assertEquals(View.GONE, screen.section.getVisibility());

        push(campaign("bubble-1", 600));
        await(() -> screen.section.getVisibility() == View.VISIBLE);
        assertEquals("Push offer", screen.title.getText().toString());

        // The click goes to the default listener set in onCreateView, which starts
        // CampaignActivity with the campaign; the server then records status 1.
        screen.section.performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(CampaignActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("bubble-1", campaignOf(open).getMessageId());
        assertTrue(server.waitFor(() -> statuses("bubble-1").contains(1), 10000));
    }

    @Test
    public void campaignScreenReportsOpenedClosedAndDeleted() throws Exception {
        // The wrapper must be in place before the push, or the Received event is missed.
        List<String> events = listenerEvents();
        Screen screen = showScreen();
        push(campaign("screen-1", 600));
        await(() -> screen.section.getVisibility() == View.VISIBLE);
        norSentio.openCampaign();
        Intent open = shadowOf(app).getNextStartedActivity();

        // The same intent is built into two screens: closing the first leaves the campaign
        // current, and deleting from the second removes it.
        CampaignActivity shown = Robolectric.buildActivity(CampaignActivity.class, open).setup().get();
        assertEquals("https://example.com/push/screen-1", shadowOf(shown.<android.webkit.WebView>findViewById(
                R.id.norsentio_campaign_web)).getLastLoadedUrl());
        // Close finishes the screen but keeps the campaign, so it can be opened again.
        shown.findViewById(R.id.norsentio_campaign_close).performClick();
        assertTrue(shown.isFinishing());
        assertNotNull(norSentio.pinchManager.pinchGetCurrentCampaign());

        CampaignActivity again = Robolectric.buildActivity(CampaignActivity.class, open).setup().get();
        again.findViewById(R.id.norsentio_campaign_delete).performClick();
        assertNull(norSentio.pinchManager.pinchGetCurrentCampaign());
        // The section only hides once the main looper runs what the delete posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, screen.section.getVisibility());
        // One entry per event, in order: Received from the push, then two opens, with the close
        // between them and the delete last.
        assertEquals(Arrays.asList("Received", "Opened", "Closed", "Opened", "Deleted"), events);
    }

    @Test
    public void chatHeadServiceShowsBubbleAndNotificationAndOpensTheCampaign() throws Exception {
        norSentio.onResume();
        push(campaign("head-1", 600));
        await(() -> norSentio.pinchManager.pinchGetCurrentCampaign() != null);
        Intent start = startedService(ChatHeadService.ACTION_START);
        // The ChatHeadService start found after the push is run by hand, with no flags and start
        // id 1.
        ServiceController<ChatHeadService> head = Robolectric.buildService(ChatHeadService.class, start).create().startCommand(0, 1);

        // get(0) needs this service's notification to be the first one posted in the test.
        Notification note = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("Push offer text", shadowOf(note).getContentText());
        Intent tapped = shadowOf(note.contentIntent).getSavedIntent(); // the app's URL scheme
        assertEquals(DispatcherActivity.class.getName(),
                app.getPackageManager().resolveActivity(tapped, 0).activityInfo.name);
        // The service has added exactly one window, its bubble.
        assertEquals(1, windows(head.get()).size());

        // A down then an up at the same point is a tap on the bubble, which opens the campaign and
        // takes the bubble away.
        tap(windows(head.get()).get(0));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(CampaignActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(windows(head.get()).isEmpty());
        assertTrue(server.waitFor(() -> statuses("head-1").contains(1), 10000));

        // Idled so that the open's posted work finishes before the close.
        shadowOf(Looper.getMainLooper()).idle();
        norSentio.pinchManager.pinchCloseCampaign(); // as the campaign screen's close: the bubble is back
        assertEquals(1, windows(head.get()).size());
        // Deleting takes the bubble away and does not bring it back.
        norSentio.deleteCampaign();
        assertTrue(windows(head.get()).isEmpty());
        head.destroy();
    }

    @Test
    public void campaignExpiresAfterItsSeconds() throws Exception {
        Screen screen = showScreen();
        // One second of expiry, so the two seconds of looper time below pass it.
        push(campaign("expire-1", 1));
        await(() -> screen.section.getVisibility() == View.VISIBLE);
        ServiceController<ChatHeadService> head = Robolectric.buildService(ChatHeadService.class,
                startedService(ChatHeadService.ACTION_START)).create().startCommand(0, 1);
        // Counted while the bubble is shown, so that expiry can be checked as exactly one window
        // fewer.
        int windowsWithBubble = windows(head.get()).size();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the bubble's expiry timer
        assertTrue(server.waitFor(() -> statuses("expire-1").contains(5), 10000));
        assertEquals(windowsWithBubble - 1, windows(head.get()).size());
        // Expiry also empties the beacon data the library stores.
        assertEquals("", PinchManager.spManager.getBeaconData());
        await(() -> norSentio.pinchManager.pinchGetCurrentCampaign() == null); // expiry is wall-clock time
        // The section is checked again on resume, and the idle below runs what resume posted.
        host.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, screen.section.getVisibility());
        head.destroy();
    }

    @Test
    public void eventsReachOnEventOnThePostingThreadAndTheScreenOnTheMainThread() throws Exception {
        // Registered on the library's static bus and unregistered in finally, so it does not
        // outlive this test.
        PushSubscriber subscriber = new PushSubscriber();
        PinchManager.eventBus.register(subscriber);
        Screen screen = showScreen();
        try {
            push(campaign("thread-1", 600));
            await(() -> subscriber.thread != null);
        } finally {
            PinchManager.eventBus.unregister(subscriber);
        }
        // The bus calls onEvent on the posting thread, which is the GCMIntentService worker named
        // here.
        assertEquals("IntentService[YOUR_GCM_SENDER_ID]", subscriber.thread.getName()); // the push's thread
        // NorSentioFragment sets its bubble on the main thread
        await(() -> screen.section.getVisibility() == View.VISIBLE);
    }

    public static class PushSubscriber {
        /**
         * volatile because it is written on the push's thread and read on the test thread.
         */
        volatile Thread thread;

        public void onEvent(GCMEvent event) {
            thread = Thread.currentThread();
        }
    }

    /** The campaign events the library hands to NorSentioManager's listener, which still gets them. */
    private List<String> listenerEvents() throws Exception {
        // listener is private in PinchManager, so it is read by reflection to keep hold of the
        // app's own listener.
        Field field = PinchManager.class.getDeclaredField("listener");
        field.setAccessible(true);
        PinchEventListener app = (PinchEventListener) field.get(norSentio.pinchManager);
        List<String> events = new ArrayList<>();
        // The wrapper records campaign events and then forwards every event to the original
        // listener, so the app behaves as before.
        norSentio.pinchManager.setListener((event, data) -> {
            // substring(20) drops the 20-character prefix "PinchEventOnCampaign", so
            // "PinchEventOnCampaignOpened" becomes "Opened".
            if (event.startsWith("PinchEventOnCampaign")) events.add(event.substring(20));
            app.onEvent(event, data);
        });
        return events;
    }

    /** A screen of the app with a campaign section (as SubscriptionFragment has). */
    public static class Screen extends NorSentioFragment {
        /**
         * The section is the fragment's root itself, with the title as its only child.
         */
        View section;
        TextView title;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, android.os.Bundle state) {
            FrameLayout root = new FrameLayout(getContext());
            title = new TextView(getContext());
            // Carries the id whose text the bubble-title assertion reads.
            title.setId(R.id.campaign_title);
            root.addView(title);
            section = root;
            // The section is registered with the fragment first, then given the default listener
            // that opens the campaign on click.
            setCampaignSection(section);
            setDefaultCampaignSectionListener();
            return root;
        }
    }

    private Screen showScreen() {
        // setup() brings the host to resumed, commitNow adds the fragment at once, and the idle
        // runs what the fragment's start posted.
        host = Robolectric.buildActivity(FragmentActivity.class).setup();
        Screen screen = new Screen();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * Campaign JSON as the pushes carry it: view type 1, expiry in seconds, bubble and both
     * notification flags on, titles in Norwegian and English, and a web page whose address ends in
     * the id.
     */
    private static String campaign(String id, int expireSeconds) {
        JsonObject c = new JsonObject();
        c.addProperty("MessageID", id);
        c.addProperty("ViewType", 1);
        c.addProperty("MessageExpireSeconds", expireSeconds);
        c.addProperty("ShowEventBubble", true);
        c.addProperty("ShowLocalNotification", true);
        c.addProperty("ShowCampOnReceiveNotification", true);
        c.addProperty("NotificationText", "Push offer text");
        c.addProperty("BubbleImage", "pinch_icon_favourits.png");
        c.addProperty("BubbleTitle_NO", "Pushtilbud");
        c.addProperty("BubbleTitle_EN", "Push offer");
        c.addProperty("CampaignWebUrl", "https://example.com/push/" + id);
        return c.toString();
    }

    /**
     * Plays GCM: its RECEIVE broadcast to the app with the campaign encrypted as pushes carry it;
     * the app's receiver hands it on, and the service it starts runs as the system would.
     */
    private void push(String campaignJson) throws Exception {
        // AES in CBC mode with PKCS5 padding, keyed with the UTF-8 bytes of the app's AppSecret
        // string, which must be 16, 24 or 32 bytes long.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Arrays.copyOf pads the IV string's bytes with zeros, or cuts them, to the 16 bytes that
        // CBC needs.
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(app.getString(R.string.AppSecret).getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(Arrays.copyOf("YOUR_AES_IV".getBytes(StandardCharsets.UTF_8), 16)));
        // NO_WRAP keeps the Base64 text on one line.
        String data = Base64.encodeToString(cipher.doFinal(campaignJson.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        // Sent only to this package, with the package as category; the encrypted campaign travels
        // in the pinchData extra.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .addCategory(app.getPackageName()).putExtra("pinchData", data));
        // Idling delivers the broadcast, after which the receiver's service start is the last one
        // recorded.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = shadowOf(app).getAllStartedServices();
        Intent message = started.get(started.size() - 1);
        assertEquals(GCMIntentService.class.getName(), message.getComponent().getClassName());
        // startCommand hands the intent to the IntentService's worker thread, so the campaign is
        // handled there and not on the test thread.
        Robolectric.buildService(GCMIntentService.class, message).create().startCommand(0, 1);
    }

    /** Plays AltBeacon's scanner: the seeded beacon at the given distance. */
    private static void range(BeaconManager beacons, Region region, double metres) {
        // The distance calculator is static, so from here on every beacon reports the given
        // distance whatever its rssi and tx power.
        Beacon.setDistanceCalculator((txPower, rssi) -> metres);
        Beacon beacon = new Beacon.Builder().setId1("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6")
                .setId2("1").setId3("7").setRssi(-60).setTxPower(-59).build();
        // Every registered ranging notifier gets the one-beacon list, as the scanner would deliver
        // it after a scan.
        for (RangeNotifier notifier : beacons.getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(Arrays.asList(beacon), region);
        }
    }

    private List<Integer> statuses(String messageId) {
        List<Integer> statuses = new ArrayList<>();
        // Only this device's campaign status posts are read, then filtered by message id, keeping
        // their order.
        for (JsonObject s : server.received("/registerCampaignStatus", pinchId, true)) {
            if (messageId.equals(s.get("MessageID").getAsString())) statuses.add(s.get("Status").getAsInt());
        }
        return statuses;
    }

    /** The next service start with the action (the push service's thread starts it). */
    private Intent startedService(String action) {
        // getNextStartedService consumes starts, so starts with another action are dropped while
        // waiting.
        Intent[] found = new Intent[1];
        // Awaited because the push service's thread makes the start, and the looper is idled
        // between tries.
        await(() -> {
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null && action.equals(next.getAction())) found[0] = next;
            return found[0] != null;
        });
        return found[0];
    }

    private static Campaign campaignOf(Intent intent) {
        return (Campaign) intent.getSerializableExtra(ChatHeadService.EXTRA_BEACON_DATA);
    }

    private static List<View> windows(Context service) {
        // The window manager's shadow lists the views added to it, which include the bubble.
        return ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private static void tap(View view) {
        // The up follows the down by 50 ms at the same point (10, 10), so the view sees a full
        // press and release.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** Runs the main looper (replies and pushes arrive there) until the condition holds. */
    private static void await(BooleanSupplier condition) {
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        // poll(100) waits up to 100 ms for a message and idle runs what is due; the assertion
        // fails after 100 rounds.
        for (int tries = 0; !condition.getAsBoolean(); tries++) {
            assertTrue("timed out", tries < 100);
            looper.poll(100);
            looper.idle();
        }
    }
}
