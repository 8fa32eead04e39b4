/*
 * Robolectric tests of the contact screen opened from the main drawer. They cover the support
 * phone links at home and abroad, the web and social links, the closest retailer found from a
 * simulated location, the store map and full retailer list, and the cases where Play services are
 * missing or location is turned off. tap clicks a view and returns the intent it started, and text
 * reads a TextView. rows lays out a list so that all of its rows exist before their texts are
 * read.
 */
package no.talrimex.faktura.ui.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import no.talrimex.faktura.PlayServicesHost;
import no.talrimex.faktura.R;
import no.talrimex.faktura.TestSupport;
import no.talrimex.faktura.ui.main.MainActivity;
import no.talrimex.faktura.ui.main.SlidingMenuFragment;

@RunWith(RobolectricTestRunner.class)
public class ContactTelenorFragmentTest {

    private MainActivity main;

    @Test
    public void callsSupportInlandOrFromAbroadAndOpensShopAndSocialPages() throws Exception {
        openContact();

        // On the home network the numbers are dialled without a country prefix.
        assertEquals("82000000", tap(R.id.contact_us_mobile).getData().getSchemeSpecificPart());
        assertEquals("81000000", tap(R.id.contact_us_fixed_phone).getData().getSchemeSpecificPart());
        // a Swedish network: the user is abroad
        shadowOf(main.getSystemService(TelephonyManager.class)).setNetworkOperator("24001");
        Intent call = tap(R.id.contact_us_mobile);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // Abroad, the same numbers get the +47 prefix.
        assertEquals("+4782000000", call.getData().getSchemeSpecificPart());
        assertEquals("+4781000000", tap(R.id.contact_us_fixed_phone).getData().getSchemeSpecificPart());

        assertEquals("https://webshop-b.example/", tap(R.id.contact_us_telenor_webshop).getDataString());
        assertEquals("fb://page/94043399802", tap(R.id.contact_us_facebook).getDataString());
        // no Twitter app on the device: its web page
        assertEquals("https://twitter.com/example_brand_b", tap(R.id.contact_us_twitter).getDataString());
    }

    @Test
    public void mapOfAllStoresAndTheClosestRetailerToTheDevice() throws Exception {
        // the device, which lets the app see its location, is near Oslo S
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.9139);
        fix.setLongitude(10.7522);
        // The fix time is set to now so the fix is recent.
        fix.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
        openContact();

        TestSupport.await(() -> text(R.id.contact_us_closest_retailer_name).length() > 0);
        assertEquals("Talrimex Oslo City", text(R.id.contact_us_closest_retailer_name));
        // Distances under 1 km are shown in metres and larger ones in km, with one decimal at 3.8
        // km and none at 306 km.
        assertEquals("285 m", text(R.id.contact_us_closest_retailer_distance));
        assertEquals("Mon-Fri 10-21, Sat 10-20", text(R.id.contact_us_closest_retailer_open_times));
        // The retailer's id is passed to the next screen as RETAILER_ID.
        assertEquals(101L, tap(R.id.contact_us_closest_retailer).getLongExtra("RETAILER_ID", -1));
        // the map: every store, the closest in view
        ContactUsMapFragment map = (ContactUsMapFragment) fragment().getChildFragmentManager().findFragmentById(R.id.contact_us_map);
        assertEquals(Arrays.asList("Talrimex Oslo City", "Talrimex Storo", "Talrimex Bergen Galleriet",
                "Talrimex Trondheim Torg", "Mobilpartner Tromsø", "My location"), TestSupport.texts(map.getView()));
        // The camera is centred on the closest store, compared within 1e-9.
        assertEquals(59.9127, map.getMap().getCameraPosition().target.latitude, 1e-9);

        RetailerListActivity list = Robolectric.buildActivity(RetailerListActivity.class,
                tap(R.id.contact_us_view_all_retailers)).setup().get();
        ListView rows = list.findViewById(R.id.retailer_list_view);
        TestSupport.await(() -> rows.getAdapter() != null);
        // Each row gives three texts, name, address and distance, sorted nearest first; so the
        // fifth store, Tromsø, has its name at index 12 and its distance at 14.
        assertEquals(Arrays.asList("Talrimex Oslo City", "Stenersgata 1, 0154 OSLO", "285 m",
                "Talrimex Storo", "Vitaminveien 7, 0485 OSLO", "3.8 km",
                "Talrimex Bergen Galleriet", "Torgallmenningen 8, 5014 BERGEN", "306 km"), rows(rows).subList(0, 9));
        assertEquals("Mobilpartner Tromsø", rows(rows).get(12));
        assertEquals("1151 km", rows(rows).get(14));
    }

    @Test
    public void withoutPlayServicesGooglesDialogAndNoMap() throws Exception {
        // Set before the screen opens, since availability is checked when it starts.
        PlayServicesHost.setAvailable(false);
        openContact();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Google Play services"));
        assertEquals(View.GONE, main.findViewById(R.id.contact_us_map_container).getVisibility());
        // Without Play services the map fragment is never added, and its container is hidden.
        assertNull(fragment().getChildFragmentManager().findFragmentById(R.id.contact_us_map));
    }

    @Test
    public void locationServicesOffShowsTheSettingsNotice() throws Exception {
        // Location services are turned off, so the screen shows the settings notice instead of
        // using the location.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setLocationEnabled(false);
        openContact();

        assertTrue(TestSupport.texts(fragment().getView()).contains(
                main.getString(R.string.contact_us_user_location_disabled_in_settings_notice)));
    }

    private void openContact() throws Exception {
        TestSupport.signedIn();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) main.findViewById(R.id.sliding_menu_list))
                .performItemClick(null, SlidingMenuFragment.MENU_ITEM.CONTACT_US.ordinal(), 0);
        // The drawer click commits the fragment asynchronously, so the test waits until it exists
        // and is resumed.
        TestSupport.await(() -> fragment() != null && fragment().isResumed());
    }

    private ContactTelenorFragment fragment() {
        return (ContactTelenorFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    private Intent tap(int id) {
        main.findViewById(id).performClick();
        // Returns null if the click started no activity.
        return shadowOf(main).getNextStartedActivity();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    static List<String> rows(ListView list) {
        // A ListView only creates views for rows that fit its height, so a 480 by 4000 pixel
        // layout makes every row exist before texts are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return TestSupport.texts(list);
    }
}
