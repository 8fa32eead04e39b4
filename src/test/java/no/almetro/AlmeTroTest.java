/*
 * Checks the AlmeTro module's lifecycle with Tealium: it is initialised with the application,
 * queues events on the Tealium instance named "main" while initialised, and after destroy that
 * instance is gone and later events do not bring it back.
 */
package no.almetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyMap;
import com.tealium.core.Tealium;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import no.talrimex.faktura.JsHost;
import no.talrimex.faktura.TelenorApplication;

@RunWith(RobolectricTestRunner.class)
public class AlmeTroTest {

    @Test
    public void tracksEventsWhileStartedAndStopsOnDestroy() throws Exception {
        TelenorApplication app = (TelenorApplication) TelenorApplication.telenorApplicationInstance;
        AlmeTro almeTro = JsHost.module(app, JsHost.context(app), "AlmeTro");
        assertTrue("started with the app", almeTro.isInitialized());

        // The null entry must be dropped and the number kept as a double, which the first queued
        // dispatch checks; a null parameter map must give empty data.
        almeTro.trackEvent("screen_view", JavaOnlyMap.of("screen", "usage", "count", 2.0, "missing", null));
        almeTro.trackEvent("app_open", null);

        Tealium.Dispatch first = Tealium.get("main").getQueue().get(0);
        assertEquals("screen_view", first.event);
        assertEquals(Map.of("screen", "usage", "count", 2.0), first.data);
        assertEquals(Map.of(), Tealium.get("main").getQueue().get(1).data);

        almeTro.destroy();
        assertFalse(almeTro.isInitialized());
        assertNull(Tealium.get("main"));
        // Tracking after destroy must not create a new "main" instance; the second null check
        // proves it.
        almeTro.trackEvent("after_destroy", null);
        assertNull(Tealium.get("main"));
    }
}
