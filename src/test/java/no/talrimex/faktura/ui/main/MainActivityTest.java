/*
 * Tests the signed-in main screen: the subscription list and its amounts, a secret number found in
 * the address book, rows of a long list loading, the drawer's screens, badge and counts, start of
 * the tracking SDK, logout, a refused token and a missing network. Each test signs in through
 * TestSupport and builds MainActivity with setup(). Then it waits with TestSupport.await, because
 * the data arrives later from the local backend server. A test that changes the server's data puts
 * it back with reset() in a finally block. The server is shared by all tests in the JVM, so
 * otherwise the next test would start from the changed data. The private helpers all read views
 * from the main field.
 */
package no.talrimex.faktura.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

import com.adform.adformtrackingsdk.AdformTrackingSdk;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TestApplication;
import no.talrimex.faktura.TestSupport;
import no.talrimex.faktura.bl.UserManager;
import no.talrimex.faktura.bl.subscription.SubscriptionManager;
import no.talrimex.faktura.data.SubscriptionContact;
import no.talrimex.faktura.ui.DispatcherActivity;
import no.talrimex.faktura.ui.billing.InvoiceListFragment;
import no.talrimex.faktura.ui.contact.ContactTelenorFragment;
import no.talrimex.faktura.ui.coverage.CoverageFragment;
import no.talrimex.faktura.ui.login.SsoLoginActivity;
import no.talrimex.faktura.ui.salestips.AllTipsFragment;
import no.talrimex.faktura.ui.settings.ProfileFragment;
import no.talrimex.faktura.ui.settings.ProfileTest;
import no.talrimex.faktura.ui.subscription.SubscriptionFragment;
import no.talrimex.faktura.ui.subscription.SubscriptionSelectionFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set by startSignedIn or directly in a test; the helpers below read from it, so they may only
     * run after it is set.
     */
    private MainActivity main;

    @Test
    public void listShowsEachSubscriptionWithItsUnbilledAmountOrBalanceAndOpensTheTappedOne() throws Exception {
        startSignedIn();
        // Each row's amount loads on its own, so the wait lasts until all three are shown, not
        // just the first.
        TestSupport.await(() -> texts().contains("187,50") && texts().contains("131,80") && texts().contains("99,00"));

        List<String> texts = texts();
        // Texts come in view order and a row's amount directly follows its name: if "Smart 10 GB"
        // is at index 4, "131,80" must be at index 5.
        assertEquals(texts.indexOf("Smart 10 GB") + 1, texts.indexOf("131,80"));
        assertEquals(texts.indexOf("Kontant 1 GB") + 1, texts.indexOf("187,50"));
        assertEquals(texts.indexOf("Bedrift 15 GB") + 1, texts.indexOf("99,00"));

        ListView list = main.findViewById(R.id.subscription_selection_list);
        // Tapping position 1 must make the subscription with number 4790000002 the current one and
        // show its screen.
        list.performItemClick(list.getChildAt(1), 1, 1);
        TestSupport.await(() -> shown() instanceof SubscriptionFragment);
        assertEquals("4790000002", SubscriptionManager.getInstance().getCurrentSubscription().msisdn);
    }

    @Test
    public void aSecretNumberFoundInTheAddressBookShowsTheContactAndItsUnbilledAmount() throws Exception {
        // The address book from ProfileTest is served under the contacts authority, so the
        // number's lookup finds the contact "Ola".
        Robolectric.setupContentProvider(ProfileTest.AddressBook.class, ContactsContract.AUTHORITY);
        // The first subscription is marked secret on the server; the finally block resets the
        // server's data for the next test.
        TestApplication.backend().area("subscriptions").getAsJsonObject("4790000001").addProperty("isSecretNumber", true);
        try {
            startSignedIn();
            TestSupport.await(() -> texts().contains("131,80"));
            // Both the contact's name and the secret-number label must be shown, next to the
            // amount awaited above.
            assertTrue(texts().containsAll(List.of("Ola", main.getString(R.string.common_secret_number))));
        } finally {
            TestApplication.backend().reset();
        }
    }

    @Test
    public void theLastVisibleRowOfALongListLoadsToo() throws Exception {
        // more subscriptions than the screen shows: copies of the first, with its usage and SIM cards
        synchronized (TestApplication.backend()) {
            for (String area : new String[] {"subscriptions", "usageRecords", "simcards"}) {
                JsonObject byMsisdn = TestApplication.backend().area(area);
                // i from 4 to 9 adds six copies, keyed 4790000004 to 4790000009, in each of the
                // three areas, so the list outgrows the screen.
                for (int i = 4; i <= 9; i++) {
                    byMsisdn.add("479000000" + i, byMsisdn.get("4790000001").deepCopy());
                }
            }
        }
        try {
            startSignedIn();
            ListView list = main.findViewById(R.id.subscription_selection_list);
            TestSupport.await(() -> list.getCount() > 9 && list.getChildCount() > 0);
            // The last visible row must come before position 9; otherwise the whole list is on
            // screen and no row sits at its edge.
            int last = list.getLastVisiblePosition();
            assertTrue("the list fits the screen", last < 9);
            // Non-digits are stripped so the number can be matched against request paths below.
            String number = ((SubscriptionContact) list.getItemAtPosition(last)).getPhoneNumber().replaceAll("\\D", "");

            // getChildAt counts from the first visible row, so the position is shifted by
            // getFirstVisiblePosition.
            TestSupport.await(() -> TestSupport.texts(list.getChildAt(last - list.getFirstVisiblePosition())).contains("131,80"));
            View row = list.getChildAt(last - list.getFirstVisiblePosition());
            // Once the amount is shown, the row's progress indicator must be gone.
            assertEquals(View.GONE, row.findViewById(R.id.contact_amount_progress).getVisibility());
            // The counters request names the number's last eight digits: for 4790000009,
            // substring(10 - 8) gives "90000009/counters".
            TestSupport.await(() -> TestApplication.backend().requests().stream().anyMatch(r -> r.contains(number.substring(number.length() - 8) + "/counters")));
        } finally {
            TestApplication.backend().reset();
        }
    }

    @Test
    public void eachDrawerItemOpensItsScreen() throws Exception {
        startSignedIn();
        TestSupport.await(() -> texts().contains("187,50"));
        Class<?>[] screens = {SubscriptionSelectionFragment.class, InvoiceListFragment.class, ContactTelenorFragment.class,
                ProfileFragment.class, AllTipsFragment.class, CoverageFragment.class};

        // Going from the last drawer item back to the first means the loop ends on the
        // subscription list, so the final wait sees its amount again.
        for (int item = screens.length - 1; item >= 0; item--) {
            selectMenuItem(item);
            Class<?> screen = screens[item];
            // isResumed makes sure the screen's fragment transaction has finished, not just that
            // the fragment was added.
            TestSupport.await(() -> screen.isInstance(shown()) && shown().isResumed());
        }
        TestSupport.await(() -> texts().contains("187,50"));
    }

    @Test
    @Config(qualifiers = "nb")
    public void badgeAndMenuCountNewTipsAndUnpaidInvoices() throws Exception {
        startSignedIn();
        View badge = main.findViewById(R.id.new_sales_tip_count);
        // the list's tips are new: the badge shows
        TestSupport.await(() -> badge.getVisibility() == View.VISIBLE);

        // Opening the billing overview loads the invoices, whose unpaid ones the menu counts
        // below.
        selectMenuItem(SlidingMenuFragment.MENU_ITEM.BILLING_OVERVIEW.ordinal());
        TestSupport.await(() -> texts().contains("412,00"));
        DrawerLayout drawer = main.findViewById(R.id.main_drawer);
        // Opening the drawer without animation must hide the new-tips badge, since the tips
        // counted as new are then seen.
        drawer.openDrawer(Gravity.START, false);
        TestSupport.await(() -> badge.getVisibility() == View.GONE);
        drawer.closeDrawer(Gravity.START, false);
        // billing: 30012345 unpaid and 30011987 overdue (30012400 is the company's); tips: tip-1001 and tip-1002
        ListView menu = main.findViewById(R.id.sliding_menu_list);
        // The invoice count may arrive after the drawer closes, so it is awaited; the tips count
        // is then checked directly.
        TestSupport.await(() -> countAfter(menu, R.string.invoice_list_screen_title).equals("2"));
        assertEquals("2", countAfter(menu, R.string.sliding_menu_all_tips));
    }

    @Test
    public void startsAdformTrackingWithTheConfiguredId() throws Exception {
        // The SDK's started flag is static; clearing it first means the wait below sees this
        // test's start, not an earlier one.
        ReflectionHelpers.setStaticField(AdformTrackingSdk.class, "sStarted", false);
        startSignedIn();
        // The expected id is read from the config the server hands out, so the test follows
        // changes to that data.
        int configured = TestApplication.backend().area("config").get("AdformTrackingId").getAsInt();
        TestSupport.await(() -> ReflectionHelpers.getStaticField(AdformTrackingSdk.class, "sStarted"));
        assertEquals(configured, (int) ReflectionHelpers.getStaticField(AdformTrackingSdk.class, "sTrackingId"));
    }

    @Test
    public void logoutFromTheListEndsTheSessionAndReturnsToLogin() throws Exception {
        startSignedIn();
        TestSupport.await(() -> texts().contains("187,50"));
        // The server's request log spans all earlier tests, so logouts are counted before, and
        // exactly one more is expected.
        int logouts = Collections.frequency(TestApplication.backend().requests(), "GET oauth/v2/logout");

        main.findViewById(R.id.logoutButton).performClick();

        TestSupport.await(main::isFinishing);
        // requests still in flight with the ended session may each have logged out through the dispatcher
        Intent next;
        // Other activities may have been started before the login screen; they are skipped until
        // SsoLoginActivity or the end of the queue.
        do {
            next = shadowOf(main).getNextStartedActivity();
        } while (next != null && !next.getComponent().getClassName().equals(SsoLoginActivity.class.getName()));
        assertNotNull(next);
        // CLEAR_TOP makes the login screen drop the activities above it in the task.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertFalse(UserManager.getInstance().hasValidAccessToken());
        assertEquals(logouts + 1, Collections.frequency(TestApplication.backend().requests(), "GET oauth/v2/logout"));
    }

    @Test
    public void serverRefusingTheTokenLogsOut() throws Exception {
        TestSupport.signedIn();
        // the server knows the app's token as one whose session has ended
        synchronized (TestApplication.backend()) {
            // The current access token's expiry on the server is set to 0, so the server refuses
            // it when the activity calls.
            TestApplication.backend().area("auth").getAsJsonObject("tokens")
                    .getAsJsonObject(UserManager.getInstance().getAccessToken()).addProperty("expires", 0L);
        }
        // Built directly instead of with startSignedIn, because sign-in has to happen before the
        // token is changed and the activity has to start after it.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();

        TestSupport.await(main::isFinishing);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DispatcherActivity.class.getName(), next.getComponent().getClassName());
        // The activity must hand control to the dispatcher with the expired-token flag and drop
        // the stored token.
        assertTrue(next.getBooleanExtra("ACCESS_TOKEN_EXPIRED", false));
        assertFalse(UserManager.getInstance().hasValidAccessToken());
    }

    @Test
    public void withoutNetworkTheListShowsTheNoConnectionHeader() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the finally block can restore it.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network means the device has no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        try {
            startSignedIn();

            View header = main.findViewById(R.id.subscription_selection_header_error);
            TestSupport.await(() -> header.getVisibility() == View.VISIBLE);
            // The header must show only the no-connection title, no other text.
            assertEquals(List.of(main.getString(R.string.network_error_no_connection_popup_title)), TestSupport.texts(header));
        } finally {
            // the host keeps the network state from one test to the next
            shadowOf(connectivity).setActiveNetworkInfo(network);
        }
    }

    private void startSignedIn() throws Exception {
        TestSupport.signedIn();
        // setup() runs create, start, post-create, resume and visible in order.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void selectMenuItem(int item) {
        ListView menu = main.findViewById(R.id.sliding_menu_list);
        // A fresh row view from the adapter is used, since the list's own row views may not have
        // been laid out; position and id are both the item index.
        menu.performItemClick(menu.getAdapter().getView(item, null, menu), item, item);
    }

    /** The text that follows a menu row's label: its count, when it shows one. */
    private String countAfter(ListView menu, int label) {
        List<String> texts = TestSupport.texts(menu);
        // Returns the text right after the label; if the label is not shown, indexOf gives -1 and
        // the first text is returned.
        return texts.get(texts.indexOf(main.getString(label)) + 1);
    }

    private Fragment shown() {
        // The fragment the main container shows at the moment.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    private List<String> texts() {
        // All texts shown under the main container, in view order.
        return TestSupport.texts(main.findViewById(R.id.main_fragment_container));
    }
}
