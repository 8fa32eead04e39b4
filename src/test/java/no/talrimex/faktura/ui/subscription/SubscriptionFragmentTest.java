/*
 * Starts the main screen on a chosen number and checks its usage dashboard against the fake
 * backend: header total, data circle, usage tiles, pull to refresh, the private/business payer
 * switch, the server error header and the detail screens that the circle and tiles open. open()
 * builds MainActivity with the subscription as an extra and keeps it in the main field, which
 * startNext(main) and the action bar checks then use, so open() must run first in each test.
 * dashboard() adds a wait until both the cached and the server load are shown. Tests change the
 * backend's usage records directly with addUsage() and pull the refresh through the layout's own
 * listener, then wait for the new numbers.
 */
package no.talrimex.faktura.ui.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TestApplication;
import no.talrimex.faktura.TestSupport;
import no.talrimex.faktura.data.SubscriptionModel;
import no.talrimex.faktura.ui.main.MainActivity;
import no.talrimex.faktura.ui.usage.UsageDetailsActivity;
import no.talrimex.faktura.ui.view.usage.BigDataUsageView;
import no.talrimex.faktura.ui.view.usage.UsageView;

/** The usage dashboard in the main screen, and the usage screens its circle and tiles open. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionFragmentTest {

    /**
     * Set by open(); startNext(main) and the toolbar checks read it, so it is null until a test
     * has opened a dashboard.
     */
    private MainActivity main;

    @Before
    public void freshBackend() throws Exception {
        // Reset before sign-in, so usage added by one test does not carry over into the totals of
        // the next.
        TestApplication.backend().reset();
        TestSupport.signedIn();
    }

    @Test
    public void dashboardShowsHeaderCircleTilesAndOpensSubscriptionDetails() throws Exception {
        View dashboard = dashboard("4790000001");

        List<String> header = TestSupport.texts(dashboard.findViewById(R.id.header));
        assertTrue(header.toString(), header.contains("131,80"));
        List<String> circle = TestSupport.texts(find(dashboard, v -> v instanceof BigDataUsageView));
        assertTrue(circle.toString(), circle.contains("9,60") && circle.contains("of 11 GB"));
        List<String> tiles = TestSupport.texts(dashboard.findViewById(R.id.componentsContainer));
        assertTrue(tiles.toString(), tiles.contains("264") && tiles.contains("350") && tiles.contains("49,00"));
        // The custom action bar view shows the number grouped: 4790000001 is shown as "900 00
        // 001".
        assertEquals("900 00 001", TestSupport.texts(main.getSupportActionBar().getCustomView()).get(0));

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.subscription_detail).isVisible());
        // Clicking the menu item must start the details screen with the raw number in the
        // "subscription" extra, not the grouped form shown in the bar.
        shadowOf(main).clickMenuItem(R.id.subscription_detail);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(SubscriptionDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("4790000001", detail.getStringExtra("subscription"));

        dashboard.findViewById(R.id.header).performClick();
        // The header opens a screen whose whole window is searched for the price explainer text.
        assertTrue(TestSupport.texts(startNext(main).getWindow().getDecorView())
                .contains(main.getString(R.string.price_explainer_text)));
    }

    @Test
    public void pullToRefreshShowsNewUsageFromTheServer() throws Exception {
        View dashboard = dashboard("4790000001");
        // Adds 20,00 of "other" usage on the server only; the dashboard keeps showing 131,80 until
        // it is refreshed.
        addUsage("4790000001", "other", 20.0);

        refresh(dashboard.findViewById(R.id.subscription_ScrollView));

        // 131,80 + 20,00 = 151,80, so the new header total proves the refresh fetched from the
        // server.
        TestSupport.await(() -> TestSupport.texts(dashboard.findViewById(R.id.header)).contains("151,80"));
    }

    @Test
    public void payerSwitchShowsPrivateOrBusinessUsage() throws Exception {
        View dashboard = dashboard("4790000003");
        // The payer chooser is visible for this subscription; the private view shows first.
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.subscription_type_chooser_layout).getVisibility());
        assertTrue(TestSupport.texts(dashboard).containsAll(List.of("99,00", "90")));

        dashboard.findViewById(R.id.subscription_payer_business_button).performClick();
        // Waiting for "700" alone could catch the view halfway; the refresh must also have ended
        // before the header is read.
        TestSupport.await(() -> TestSupport.texts(dashboard).contains("700") && !refreshing(dashboard));
        assertTrue(TestSupport.texts(dashboard.findViewById(R.id.header)).contains("0,00"));

        // the data details opened from the business view reload the business usage
        find(dashboard, v -> v instanceof BigDataUsageView).performClick();
        Activity details = startNext(main);
        // Remembers how many requests were logged before the pull, so skip(before) looks only at
        // the requests the refresh made.
        int before = TestApplication.backend().requests().size();
        refresh(details.findViewById(R.id.swipe_refresh_layout));
        TestSupport.await(() -> TestApplication.backend().requests().stream().skip(before).anyMatch(r -> r.contains("/unbilled?")));
        // Every usage request from the details screen carries payer=NORMAL, the payer the business
        // button chose.
        assertTrue(TestApplication.backend().requests().stream().skip(before)
                .filter(r -> r.contains("/unbilled?")).allMatch(r -> r.contains("payer=NORMAL")));
    }

    @Test
    public void serverErrorIsShownInTheErrorHeader() throws Exception {
        // open() without waiting, since with this number the load ends in the error header and
        // never in the shown components.
        View dashboard = open("4790009999");
        ViewGroup error = dashboard.findViewById(R.id.subscription_header_error);

        TestSupport.await(() -> error.getVisibility() == View.VISIBLE);

        assertEquals(List.of("The subscription was not found."), TestSupport.texts(error));
        // The components are INVISIBLE, not GONE; either other visibility fails the check.
        assertEquals(View.INVISIBLE, dashboard.findViewById(R.id.allComponentsContainer).getVisibility());
    }

    @Test
    public void bigCircleOpensDataUsageDetailsWhichRefresh() throws Exception {
        View dashboard = dashboard("4790000001");
        find(dashboard, v -> v instanceof BigDataUsageView).performClick();
        Activity details = startNext(main);
        View list = details.findViewById(R.id.list_view);
        // The list is read only once the progress bar is gone.
        TestSupport.await(() -> details.findViewById(R.id.progress_bar).getVisibility() == View.GONE);

        List<String> texts = TestSupport.texts(list);
        assertTrue(texts.toString(), texts.containsAll(List.of("1,4", "10,6", "0,00", "Data boost 1 GB", "9,6 GB")));

        // Adds a data record of 30,00, which must show in the open details list after its own
        // refresh.
        addUsage("4790000001", "data", 30.0);
        refresh(details.findViewById(R.id.swipe_refresh_layout));
        TestSupport.await(() -> TestSupport.texts(list).contains("30,00"));
    }

    @Test
    public void usageTileOpensUsageDetails() throws Exception {
        View dashboard = dashboard("4790000001");
        // Picks the tile that shows "264" among the components; find returns the first match in
        // the tree.
        find(dashboard.findViewById(R.id.componentsContainer),
                v -> v instanceof UsageView && TestSupport.texts(v).contains("264")).performClick();
        Activity details = startNext(main);
        assertTrue(details instanceof UsageDetailsActivity);
        View records = details.findViewById(R.id.recordsContainer);
        TestSupport.await(() -> details.findViewById(R.id.container).getVisibility() == View.VISIBLE);

        assertTrue(TestSupport.texts(details.findViewById(R.id.consumed)).containsAll(List.of("264", "MIN")));
        // An exact list: one record row with its name, the same amount as a duration (4:24:00) and
        // its price.
        assertEquals(List.of("Calls in Norway", "4:24:00", "0,00"), TestSupport.texts(records));
    }

    private View open(String msisdn) {
        SubscriptionModel model = new SubscriptionModel();
        model.msisdn = msisdn;
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_SELECTED_SUBSCRIPTION, model);
        main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        // Returns the view of the fragment in the main container at once; the loads are still
        // running.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container).getView();
    }

    /** The dashboard once the cached load and the server load that follows it are shown. */
    private View dashboard(String msisdn) throws Exception {
        View dashboard = open(msisdn);
        awaitLoaded(dashboard);
        return dashboard;
    }

    private static void awaitLoaded(View dashboard) throws InterruptedException {
        // Both conditions are needed: the container shows after the cached load, and the refresh
        // indicator is stopped only when the server load has ended too.
        TestSupport.await(() -> dashboard.findViewById(R.id.allComponentsContainer).getVisibility() == View.VISIBLE
                && !refreshing(dashboard));
    }

    private static boolean refreshing(View dashboard) {
        return ((SwipeRefreshLayout) dashboard.findViewById(R.id.subscription_ScrollView)).isRefreshing();
    }

    /** What a pull on the layout does: its listener is called. */
    private static void refresh(SwipeRefreshLayout layout) throws ReflectiveOperationException {
        // Reads the layout's private listener field by name; a support library without a field of
        // that name makes getDeclaredField throw NoSuchFieldException, and a layout with no
        // listener set makes the call below fail with a NullPointerException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    private static void addUsage(String msisdn, String type, double amount) {
        // Appended to the backend's usageRecords array for the number; a number without such an
        // array makes getAsJsonArray return null and add fail.
        JsonObject record = new JsonObject();
        record.addProperty("type", type);
        record.addProperty("events", 1);
        record.addProperty("amount", amount);
        TestApplication.backend().area("usageRecords").getAsJsonArray(msisdn).add(record);
    }

    private static Activity startNext(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        // Lets TestSupport.await run once with a condition that is already met before the new
        // activity is handed back.
        TestSupport.await(() -> true);
        return activity;
    }

    /**
     * Depth-first, the view itself before its children; returns the first match, or null when none
     * matches, which a caller's performClick then turns into a NullPointerException.
     */
    private static View find(View view, Predicate<View> test) {
        if (test.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
