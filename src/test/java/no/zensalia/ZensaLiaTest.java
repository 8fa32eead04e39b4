package no.zensalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import no.talrimex.faktura.JsHost;
import no.talrimex.faktura.JsHost.Result;
import no.talrimex.faktura.MainActivity;
import no.talrimex.faktura.R;
import no.talrimex.faktura.TelenorApplication;
import unified.vpn.sdk.AFVpnService;
import unified.vpn.sdk.HydraResource;
import unified.vpn.sdk.UnifiedSdk;

/** The VPN bridge against the VPN SDK's stand-in (stubs/unified/vpn/sdk); state codes as ZensaLia sends them. */
@RunWith(RobolectricTestRunner.class)
public class ZensaLiaTest {

    private final TelenorApplication app = (TelenorApplication) TelenorApplication.telenorApplicationInstance;
    private ZensaLia zensaLia;
    private List<Object[]> events;

    @Before
    public void setUp() throws Exception {
        UnifiedSdk.clearInstances();
        JsHost.startVpnSdkProvider();
        ShadowVpnService.setPrepareResult(null); // the user has agreed to the app's VPN
        zensaLia = JsHost.module(app, JsHost.context(app), "ZensaLia");
        events = JsHost.events(zensaLia);
    }

    /**
     * By the parameter names, the first list holds the Wi-Fi SSIDs that get the VPN and the second
     * those that go without it. Every other argument is a fixed test value.
     */
    private Result configure(JavaOnlyArray vpnWifis, JavaOnlyArray noVpnWifis) {
        return call(p -> zensaLia.configureWithHostBaseURL("https://vpn.test.example", "carrier_1", "+4790000000", "icon", "partner",
                true, "", "9.9.9.9", vpnWifis, noVpnWifis, p));
    }

    /**
     * Callers read the Result at once, so they see only what the method settled before it
     * returned.
     */
    private Result call(java.util.function.Consumer<Result> method) {
        Result result = new Result();
        method.accept(result);
        return result;
    }

    /**
     * Fails the test if anything other than onVpnStateChanged was emitted or a timestamp is not
     * positive. The returned codes are therefore the whole state history since setUp, and each
     * call rebuilds the list from the start.
     */
    private List<Integer> states() {
        List<Integer> states = new ArrayList<>();
        for (Object[] event : events) {
            assertEquals("onVpnStateChanged", event[0]);
            assertTrue(((ReadableMap) event[1]).getDouble("timestamp") > 0);
            states.add(((ReadableMap) event[1]).getInt("state"));
        }
        return states;
    }

    /**
     * Makes the active network a connected Wi-Fi with this SSID through the ConnectivityManager
     * and WifiManager shadows. Tests that never call it stay on Robolectric's default network,
     * which theNetworkListDecidesWhereTheVpnPauses treats as mobile data.
     */
    private void onWifi(String ssid) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    /**
     * Both the Wi-Fi notification and the blocked-resource alert are read under id 1, so the alert
     * replaces the earlier notification.
     */
    private Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    /**
     * Resolves the saved intent of the notification's PendingIntent to the class name of the
     * activity it would open.
     */
    private String openedBy(Notification notification) {
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        return app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
    }

    /**
     * With no configure there is no SDK instance: login resolves false, start settles with a null
     * value instead of staying pending, and no state is emitted.
     */
    @Test
    public void beforeConfigureThereIsNoSdkToAsk() {
        assertFalse(zensaLia.isLoggedIn());
        assertEquals(false, call(p -> zensaLia.loginWithToken("token", p)).value);
        Result start = call(p -> zensaLia.startWithLocationCode("no", p));
        assertTrue(start.settled);
        assertNull(start.value);
        assertNull(call(zensaLia::getCarrierId).value);
        assertTrue(events.isEmpty());
    }

    @Test
    public void configureSettlesReportsTheStateEnablesTheVpnServiceAndCreatesTheChannel() {
        // Configure alone emits exactly one state, 5. The profile counts as installed because
        // setUp left VPN preparation with nothing for the user to agree to.
        assertEquals(true, configure(JavaOnlyArray.of("Cafe"), new JavaOnlyArray()).value);

        assertEquals(List.of(5), states());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, AFVpnService.class)));
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                app.getSystemService(NotificationManager.class).getNotificationChannel("important").getImportance());
        assertEquals("carrier_1", call(zensaLia::getCarrierId).value);
        assertFalse(((String) call(zensaLia::getDeviceIdentifier).value).isEmpty());
        assertTrue(zensaLia.isProfileInstalled());
        assertEquals(true, call(zensaLia::installProfile).value);
    }

    @Test
    public void startOnAVpnWifiConnectsNotifiesAndStops() {
        configure(JavaOnlyArray.of("Cafe"), new JavaOnlyArray());
        onWifi("Cafe");
        assertEquals(true, call(p -> zensaLia.loginWithToken("vpn-token", p)).value);
        assertTrue(zensaLia.isLoggedIn());

        // Taken before the start, so the reported start timestamp, in epoch milliseconds, can be
        // bounded on both sides.
        long before = System.currentTimeMillis();
        assertEquals("no", call(p -> zensaLia.startWithLocationCode("no", p)).value);
        assertEquals(List.of(5, 1, 1, 1, 2), states());
        double started = (double) call(zensaLia::getStartVpnTimestamp).value;
        assertTrue(started >= before && started <= System.currentTimeMillis());
        assertEquals(app.getString(R.string.safe_wifi_notification_title), notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(), openedBy(notification()));

        UnifiedSdk.getInstance().getVpn().reportResource("ads.example", HydraResource.ResourceAct.BLOCK);
        Notification blocked = notification();
        assertEquals(app.getString(R.string.safe_fireshield_alert_notification_title), blocked.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shadowOf(blocked.contentIntent).getSavedIntent().getDataString().endsWith("://safe-surf-warning-page?blockedItem=ads.example"));
        assertEquals(MainActivity.class.getName(), openedBy(blocked));

        assertEquals(true, call(zensaLia::stop).value);
        assertEquals(List.of(5, 1, 1, 1, 2, 3, 5), states());
        assertEquals(0.0, call(zensaLia::getStartVpnTimestamp).value);
    }

    @Test
    public void theNetworkListDecidesWhereTheVpnPauses() {
        configure(JavaOnlyArray.of("Cafe"), new JavaOnlyArray());
        call(p -> zensaLia.loginWithToken("vpn-token", p));
        call(p -> zensaLia.startWithLocationCode("no", p));
        // Only the last state is compared here; the earlier codes from configure and start are not
        // checked.
        assertEquals("on mobile data", 4, (int) states().get(states().size() - 1));
        call(zensaLia::stop);

        // Moving Cafe from the VPN list to the no-VPN list while connected to Cafe ends on the
        // same code, 4, as mobile data.
        onWifi("Cafe");
        assertEquals(true, call(p -> zensaLia.updateNetworkList(new JavaOnlyArray(), JavaOnlyArray.of("Cafe"), p)).value);
        call(p -> zensaLia.startWithLocationCode("no", p));
        assertEquals("on a Wi-Fi without VPN", 4, (int) states().get(states().size() - 1));
    }

    @Test
    public void anEmptyTokenLogsInAnonymouslyAndLogoutStopsTheVpnAndTheEvents() {
        configure(JavaOnlyArray.of("Cafe"), new JavaOnlyArray());
        onWifi("Cafe");
        assertEquals(true, call(p -> zensaLia.loginWithToken("", p)).value);
        assertTrue(zensaLia.isLoggedIn());
        call(p -> zensaLia.startWithLocationCode("no", p));
        // Counted after the start, so logout must emit nothing further, even though it also stops
        // the VPN and clears the start timestamp.
        int reported = events.size();

        assertEquals(true, call(zensaLia::logout).value);
        assertFalse(zensaLia.isLoggedIn());
        assertEquals(0.0, call(zensaLia::getStartVpnTimestamp).value);
        assertEquals(reported, events.size());
    }

    @Test
    public void withoutTheVpnPermissionInstallAndStartAreRefused() {
        configure(JavaOnlyArray.of("Cafe"), new JavaOnlyArray());
        call(p -> zensaLia.loginWithToken("vpn-token", p));
        // Set after configure and login, so only installProfile and start see the missing
        // permission. A non-null prepare intent means the user must still agree.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PERMISSION"));

        assertFalse(zensaLia.isProfileInstalled());
        assertEquals("VPN_PERMISSION_ERROR", call(zensaLia::installProfile).code);
        // installProfile also launches the prepare intent so the user can agree.
        assertEquals("android.net.vpn.PERMISSION", shadowOf(app).getNextStartedActivity().getAction());

        Result start = call(p -> zensaLia.startWithLocationCode("no", p));
        assertNotNull(start.error);
        // The refused start emits 1 twice and returns to 5 without reaching 2. It leaves exactly
        // one vpn_error_ file in the app's files directory.
        assertEquals(List.of(5, 1, 1, 5), states());
        File[] errors = app.getFilesDir().listFiles((dir, name) -> name.startsWith("vpn_error_"));
        assertEquals(1, errors.length);
    }
}
