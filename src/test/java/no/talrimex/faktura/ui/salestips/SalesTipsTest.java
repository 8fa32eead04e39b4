/*
 * Tests the sales tips under the nb resource qualifier. It covers how they are shown, how the
 * server records when a tip is presented, clicked and ordered for each page name, the all-tips
 * screen clearing the new-tip count, and two paths from a tip to an order. Before each test the
 * local backend server is reset and the user is signed in. After each test the in-memory list of
 * ordered tip ids is cleared, since it is static and would otherwise carry into the next test.
 * Started tracking services are not run on their own: runTracking takes them from the queue and
 * runs each until it has sent a request. tracked then reads the events the server recorded.
 */
package no.talrimex.faktura.ui.salestips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TestApplication;
import no.talrimex.faktura.TestSupport;
import no.talrimex.faktura.bl.salestip.SalesTipTrackingService;
import no.talrimex.faktura.bl.salestip.SalesTipManager;
import no.talrimex.faktura.bl.salestip.SalesTipUtils;
import no.talrimex.faktura.data.salestip.SalesTip;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.ui.products.ProductDetailsActivity;
import no.talrimex.faktura.ui.subscription.AddonCompareActivity;
import no.talrimex.faktura.ui.main.MainActivity;
import no.talrimex.faktura.ui.main.SlidingMenuFragment;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "nb")
public class SalesTipsTest {

    @Before
    public void setUp() throws Exception {
        // Resetting before sign-in drops the changes earlier tests made to the server's data, such
        // as added tips.
        TestApplication.backend().reset();
        TestSupport.signedIn();
    }

    /** The app keeps the tips ordered in this process in memory; a new test is a new process. */
    @After
    public void tearDown() throws Exception {
        // The list is private and static; clearing its contents in place keeps the object the
        // class holds.
        Field ordered = SalesTipUtils.class.getDeclaredField("mOrderedTipIds");
        ordered.setAccessible(true);
        ((List<?>) ordered.get(null)).clear();
    }

    @Test
    public void tipsOnSubscriptionListAndDashboardAreTracked() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = main.findViewById(R.id.main_fragment_container);
        // The dashboard loads its tips; both must be shown before tracking is run.
        TestSupport.await(() -> TestSupport.texts(root).contains("Running out of data?"));
        assertTrue(TestSupport.texts(root).contains("Thank you for staying with us"));
        // One presentation must be recorded for the front page, under the page name "Forsiden".
        runTracking();
        assertEquals(1, tracked("PRESENTED", "Forsiden").size());

        ListView list = root.findViewById(R.id.subscription_selection_list);
        // Opening the first subscription shows both tips again, on that subscription's page.
        list.performItemClick(list.getChildAt(0), 0, 0);
        TestSupport.await(() -> TestSupport.texts(root).contains("Thank you for staying with us")
                && TestSupport.texts(root).contains("Running out of data?"));
        runTracking();
        List<String> presented = tracked("PRESENTED", "Abonnement");
        // Both tips must be recorded as presented under "Abonnement".
        assertTrue(presented.contains("tip-1001") && presented.contains("tip-1002"));

        // The order button starts the comparison and must record a click for tip-1001 only.
        root.findViewById(R.id.orderButton).performClick();
        Intent compare = shadowOf(main).getNextStartedActivity();
        assertEquals(SubscriptionCompareActivity.class.getName(), compare.getComponent().getClassName());
        runTracking();
        assertEquals(List.of("tip-1001"), tracked("CLICKED", "Abonnement"));
    }

    @Test
    public void allTipsFromTheDrawerClearTheNewTipCount() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = main.findViewById(R.id.main_fragment_container);
        TestSupport.await(() -> TestSupport.texts(root).contains("Running out of data?"));
        View badge = main.findViewById(R.id.new_sales_tip_count);
        assertEquals(View.VISIBLE, badge.getVisibility());

        ListView menu = main.findViewById(R.id.sliding_menu_list);
        // The item is selected by position with a null view; only the position is used to pick
        // ALL_TIPS.
        menu.performItemClick(null, SlidingMenuFragment.MENU_ITEM.ALL_TIPS.ordinal(), 0);
        ListView tips = root.findViewById(R.id.all_tips_list);
        // The list holds both tips once loaded, and the badge hides when the list is shown.
        TestSupport.await(() -> tips.getCount() == 2 && badge.getVisibility() == View.GONE);
        assertTrue(TestSupport.texts(tips).containsAll(List.of("Running out of data?", "Thank you for staying with us")));
        // Showing all tips sets the manager's new-tip count to zero.
        assertEquals(0, SalesTipManager.getInstance().getNewSalesTipCount());
        runTracking();
        // Both tips must be recorded as presented under "Mine tilbud".
        assertEquals(2, tracked("PRESENTED", "Mine tilbud").size());
    }

    @Test
    public void tipChangesSubscriptionThroughCompareConfirmAndOrder() throws Exception {
        // A plain activity is enough to host the start of the comparison screen.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SalesTip tip = tip(host, "tip-1001");
        Activity[] screens = toConfirmation(host, tip);
        Activity compare = screens[0];
        Activity addons = screens[1];
        Activity confirm = screens[2];
        // The comparison shows the current and suggested plans with their prices; the confirmation
        // repeats them with the new price.
        assertTrue(TestSupport.texts(compare.getWindow().getDecorView()).containsAll(List.of("Smart 10 GB", "449,-", "Smart 20 GB", "549,-")));
        assertTrue(TestSupport.texts(addons.getWindow().getDecorView()).contains("Welcome discount"));
        assertTrue(TestSupport.texts(confirm.getWindow().getDecorView()).containsAll(List.of("Smart 10 GB", "Smart 20 GB", "549,-")));

        // Runs the tracking queued so far, so the queue is empty and the peek below sees only a
        // service the order screen starts.
        runTracking();
        confirm.findViewById(R.id.order_confirm_button).performClick();
        ActivityController<SubscriptionOrderFinishedActivity> order = Robolectric.buildActivity(SubscriptionOrderFinishedActivity.class,
                shadowOf(confirm).getNextStartedActivity()).setup();
        SubscriptionOrderFinishedActivity finished = order.get();
        // A tracking service in the queue means the finished screen has started its order
        // tracking.
        TestSupport.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        TextView title = finished.findViewById(R.id.title);
        // The title stays empty until the order's tracking has reported back.
        assertEquals("", title.getText().toString());
        // the user leaves the screen before the order's tracking reports back
        order.pause().stop();
        // Tracking answers while the screen is stopped.
        runTracking();
        order.restart().resume();
        // After the screen resumes, the answer must still reach it and set the positive title.
        TestSupport.await(() -> title.getText().toString().equals(finished.getString(R.string.change_subscription_result_title_positive)));
        assertEquals(List.of("tip-1001"), tracked("ORDERED", "Abonnement"));
        // The server now holds product 203 for the first subscription.
        assertEquals(203, TestApplication.backend().area("subscriptions").getAsJsonObject("4790000001").get("productId").getAsInt());

        // The finished screen's button closes it with its result.
        finished.findViewById(R.id.button).performClick();
        assertTrue(finished.isFinishing());
        // Each pair hands the later screen's result back to the earlier one, and each earlier one
        // must finish in turn: finished to confirm, confirm to add-ons, add-ons to compare.
        for (Activity[] step : new Activity[][] {{finished, confirm}, {confirm, addons}, {addons, compare}}) {
            shadowOf(step[1]).receiveResult(step[0].getIntent(), shadowOf(step[0]).getResultCode(), null);
            assertTrue(step[1].isFinishing());
        }
        // The comparison screen, last in the chain, must end with RESULT_OK for its caller.
        assertEquals(Activity.RESULT_OK, shadowOf(compare).getResultCode());
    }

    @Test
    public void addOnTipOpensTheProductWhoseOrderIsTracked() throws Exception {
        // a tip of one's own for the data package that the first subscription does not have
        TestApplication.backend().state().getAsJsonArray("tips").add(JsonParser.parseString("{\"id\": \"tip-1003\", "
                + "\"msisdn\": \"4790000001\", \"category\": \"UPSALE\", \"productType\": \"MOBILE_POSTPAID\", "
                + "\"actionType\": \"NEW_ADDON_SERVICE\", \"addOn\": 331, \"teaserHeader\": \"More data every month\", "
                + "\"teaserBody\": \"5 GB extra every month.\", \"image\": \"\"}"));
        // Opens the dashboard through TestSupport, then switches to the all-tips list from the
        // drawer.
        MainActivity main = TestSupport.dashboard(0);
        ListView menu = main.findViewById(R.id.sliding_menu_list);
        menu.performItemClick(null, SlidingMenuFragment.MENU_ITEM.ALL_TIPS.ordinal(), 0);
        ListView tips = main.findViewById(R.id.all_tips_list);
        TestSupport.await(() -> TestSupport.texts(tips).contains("More data every month"));
        int row = 0;
        // The new tip's row may be at any position, so rows are scanned until one shows its
        // header.
        while (!TestSupport.texts(tips.getChildAt(row)).contains("More data every month")) {
            row++;
        }
        // The row must show the add-on's price.
        assertTrue(TestSupport.texts(tips.getChildAt(row)).contains("99,-"));

        ((ViewGroup) tips.getChildAt(row)).getChildAt(0).performClick();
        ProductDetailsActivity details = TestSupport.started(main, ProductDetailsActivity.class);
        View action = details.findViewById(R.id.product_details_action_button);
        // The details screen loads the package; the order button is awaited along with the product
        // name.
        TestSupport.await(() -> TestSupport.texts(details.getWindow().getDecorView())
                .containsAll(List.of("Data package 5 GB", details.getString(R.string.product_order_button))));
        // Runs the tracking queued so far, so that only the order's tracking is left for the wait
        // below.
        runTracking();
        action.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog places the order and starts its tracking service.
        TestSupport.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        runTracking();
        // The order is recorded under "Mine tilbud", the page the tip was opened from.
        assertEquals(List.of("tip-1003"), tracked("ORDERED", "Mine tilbud"));
        // The server's inventory for the first subscription must now contain product 331.
        assertTrue(TestApplication.backend().area("inventory").getAsJsonArray("4790000001").toString().contains("\"productId\":331"));
    }

    /** The comparison of the tip, its add-on changes and the order confirmation, tapped through as the user does. */
    static Activity[] toConfirmation(Activity host, SalesTip tip) throws Exception {
        // Each screen is taken from the one that started it, so the three returned follow the
        // order the user taps through.
        SubscriptionCompareActivity.startSubscriptionCompareActivity(host, tip);
        SubscriptionCompareActivity compare = TestSupport.started(host, SubscriptionCompareActivity.class);
        View changeButton = compare.findViewById(R.id.button_change_to_suggested);
        // The change button appears only after the comparison has loaded.
        TestSupport.await(() -> changeButton.getVisibility() == View.VISIBLE);
        changeButton.performClick();
        AddonCompareActivity addons = TestSupport.started(compare, AddonCompareActivity.class);
        // On the add-ons screen this button moves on to the order confirmation.
        addons.findViewById(R.id.button_close_retry).performClick();
        return new Activity[] {compare, addons, TestSupport.started(addons, OrderConfirmActivity.class)};
    }

    /** A tip as the stand-in serves it, through the app's tip manager. */
    static SalesTip tip(Activity host, String id) throws Exception {
        List<SalesTip> tips = new ArrayList<>();
        // A failed load adds nothing, so the wait below does not end with a tip.
        SalesTipManager.getInstance().getAllTips(SalesTip.PAGE_NAME.SUBSCRIPTION, new Operation.OperationContext(host),
                new SalesTipManager.SalesTipListLoadListener() {
                    @Override
                    public void onSuccess(List<SalesTip> loaded) {
                        tips.addAll(loaded);
                    }

                    @Override
                    public void onFailed(Operation command) {
                    }
                });
        TestSupport.await(() -> !tips.isEmpty());
        // Picks the tip with the id out of the tips loaded for the subscription page.
        return SalesTipUtils.getById(tips, id);
    }


    /** Runs the tip-tracking services the screens started, as the system would, until each has answered. */
    static void runTracking() throws Exception {
        Intent intent;
        // Each intent is taken off the queue; ones for other services are dropped, so the loop
        // ends with the queue empty.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (SalesTipTrackingService.class.getName().equals(intent.getComponent().getClassName())) {
                // Each run must add at least one request to the server's log before the next
                // intent is taken.
                int before = TestApplication.backend().requests().size();
                Robolectric.buildIntentService(SalesTipTrackingService.class, intent).create().startCommand(0, 1);
                TestSupport.await(() -> TestApplication.backend().requests().size() > before);
            }
        }
    }

    /** The ids of the tips tracked at the stand-in with the type, from the page. */
    static List<String> tracked(String type, String pageName) {
        List<String> ids = new ArrayList<>();
        // Events the server stored; only ids whose type and page name both match are kept, in the
        // order recorded.
        for (JsonElement event : TestApplication.backend().state().getAsJsonArray("tipTracking")) {
            if (type.equals(event.getAsJsonObject().get("type").getAsString())
                    && pageName.equals(event.getAsJsonObject().get("pageName").getAsString())) {
                ids.add(event.getAsJsonObject().get("tipId").getAsString());
            }
        }
        return ids;
    }
}
