/*
 * Runs the roaming screens end to end under Robolectric against a freshly reset test backend with
 * a signed-in user. The first test sets a network operator on the shadow telephony service and
 * opens the roaming screen from the dashboard. It checks the usage and price rows, buys the first
 * data product in the product grid, and hands the grid's result back so the screen shows the
 * active product. The second test leaves the operator unset and reaches the roaming screen through
 * the dashboard tile labelled Abroad. It then picks a country from a dialog, which loads that
 * country's price list.
 */
package no.talrimex.faktura.ui.roaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TestApplication;
import no.talrimex.faktura.TestSupport;
import no.talrimex.faktura.ui.main.MainActivity;
import no.talrimex.faktura.ui.products.DataProductGridActivity;

@RunWith(RobolectricTestRunner.class)
public class RoamingTest {

    @Before
    public void setUp() throws Exception {
        // Reset comes before sign-in so every test starts from the same backend state; the amounts
        // and product names asserted below depend on that state.
        TestApplication.backend().reset();
        TestSupport.signedIn();
    }

    @Test
    public void abroadTheDashboardOpensRoamingUsageAndPricesAndSellsDataAbroad() throws Exception {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // The abroad case this test expects rests on this operator value; the second test, which
        // never sets it, gets the at-home layout with roaming_dku visible.
        shadowOf(telephony).setNetworkOperator("24001");
        MainActivity main = TestSupport.dashboard(0);
        RoamingActivity roaming = TestSupport.started(main, RoamingActivity.class);
        View root = roaming.getWindow().getDecorView();
        ListView prices = roaming.findViewById(R.id.roaming_price_list);
        // The price list fills asynchronously, so the test polls until exactly three rows exist
        // before reading any text.
        TestSupport.await(() -> prices.getCount() == 3);
        // populateItems makes the shadow ListView create its row views; without it the row texts
        // would be missing from TestSupport.texts(root).
        shadowOf(prices).populateItems();
        assertTrue(TestSupport.texts(root).containsAll(List.of("Used abroad this period: 82,80", "45,00",
                "Sweden", "Data beyond the EU quota, per MB", "0,03")));
        // roaming_dku is hidden in the abroad case, while the at-home test waits for it to become
        // visible.
        assertEquals(View.GONE, roaming.findViewById(R.id.roaming_dku).getVisibility());

        roaming.findViewById(R.id.buy_button).performClick();
        DataProductGridActivity grid = TestSupport.started(roaming, DataProductGridActivity.class);
        GridView products = grid.findViewById(R.id.product_grid);
        TestSupport.await(() -> products.getCount() > 0);
        shadowOf(products).populateItems();
        assertEquals(List.of("EU week 1 GB", "79,-", "one-time fee", "World day 200 MB", "99,-", "one-time fee"), TestSupport.texts(products));
        products.getChildAt(0).findViewById(R.id.backgroudView).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the purchase dialog lets the grid complete the order and finish itself, which
        // is awaited here before its result is read.
        TestSupport.await(grid::isFinishing);

        // Robolectric does not deliver activity results by itself, so the grid's intent and result
        // code are passed to the roaming screen by hand; that triggers the refresh whose text is
        // awaited next.
        shadowOf(roaming).receiveResult(grid.getIntent(), shadowOf(grid).getResultCode(), null);
        TestSupport.await(() -> TestSupport.texts(root).contains("Used abroad this period: 82,80\nActive abroad: EU week 1 GB"));
        assertEquals(View.GONE, roaming.findViewById(R.id.roaming_no_data).getVisibility());
    }

    @Test
    public void atHomeTheAbroadTileShowsThePricesOfAChosenCountry() throws Exception {
        MainActivity main = TestSupport.dashboard(0);
        // Every touchable whose texts include "Abroad" is clicked; if none matches, no
        // RoamingActivity is started and the next line fails.
        for (View view : main.findViewById(R.id.main_fragment_container).getTouchables()) {
            if (TestSupport.texts(view).contains("Abroad")) {
                view.performClick();
            }
        }
        RoamingActivity roaming = TestSupport.started(main, RoamingActivity.class);
        View root = roaming.getWindow().getDecorView();
        TestSupport.await(() -> roaming.findViewById(R.id.roaming_dku).getVisibility() == View.VISIBLE);
        assertTrue(TestSupport.texts(root).containsAll(List.of("Used abroad this period: 82,80",
                roaming.getString(R.string.roaming_prices_not_abroad))));

        roaming.findViewById(R.id.button).performClick();
        TestSupport.await(() -> ShadowDialog.getLatestDialog() != null);
        ListView countries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Asserting the country at position 4 before clicking it makes a change in the country
        // order fail here rather than at the price check.
        assertEquals("Thailand", countries.getItemAtPosition(4));
        countries.performItemClick(null, 4, 0);
        ListView prices = roaming.findViewById(R.id.roaming_price_list);
        TestSupport.await(() -> prices.getCount() == 4);
        shadowOf(prices).populateItems();
        assertTrue(TestSupport.texts(root).containsAll(List.of("Thailand", "Data, per MB", "9,99")));
    }
}
