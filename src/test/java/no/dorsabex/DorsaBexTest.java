/*
 * Checks the DorsaBex module against the "main" SharedPreferences file: values are stored as JSON
 * text strings, read one at a time or all at once, and removed. Results come back through
 * JsHost.Result, with value on success and code on rejection.
 */
package no.dorsabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.facebook.react.bridge.WritableNativeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import no.talrimex.faktura.JsHost;
import no.talrimex.faktura.JsHost.Result;
import no.talrimex.faktura.TelenorApplication;

@RunWith(RobolectricTestRunner.class)
public class DorsaBexTest {

    private final TelenorApplication app = (TelenorApplication) TelenorApplication.telenorApplicationInstance;

    @Test
    public void setGetGetAllAndRemoveWorkOnTheMainPreferences() throws Exception {
        DorsaBex dorsaBex = JsHost.module(app, JsHost.context(app), "DorsaBex");
        dorsaBex.setPreference("_selectedBackend", "\"atest\"");
        dorsaBex.setPreference("auth", "{}");

        Result one = new Result();
        dorsaBex.getPreference("auth", one);
        assertEquals("{}", one.value);
        // The value is also read straight from the preferences file, which shows the module writes
        // to "main" and not to a file of its own.
        assertEquals("{}", app.getSharedPreferences("main", Context.MODE_PRIVATE).getString("auth", null));

        Result all = new Result();
        dorsaBex.getPreferences(all);
        // The map returned by getPreferences holds every key in the file, so any key left over
        // from another write would break this equality.
        assertEquals(Map.of("_selectedBackend", "\"atest\"", "auth", "{}"), JsHost.values((WritableNativeMap) all.value));

        dorsaBex.removePreference("auth");
        Result removed = new Result();
        dorsaBex.getPreference("auth", removed);
        assertNull(removed.value);
    }

    @Test
    public void aValueThatIsNoStringRejectsGetAll() throws Exception {
        // An int written directly into the file stands for a value the module did not store;
        // getPreferences must then reject with the code "PreferencesModule".
        app.getSharedPreferences("main", Context.MODE_PRIVATE).edit().putInt("count", 3).commit();
        DorsaBex dorsaBex = JsHost.module(app, JsHost.context(app), "DorsaBex");

        Result all = new Result();
        dorsaBex.getPreferences(all);
        assertEquals("PreferencesModule", all.code);
    }
}
