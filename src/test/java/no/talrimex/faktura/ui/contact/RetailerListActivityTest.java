/*
 * Robolectric tests of the retailer list screen against the test application's backend, which each
 * test signs into first and which is reset after every test. One test loads the list and checks
 * that rows come in name order with each address under its name, that the progress bar is hidden,
 * and that a tap starts the detail activity with the tapped retailer's id. The other removes the
 * "stores" entry from the backend state and expects a dialog with the service message, a hidden
 * progress bar and an empty list.
 */
package no.talrimex.faktura.ui.contact;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TestApplication;
import no.talrimex.faktura.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class RetailerListActivityTest {

    @After
    public void reseed() throws Exception {
        // The backend state is shared by all tests, and the second test deletes its stores, so it
        // is reset after each one.
        TestApplication.backend().reset();
    }

    @Test
    public void listsAllRetailersByNameWithoutLocationAndOpensOne() throws Exception {
        TestSupport.signedIn();
        RetailerListActivity screen = Robolectric.buildActivity(RetailerListActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.retailer_list_view);
        // The list is filled asynchronously, so nothing is asserted until the adapter exists.
        TestSupport.await(() -> list.getAdapter() != null);

        // Each list row holds a name followed by its address, so five retailers flatten to ten
        // texts.
        assertEquals(Arrays.asList("Mobilpartner Tromsø", "Storgata 62, 9008 TROMSØ",
                "Talrimex Bergen Galleriet", "Torgallmenningen 8, 5014 BERGEN",
                "Talrimex Oslo City", "Stenersgata 1, 0154 OSLO", "Talrimex Storo", "Vitaminveien 7, 0485 OSLO",
                "Talrimex Trondheim Torg", "Kongens gate 11, 7011 TRONDHEIM"), ContactTelenorFragmentTest.rows(list));
        assertEquals(View.GONE, screen.findViewById(R.id.retailer_list_progress).getVisibility());

        // Position 3 is the fourth retailer in name order, the Storo store, which the backend
        // knows by id 102.
        list.performItemClick(list.getChildAt(3), 3, 3);
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(TelenorRetailerDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(102L, detail.getLongExtra("RETAILER_ID", -1));
    }

    @Test
    public void refusedStoreListShowsTheServiceMessage() throws Exception {
        TestSupport.signedIn();
        // Without a "stores" entry the backend refuses the list request, which drives the error
        // path.
        TestApplication.backend().state().remove("stores");
        RetailerListActivity screen = Robolectric.buildActivity(RetailerListActivity.class).setup().get();

        TestSupport.await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("The store list is not available right now.",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.retailer_list_progress).getVisibility());
        // A refused load must leave the list with no rows at all.
        assertEquals(0, ((ListView) screen.findViewById(R.id.retailer_list_view)).getCount());
    }
}
