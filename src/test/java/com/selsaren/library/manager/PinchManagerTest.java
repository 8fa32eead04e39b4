package com.selsaren.library.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.selsaren.library.api.dto.beacon.Campaign;
import com.selsaren.library.listener.PinchEventListener;
import com.selsaren.library.service.ChatHeadService;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.PinchServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PinchManagerTest {

    private PinchServer server;
    private Application app;
    private final List<String> listenerEvents = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new PinchServer().start();
        app = RuntimeEnvironment.getApplication();
        PinchManager.spManager.init(app);
        PinchManager.spManager.setApiUrl(server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** As NorSentioManager's constructor does. */
    private PinchManager startPinch() {
        PinchManager pinch = new PinchManager();
        pinch.setDebug(false);
        pinch.setNotificationResId(android.R.drawable.stat_notify_chat);
        pinch.init(app);
        pinch.setWebViewMarginTop(30);
        pinch.setUrlScheme("norsentio://campaign");
        pinch.registerGcm();
        pinch.setListener(new PinchEventListener() {
            @Override
            public void onEvent(String eventName, String eventParams) {
                listenerEvents.add(eventName);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return pinch;
    }

    @Test
    public void initReportsApplicationLoaded() throws Exception {
        startPinch();

        assertTrue(server.waitFor(() -> server.events().contains("ApplicationLoaded"), 10000));
    }

    @Test
    public void beaconInRangeOfSeededCampaignBringsTheCampaign() throws Exception {
        PinchManager pinch = startPinch();
        Beacon.setDistanceCalculator((txPower, rssi) -> 1.5);
        Beacon beacon = new Beacon.Builder().setId1("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6")
                .setId2("1").setId3("7").setRssi(-60).setTxPower(-59).build();

        pinch.onBeaconsInRegion(new ArrayList<>(Arrays.asList(beacon)),
                new Region("PinchBeaconRegion", null, null, null));

        // Retrofit hands the reply to the main looper
        ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10000;
        while (pinch.pinchGetCurrentCampaign() == null && System.currentTimeMillis() < end) {
            looper.poll(end - System.currentTimeMillis());
            looper.idle();
        }
        Campaign campaign = pinch.pinchGetCurrentCampaign();
        assertNotNull(campaign);
        assertEquals("norsentio-demo-1", campaign.getMessageId());
        assertTrue(listenerEvents.contains("PinchEventOnCampaignReceived"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ChatHeadService.ACTION_START, started.getAction());
        assertEquals("norsentio-demo-1",
                ((Campaign) started.getSerializableExtra(ChatHeadService.EXTRA_BEACON_DATA)).getMessageId());
    }
}
