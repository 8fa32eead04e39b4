/*
 * Robolectric tests of product purchase and service management, starting from the dashboard of a
 * signed-in subscription on a backend reset before each test. One buys a data product from the
 * grid once usage is near the limit; the other opens the services list, cancels an active service
 * and orders it again. The inventory() helper reads the backend's inventory for a subscription to
 * check what each confirmed action changed.
 */
package no.talrimex.faktura.ui.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TestApplication;
import no.talrimex.faktura.TestSupport;
import no.talrimex.faktura.data.mobileproduct.Product;
import no.talrimex.faktura.ui.main.MainActivity;
import no.talrimex.faktura.ui.view.usage.UsageView;

@RunWith(RobolectricTestRunner.class)
public class ProductsTest {

    @Before
    public void setUp() throws Exception {
        // Reset before each test, since the tests change usage and inventory in the shared backend
        // state.
        TestApplication.backend().reset();
        TestSupport.signedIn();
    }

    @Test
    public void buyDataFromTheGrid() throws Exception {
        // 10600 of 11264 MB used: the dashboard offers more data
        TestApplication.backend().state().getAsJsonObject("usageRecords").getAsJsonArray("4790000001").get(0)
                .getAsJsonObject().addProperty("volumeMb", 10600);
        // Opens the dashboard of subscription 0, the one whose usage was raised above.
        MainActivity main = TestSupport.dashboard(0);
        View buy = main.findViewById(R.id.buy_button);
        // The buy button shows only once the usage has loaded.
        TestSupport.await(() -> buy.getVisibility() == View.VISIBLE);
        buy.performClick();
        DataProductGridActivity grid = TestSupport.started(main, DataProductGridActivity.class);
        GridView products = grid.findViewById(R.id.product_grid);
        TestSupport.await(() -> products.getCount() > 0);
        // Makes the grid create a view for every item, so its texts cover all products.
        shadowOf(products).populateItems();
        List<String> texts = TestSupport.texts(products);
        assertTrue(texts.containsAll(List.of("Data boost 3 GB", "149,-", "Data package 5 GB", "/month")));
        // Only data products are offered; other product types must not appear.
        assertTrue(!texts.contains("EU week 1 GB") && !texts.contains("Voicemail"));

        // The click goes to the row's background view, which handles taps.
        rowWith(products, "Data boost 3 GB").findViewById(R.id.backgroudView).performClick();
        confirm();
        TestSupport.await(grid::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(grid).getResultCode());
        // The bought product 901 is expected first, followed by the entries already in the
        // inventory.
        assertEquals(List.of("901", "311", "311", "312"), inventory("4790000001"));
    }

    @Test
    public void serviceListOpensDetailsToCancelAndOrder() throws Exception {
        MainActivity main = TestSupport.dashboard(1);
        // Clicks the usage view labelled Services to open the service groups.
        for (View view : main.findViewById(R.id.main_fragment_container).getTouchables()) {
            if (view instanceof UsageView && TestSupport.texts(view).contains("Services")) {
                view.performClick();
            }
        }
        ProductGroupListActivity groups = TestSupport.started(main, ProductGroupListActivity.class);
        ListView list = groups.findViewById(R.id.product_groups_list);
        TestSupport.await(() -> list.getCount() > 0);
        int row = 0;
        // Skips rows that are not products, such as group rows, until product 331 is reached.
        while (!(list.getItemAtPosition(row) instanceof Product) || ((Product) list.getItemAtPosition(row)).productId != 331) {
            row++;
        }
        list.performItemClick(null, row, 0);
        ProductDetailsActivity details = TestSupport.started(groups, ProductDetailsActivity.class);
        View action = details.findViewById(R.id.product_details_action_button);
        View root = details.getWindow().getDecorView();
        // Details load asynchronously; the active service shows its price, status and the cancel
        // action.
        TestSupport.await(() -> TestSupport.texts(root).containsAll(List.of("Data package 5 GB", "99,- /month", "Active", "Cancel service")));

        action.performClick();
        confirm();
        // After cancelling, the action turns into Order and the service leaves the inventory.
        TestSupport.await(() -> TestSupport.texts(root).contains("Order") && !TestSupport.texts(root).contains("Active"));
        assertEquals(List.of(), inventory("4790000002"));

        action.performClick();
        confirm();
        TestSupport.await(() -> TestSupport.texts(root).contains("Order in progress"));
        // While the order is in progress, the action button is hidden.
        assertEquals(View.GONE, action.getVisibility());
        assertEquals(List.of("331"), inventory("4790000002"));
    }



    private static View rowWith(GridView grid, String text) {
        // Only rows that already have views are searched.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (TestSupport.texts(grid.getChildAt(i)).contains(text)) {
                return grid.getChildAt(i);
            }
        }
        // Fails with the missing text when no row contains it.
        throw new AssertionError(text);
    }

    /** Answers yes to the confirmation dialog shown last. */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The product ids in the subscription's inventory at the stand-in. */
    private static List<String> inventory(String msisdn) {
        // Collects the productId of each inventory entry as a string, in backend order.
        List<String> ids = new ArrayList<>();
        for (JsonElement entry : TestApplication.backend().area("inventory").getAsJsonArray(msisdn)) {
            ids.add(((JsonObject) entry).get("productId").getAsString());
        }
        return ids;
    }
}
