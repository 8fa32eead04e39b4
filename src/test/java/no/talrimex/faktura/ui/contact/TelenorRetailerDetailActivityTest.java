/*
 * Robolectric tests of the retailer detail screen, opened through open() with a RETAILER_ID extra
 * after signing in, and waiting until the name field has text because details load asynchronously.
 * The map fragment is reached through map(), and its markers are read as text views whose left
 * drawable tells selected from plain. One test checks the details, markers, camera, the call, mail
 * and map actions, and that tapping another marker swaps the details in place; one checks how
 * edited backend data is shown; one checks that the user's location appears only with location
 * permission.
 */
package no.talrimex.faktura.ui.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.gson.JsonObject;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TestApplication;
import no.talrimex.faktura.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class TelenorRetailerDetailActivityTest {

    /**
     * Set by open() and replaced on each call, so the helpers always act on the most recently
     * opened screen.
     */
    private TelenorRetailerDetailActivity screen;

    @After
    public void reseed() throws Exception {
        // The hours test edits a store in the shared backend state, so the state is reset after
        // every test.
        TestApplication.backend().reset();
    }

    @Test
    public void showsTheStoreOnTheMapOfAllStoresAndCallsMailsAndOpensMaps() throws Exception {
        // Id 103 is the Bergen store.
        open(103L);

        // The postcode and city share one text, with the region on a line of its own after them.
        assertEquals(Arrays.asList("Talrimex Bergen Galleriet", "Opening hours", "Mon-Fri 9-21, Sat 9-18", "Address",
                "Torgallmenningen 8", "5014 BERGEN", "Vestland", "Call", "Send e-mail"),
                TestSupport.texts(screen.findViewById(R.id.retailer_detail_data_container)));
        // The map shows every store in name order, not only the opened one.
        assertEquals(Arrays.asList("Mobilpartner Tromsø", "Talrimex Bergen Galleriet", "Talrimex Oslo City",
                "Talrimex Storo", "Talrimex Trondheim Torg"), TestSupport.texts(markers()));
        // Bergen is second in name order, so marker 1 gets the selected icon and marker 2 the
        // plain one.
        assertEquals(R.drawable.marker_selected_telenor_retailer, icon(marker(1)));
        assertEquals(R.drawable.marker_telenor_retailer, icon(marker(2)));
        CameraPosition camera = map().getMap().getCameraPosition();
        // The camera centres on the opened store's latitude at zoom 14.
        assertEquals(60.3925, camera.target.latitude, 1e-9);
        assertEquals(14f, camera.zoom, 0f);

        Intent call = tap(R.id.retailer_detail_call);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("55000103", call.getData().getSchemeSpecificPart());
        // The mail button's started intent wraps the actual send intent in its EXTRA_INTENT extra,
        // which is unwrapped here.
        Intent mail = tap(R.id.retailer_detail_email).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("galleriet@butikk.example.no", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        shadowOf(screen).clickMenuItem(R.id.retailer_detail_google_maps);
        assertEquals("geo:60.3925,5.3241?q=60.3925,5.3241(Talrimex Bergen Galleriet)",
                shadowOf(screen).getNextStartedActivity().getDataString());

        // another store's marker: its details, highlighted
        marker(3).performClick();
        // Tapping a marker replaces the details on the same screen, recentres the camera and
        // switches the call number to that store's.
        assertEquals("Talrimex Storo", text(R.id.retailer_detail_retailer_name));
        assertEquals("Vitaminveien 7", text(R.id.retailer_detail_address_address));
        assertEquals(R.drawable.marker_selected_telenor_retailer, icon(marker(3)));
        assertEquals(59.946, map().getMap().getCameraPosition().target.latitude, 1e-9);
        assertEquals("22000102", tap(R.id.retailer_detail_call).getData().getSchemeSpecificPart());
    }

    @Test
    public void hoursAsGivenAndMissingAddressPartsOrMailLeftOut() throws Exception {
        // Entry 3 of the stores array is the Trondheim store, opened below as id 104.
        JsonObject trondheim = TestApplication.backend().state().getAsJsonArray("stores").get(3).getAsJsonObject();
        trondheim.addProperty("openingHours", "Mon-Fri 10-20\nSat 10-18\nSun closed");
        trondheim.remove("postCode");
        trondheim.addProperty("emailAddress", "");
        open(104L);

        // The hours text keeps its line breaks, and without a postCode the whole postcode-and-city
        // line is left out, not only the code.
        assertEquals(Arrays.asList("Talrimex Trondheim Torg", "Opening hours", "Mon-Fri 10-20\nSat 10-18\nSun closed",
                "Address", "Kongens gate 11", "Trøndelag", "Call", "Send e-mail"),
                TestSupport.texts(screen.findViewById(R.id.retailer_detail_data_container)));
        assertTrue(screen.findViewById(R.id.retailer_detail_call).isEnabled());
        // The mail button stays visible but is disabled when the address is an empty string.
        assertFalse(screen.findViewById(R.id.retailer_detail_email).isEnabled());
    }

    @Test
    public void mapShowsTheUsersLocationOnlyWithLocationPermission() throws Exception {
        open(101L);
        assertFalse(TestSupport.texts(map().getView()).contains("My location"));

        // The permission is checked as the screen opens, so the screen is opened a second time
        // after granting it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        open(101L);
        assertTrue(TestSupport.texts(map().getView()).contains("My location"));
    }

    private void open(long retailerId) throws Exception {
        TestSupport.signedIn();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), TelenorRetailerDetailActivity.class)
                .putExtra("RETAILER_ID", retailerId);
        screen = Robolectric.buildActivity(TelenorRetailerDetailActivity.class, start).setup().get();
        // The name field is empty until the details arrive, so its non-empty text marks the end of
        // loading.
        TestSupport.await(() -> text(R.id.retailer_detail_retailer_name).length() > 0);
    }

    private TelenorRetailerDetailMapFragment map() {
        return (TelenorRetailerDetailMapFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.retailer_detail_map_container);
    }

    /** The stand-in map's marker list: its view holds a scroll view around the list. */
    private ViewGroup markers() {
        return (ViewGroup) ((ViewGroup) ((ViewGroup) map().getView()).getChildAt(0)).getChildAt(0);
    }

    private TextView marker(int index) {
        return (TextView) markers().getChildAt(index);
    }

    private static int icon(TextView marker) {
        // Index 0 of the compound drawables is the left one; its source resource id tells the
        // selected icon from the plain one.
        return shadowOf(marker.getCompoundDrawables()[0]).getCreatedFromResId();
    }

    private Intent tap(int id) {
        screen.findViewById(id).performClick();
        // Returns null when the click started no activity.
        return shadowOf(screen).getNextStartedActivity();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
