/*
 * End-to-end Robolectric tests of invoices: the list on the main screen, the detail screen with
 * copy and share, the screen for invoices the user does not pay, payment deferral, and the unpaid
 * count with its badge and broadcast. Every test starts from a reset backend and a signed-in
 * session. Some tests then change invoices by editing the backend's JSON state before anything
 * loads it. Helpers open the list from the drawer, read row texts below the graph header, open a
 * detail screen by clicking a row and building the activity from the recorded intent, and load
 * invoices straight through InvoiceManager. Dates are computed from BackendServer.today(), so
 * expectations follow the backend's due dates.
 */
package no.talrimex.faktura.ui.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TestApplication;
import no.talrimex.faktura.TestSupport;
import no.talrimex.faktura.bl.billing.InvoiceManager;
import no.talrimex.faktura.data.DataSource;
import no.talrimex.faktura.data.invoice.Invoice;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.SimpleOperationListener;
import no.talrimex.faktura.operation.invoice.MobileInvoiceListOperation;
import no.talrimex.faktura.ui.main.MainActivity;
import no.talrimex.faktura.ui.main.SlidingMenuFragment;
import no.talrimex.faktura.util.CalendarUtil;
import no.talrimex.faktura.util.DateRangeFormatter;
import standin.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class InvoicesTest {

    /**
     * Must equal the action InvoiceManager broadcasts; countChangedBroadcasts counts every
     * broadcast with it since the test began.
     */
    private static final String UNPAID_COUNT_CHANGED = "no.talrimex.faktura.bl.billing.ACTION_UNPAID_INVOICE_COUNT_CHANGED";

    /**
     * Set by openInvoiceList or the badge test; openDetail reads started activities from it, so a
     * list must be opened first.
     */
    private MainActivity main;

    @Before
    public void signIn() throws Exception {
        // Reset comes first, so invoices added or changed by an earlier test never leak into this
        // one.
        TestApplication.backend().reset();
        TestSupport.signedIn();
    }

    @Test
    @Config(qualifiers = "nb")
    public void invoiceListShowsUnpaidThenPaidUnderHeadersWithTheGraphAndOneTip() throws Exception {
        ListView list = openInvoiceList();

        // the zero invoice and the one another customer pays are left out
        List<List<String>> rows = rows(list);
        // Row 0 carries the unpaid header and the invoice due in 12 days; row 1, due 6 days ago,
        // is in the same group and has no header; row 2 opens the paid group.
        assertEquals(3, rows.size());
        assertEquals(List.of(text(R.string.invoice_status_unpaid), month(12), "412,00"), rows.get(0));
        assertEquals(month(-6), rows.get(1).get(0));
        // Only the overdue-days suffix is checked, since the number before it depends on the
        // backend; the message argument shows the actual text on failure.
        assertTrue(rows.get(1).get(1), rows.get(1).get(1).endsWith(" " + text(R.string.invoice_list_overdue_days)));
        assertEquals("434,00", rows.get(1).get(2));
        assertEquals(List.of(text(R.string.invoice_status_paid), month(-37), "449,00"), rows.get(2));

        // Adapter position 0 is the graph header; its first text starts with "page: ", six
        // characters, hence substring(6) below.
        String graph = TestSupport.texts(list.getAdapter().getView(0, null, list)).get(0);
        assertTrue(graph, graph.startsWith("page: file:///android_asset/graph/graph.html?data="));
        JSONObject data = new JSONObject(Uri.parse(graph.substring(6)).getQueryParameter("data"));
        // Points run oldest first, indexed from 1: paid 449, overdue 434, unpaid 412.
        assertEquals("[[1,449],[2,434],[3,412]]", data.getJSONArray("points").toString());
        assertEquals(3, data.getJSONArray("labels").length());
        // open() throws if the asset is missing, so this proves the page named in the URL is
        // packaged.
        main.getAssets().open("graph/graph.html").close();

        ViewGroup tip = main.findViewById(R.id.sales_tip_container);
        // The tip arrives asynchronously; exactly one is shown.
        TestSupport.await(() -> tip.getChildCount() == 1);
        List<String> tipTexts = TestSupport.texts(tip);
        // Either of two tips may be chosen, so both are accepted.
        assertTrue(tipTexts.toString(), tipTexts.contains("Running out of data?")
                || tipTexts.contains("Thank you for staying with us"));
    }

    @Test
    public void invoiceDetailShowsTheInvoiceAndCopiesAndSharesIt() throws Exception {
        ListView list = openInvoiceList();
        // a tap on the graph header above the rows opens nothing
        shadowOf(main).clearNextStartedActivities();
        list.performItemClick(null, 0, 0);
        assertNull(shadowOf(main).getNextStartedActivity());
        // Position 1 is the unpaid invoice due in 12 days, amount 412,00.
        InvoiceDetailActivity detail = openDetail(list, 1);

        // Formatted as the detail screen formats it, from the same 12 days as month(12) in the
        // list test.
        String dueDate = CalendarUtil.getDateWithSmallMonth(CalendarUtil.getDate(BackendServer.date(BackendServer.today().plusDays(12))));
        List<String> texts = TestSupport.texts(detail.findViewById(android.R.id.content));
        assertTrue(texts.toString(), texts.containsAll(List.of("412,00", dueDate, text(R.string.invoice_status_unpaid),
                "30012345", "0030012345017", "1503.12.34567")));

        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        // Clicking the KID row copies the number to the clipboard and shows a toast; the account
        // row copies the account number.
        detail.findViewById(R.id.kid_number_container).performClick();
        assertEquals("0030012345017", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(text(R.string.invoice_detail_kid_number_copied_alert), ShadowToast.getTextOfLatestToast());
        detail.findViewById(R.id.account_number_container).performClick();
        assertEquals("1503.12.34567", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        assertTrue(shadowOf(detail).clickMenuItem(R.id.share_invoice));
        // Sharing starts a chooser, and the real send intent is carried inside it as EXTRA_INTENT.
        Intent share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String shared = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains("0030012345017") && shared.contains("1503.12.34567"));
    }

    @Test
    public void invoiceTheUserDoesNotPayOpensTheNotPayerScreen() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Invoice notPaid = null;
        for (Invoice invoice : loadInvoices(host)) {
            if (invoice.getmInvoiceId().equals("30012400")) {
                notPaid = invoice;
            }
        }

        // The static starter picks the screen from the invoice; for this invoice it starts the
        // not-payer screen instead of the detail screen.
        InvoiceDetailActivity.startActivity(host, notPaid);

        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(InvoiceDetailForNotPayerActivity.class.getName(), next.getComponent().getClassName());
        InvoiceDetailForNotPayerActivity screen = Robolectric.buildActivity(InvoiceDetailForNotPayerActivity.class, next).setup().get();
        // That screen shows one text only, so the list must equal it exactly.
        assertEquals(List.of(text(R.string.invoice_detail_payer_false)), TestSupport.texts(screen.findViewById(android.R.id.content)));
    }

    @Test
    public void postponePaymentShowsTheCostThenOrdersTheDeferral() throws Exception {
        InvoiceDetailActivity detail = openDetail(openInvoiceList(), 1);
        View message = detail.findViewById(R.id.message_text);
        // Deferral terms load asynchronously; the button shows once they arrive, with the
        // disclaimer naming a cost of "35".
        TestSupport.await(() -> detail.findViewById(R.id.postponeButton).getVisibility() == View.VISIBLE);
        assertEquals(String.format(text(R.string.payment_deferral_postpone_disclaimer), "35"), TestSupport.texts(message).get(0));

        detail.findViewById(R.id.postponeButton).performClick();

        // The due date moves from 12 to 26 days out, 14 days later.
        String newDueDate = CalendarUtil.getDateWithSmallMonth(CalendarUtil.getDate(BackendServer.date(BackendServer.today().plusDays(26))));
        TestSupport.await(() -> TestSupport.texts(detail.findViewById(android.R.id.content)).contains(newDueDate));
        // After ordering, the message switches to the upper-cased postponed description with the
        // same cost.
        assertEquals(String.format(text(R.string.invoice_detail_postponed_description), "35").toUpperCase(), TestSupport.texts(message).get(0));
        assertTrue(TestSupport.texts(detail.findViewById(android.R.id.content)).contains("417,53"));
        assertEquals(View.GONE, detail.findViewById(R.id.postponeButton).getVisibility());
        // The backend logs each request as method and path, so this proves the deferral order
        // reached it.
        assertTrue(TestApplication.backend().requests().contains("POST mobile-invoice/v1/deferral/30012345"));
    }

    @Test
    public void unpaidInvoiceCountShowsOnTheMainScreenBadge() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View badge = main.findViewById(R.id.new_sales_tip_count);
        TestSupport.await(() -> true);
        assertEquals(View.GONE, badge.getVisibility());

        ListView menu = main.findViewById(R.id.sliding_menu_list);
        // Drawer positions follow MENU_ITEM's declaration order, since the ordinal is used as the
        // position.
        menu.performItemClick(null, SlidingMenuFragment.MENU_ITEM.BILLING_OVERVIEW.ordinal(), 0);

        TestSupport.await(() -> badge.getVisibility() == View.VISIBLE);
        ((SlidingMenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_sliding_menu_container)).refreshUnpaidInvoices();
        // Two unpaid invoices in the seeded data: 412,00 and the overdue 434,00.
        assertEquals(List.of(text(R.string.invoice_list_screen_title), "2"),
                TestSupport.texts(menu.getAdapter().getView(SlidingMenuFragment.MENU_ITEM.BILLING_OVERVIEW.ordinal(), null, menu)));
    }

    @Test
    public void listGroupsEveryStatusAsUnpaidOrPaidAndDropsZeroInvoices() throws Exception {
        // Arguments are id, status, days until due, original amount and remaining amount.
        addInvoice("30019001", "DISPUTED", 3, 100, 0);
        addInvoice("30019002", "Settled", -60, 50, 0);
        addInvoice("30019003", "Open", 4, 0, 0);
        addInvoice("30019004", "PARTIALLY_PAID", 5, 300, 100);

        List<List<String>> rows = rows(openInvoiceList());

        List<String> amounts = new ArrayList<>();
        List<String> headers = new ArrayList<>();
        for (List<String> row : rows) {
            amounts.add(row.get(row.size() - 1));
            headers.add(row.get(0).equals(text(R.string.invoice_status_unpaid)) || row.get(0).equals(text(R.string.invoice_status_paid)) ? row.get(0) : "");
        }
        // Each group is sorted by due date, latest first: unpaid +12, +5, +3, -6, then paid -37,
        // -60; the zero "Open" invoice is left out, and the partly paid one shows 300,00, its
        // original amount.
        assertEquals(List.of("412,00", "300,00", "100,00", "434,00", "449,00", "50,00"), amounts);
        assertEquals(List.of(text(R.string.invoice_status_unpaid), "", "", "", text(R.string.invoice_status_paid), ""), headers);
        // Only the two seeded unpaid invoices and DISPUTED and PARTIALLY_PAID make four; DISPUTED
        // counts even with nothing remaining, and the dropped zero invoice does not.
        assertEquals(4, InvoiceManager.getInstance().getUnpaidInvoiceCount());
    }

    @Test
    public void unpaidCountIsStoredAndBroadcastWhenItChanges() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        loadInvoices(screen);
        // The first load moves the count from 0 to 2, which is a change and sends one broadcast.
        assertEquals(2, InvoiceManager.getInstance().getUnpaidInvoiceCount());
        assertEquals(1, countChangedBroadcasts());

        loadInvoices(screen);
        // Loading the same data again leaves the count at 2, so no new broadcast is sent.
        assertEquals(1, countChangedBroadcasts());

        // Marking it Closed on the backend takes it out of the unpaid count on the next load.
        invoice("30012345").addProperty("status", "Closed");
        loadInvoices(screen);
        assertEquals(1, InvoiceManager.getInstance().getUnpaidInvoiceCount());
        assertEquals(2, countChangedBroadcasts());

        InvoiceManager.getInstance().clearUnpaidInvoiceCount();
        assertEquals(0, InvoiceManager.getInstance().getUnpaidInvoiceCount());
        // Clearing is a change too, from 1 to 0, so it broadcasts as well.
        assertEquals(3, countChangedBroadcasts());
    }

    @Test
    public void deferralRefusedByTheServer() throws Exception {
        ListView list = openInvoiceList();
        // Position 2 is the overdue invoice, which the server will not defer; a message shows in
        // place of the button.
        InvoiceDetailActivity overdue = openDetail(list, 2);
        View message = overdue.findViewById(R.id.message_text);
        TestSupport.await(() -> overdue.findViewById(R.id.message_container).getVisibility() == View.VISIBLE);
        assertEquals(List.of(text(R.string.invoice_detail_postpone_not_allowed)), TestSupport.texts(message));
        assertEquals(View.GONE, overdue.findViewById(R.id.postponeButton).getVisibility());

        InvoiceDetailActivity unpaid = openDetail(list, 1);
        View button = unpaid.findViewById(R.id.postponeButton);
        TestSupport.await(() -> button.getVisibility() == View.VISIBLE);
        // Changed only after the button appears, so the terms allowed deferral but the order
        // itself is refused.
        invoice("30012345").addProperty("deferrable", false);
        button.performClick();

        TestSupport.await(() -> "Postpone request failed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(View.GONE, unpaid.findViewById(R.id.postponingProgressBar).getVisibility());
        // The refused order leaves the backend's newDueDate empty, and the screen returns to its
        // state before the click.
        assertEquals("", invoice("30012345").get("newDueDate").getAsString());
    }

    /** The main screen, with the invoice list opened from the drawer and loaded. */
    private ListView openInvoiceList() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView menu = main.findViewById(R.id.sliding_menu_list);
        menu.performItemClick(null, SlidingMenuFragment.MENU_ITEM.BILLING_OVERVIEW.ordinal(), 0);
        View content = main.findViewById(R.id.invoice_list_content);
        // Visible content means the invoice load has finished.
        TestSupport.await(() -> content.getVisibility() == View.VISIBLE);
        return main.findViewById(R.id.invoice_list_listview);
    }

    /** The texts of each invoice row (a group header's title first), below the graph header. */
    private static List<List<String>> rows(ListView list) {
        List<List<String>> rows = new ArrayList<>();
        // Starts at 1 to skip the graph header; a null convertView makes the adapter build a fresh
        // view for each row.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            rows.add(TestSupport.texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    private InvoiceDetailActivity openDetail(ListView list, int position) {
        // Position and id are passed equal; the detail activity is built from the intent the click
        // recorded on main.
        list.performItemClick(null, position, position);
        Intent next = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(InvoiceDetailActivity.class, next).setup().get();
    }

    private static LinkedList<Invoice> loadInvoices(Activity activity) throws Exception {
        AtomicReference<LinkedList<Invoice>> invoices = new AtomicReference<>();
        // DataSource.SERVER fetches from the backend, so edits to its state are seen; a failure
        // becomes an AssertionError.
        InvoiceManager.getInstance().getInvoices(new Operation.OperationContext(activity),
                new SimpleOperationListener() {
                    @Override
                    public void commandFailed(Operation command) {
                        throw new AssertionError(command.getOperationException());
                    }

                    @Override
                    public void commandCompleted(Operation command) {
                        invoices.set(((MobileInvoiceListOperation) command).getResponse());
                    }
                }).setDataSource(DataSource.SERVER).execute();
        // Waits for the completion callback to store the response.
        TestSupport.await(() -> invoices.get() != null);
        return invoices.get();
    }

    private static int countChangedBroadcasts() {
        int count = 0;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            count += UNPAID_COUNT_CHANGED.equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    private static void addInvoice(String id, String status, int dueInDays, double amount, double remaining) {
        // Re-parsing the first seeded invoice gives an independent copy with all its other fields,
        // so changing it leaves the original untouched.
        JsonObject invoice = JsonParser.parseString(TestApplication.backend().state().getAsJsonArray("invoices").get(0).toString()).getAsJsonObject();
        invoice.addProperty("invoiceId", id);
        invoice.addProperty("status", status);
        invoice.addProperty("dueDate", BackendServer.date(BackendServer.today().plusDays(dueInDays)));
        invoice.addProperty("originalAmount", amount);
        invoice.addProperty("remainingAmount", remaining);
        TestApplication.backend().state().getAsJsonArray("invoices").add(invoice);
    }

    private static JsonObject invoice(String id) {
        // Returns the live object in the backend state, so changes to it alter what the server
        // sends next.
        for (com.google.gson.JsonElement invoice : TestApplication.backend().state().getAsJsonArray("invoices")) {
            if (invoice.getAsJsonObject().get("invoiceId").getAsString().equals(id)) {
                return invoice.getAsJsonObject();
            }
        }
        // Fails with the id when no invoice has it.
        throw new AssertionError(id);
    }

    /** The month of the day so many days from today, as the list shows it. */
    private static String month(int days) throws Exception {
        // Uses the list's formatter settings, capitalised with short month names, so results
        // compare equal to row texts.
        return new DateRangeFormatter.Builder().setCapitalize(true).setShortMonthNames(true).build()
                .format(CalendarUtil.getDate(BackendServer.date(BackendServer.today().plusDays(days))));
    }

    /**
     * Resolved under the test's qualifiers, such as nb.
     */
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
