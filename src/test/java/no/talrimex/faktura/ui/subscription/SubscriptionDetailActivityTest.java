/*
 * Opens the subscription details screen for a number against the fake backend and checks what it
 * shows and where its buttons lead: package, fee and parties, when a change may be made, the full
 * price list, and the server comparison that comes before a change. Each test resets the backend
 * and signs in, then detail() sets the current subscription, starts the screen from a bare host
 * activity and waits for its progress indicator to go. startNext() turns the intent an activity
 * last started into a running activity, so each step goes on from the screen the one before
 * opened.
 */
package no.talrimex.faktura.ui.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TestApplication;
import no.talrimex.faktura.TestSupport;
import no.talrimex.faktura.bl.subscription.SubscriptionManager;
import no.talrimex.faktura.data.SubscriptionModel;

/** Subscription details as the dashboard's menu opens them, and the screens they lead to. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionDetailActivityTest {

    @Before
    public void signedIn() throws Exception {
        // The reset comes before signing in, so every test starts from the same backend data and
        // an empty request log.
        TestApplication.backend().reset();
        TestSupport.signedIn();
    }

    @Test
    public void detailShowsPackageFeeSimCardsAndParties() throws Exception {
        Activity detail = detail("4790000001");
        List<String> texts = TestSupport.texts(detail.findViewById(android.R.id.content));

        assertTrue(texts.toString(), texts.containsAll(List.of("Smart 10 GB", "399,00", "Samsung Galaxy S23",
                detail.getString(R.string.simcards_blocked), "Ola Nordmann", "Storgata 12 B", "0155 OSLO")));
        // Counts exact matches, so the name must sit in three separate text views; containsAll
        // above would pass with one.
        assertEquals(3, texts.stream().filter("Ola Nordmann"::equals).count());
        detail.findViewById(R.id.change_subscription_button).performClick();
        assertEquals(SubscriptionAlternativesActivity.class.getName(),
                shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changeOfSubscriptionIsOfferedOnlyWhenAvailable() throws Exception {
        // changed three days ago, with the default of seven days between changes
        Activity prepaid = detail("4790000002");
        prepaid.findViewById(R.id.change_subscription_button).performClick();
        // The change was three days ago and seven days must pass between changes, so the next
        // change opens 7 - 3 = 4 days from today, in the Oslo zone and dd.MM.yyyy form that the
        // dialog shows.
        String availableFrom = LocalDate.now(ZoneId.of("Europe/Oslo")).plusDays(4)
                .format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(availableFrom));
        // The dialog replaces navigation: while no change is available, no activity is started.
        assertEquals(null, shadowOf(prepaid).getNextStartedActivity());

        Activity corporate = detail("4790000003");
        assertEquals(View.GONE, corporate.findViewById(R.id.change_subscription_button).getVisibility());
        assertEquals(View.GONE, corporate.findViewById(R.id.subscription_detail_show_all_prices_button).getVisibility());
        assertTrue(TestSupport.texts(corporate.findViewById(R.id.row_owner)).contains("Fjordbygg AS"));
    }

    @Test
    public void allPricesListsThePricesWithTheCampaignDiscount() throws Exception {
        Activity detail = detail("4790000001");
        detail.findViewById(R.id.subscription_detail_show_all_prices_button).performClick();
        Activity prices = startNext(detail);
        ListView list = prices.findViewById(R.id.price_item_list);
        TestSupport.await(() -> list.getAdapter() != null);

        // An exact list, so both rows, their order and the discounted monthly price are checked
        // together with the zero price of the second row.
        assertEquals(List.of("Månedspris", "399,00", "Data after the quota (reduced speed)", "0,00"), rows(list));
    }

    @Test
    public void alternativeIsComparedOnTheServerBeforeContinuing() throws Exception {
        Activity detail = detail("4790000001");
        detail.findViewById(R.id.change_subscription_button).performClick();
        Activity alternatives = startNext(detail);
        ListView list = alternatives.findViewById(R.id.list_view);
        TestSupport.await(() -> list.getAdapter() != null);
        List<String> rows = rows(list);
        assertTrue(rows.toString(), rows.containsAll(List.of("Smart 10 GB", "Smart 5 GB", "349,-", "Smart 20 GB", "549,-")));
        // The texts are flattened across rows, so this pins the position of the current package in
        // the list and not only its presence.
        assertEquals("Smart 10 GB", rows.get(1));

        // getView(2, ...) builds the third row; the comparison below shows its package as the one
        // included.
        list.getAdapter().getView(2, null, list).findViewById(R.id.choose_button).performClick();
        Activity compare = startNext(alternatives);
        TestSupport.await(() -> compare.findViewById(R.id.content_container).getVisibility() == View.VISIBLE);

        // The comparison screen shows only after the validator request has gone to the server for
        // the chosen alternative.
        assertTrue(TestApplication.backend().requests().contains(
                "GET mobile-subscription/v1/tel:4790000001/alternatives/validator?changeId=203"));
        assertEquals(List.of("Smart 20 GB"), TestSupport.texts(compare.findViewById(R.id.included_subscription_container)));
        assertEquals(List.of("Smart 10 GB"), TestSupport.texts(compare.findViewById(R.id.removed_subscription_container)));
        assertEquals(List.of("Welcome discount"), TestSupport.texts(compare.findViewById(R.id.removed_campaign_container)));
        // The comparison's close/retry button leads on to the order confirmation, checked by class
        // name.
        compare.findViewById(R.id.button_close_retry).performClick();
        assertEquals("no.talrimex.faktura.ui.salestips.OrderConfirmActivity",
                shadowOf(compare).getNextStartedActivity().getComponent().getClassName());
    }

    /** The details of a subscription chosen before (the current one), once every part is loaded. */
    private static Activity detail(String msisdn) throws Exception {
        // The screen is also given the current subscription through the manager singleton, set
        // before it starts so that it is there when the screen loads.
        SubscriptionModel chosen = new SubscriptionModel();
        chosen.msisdn = msisdn;
        SubscriptionManager.getInstance().setCurrentSubscription(chosen);
        // A plain activity serves only as the launcher, so that its shadow records the intent the
        // static start method sends.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SubscriptionDetailActivity.startSubscriptionDetailActivity(host, msisdn);
        Activity detail = startNext(host);
        // The progress indicator goes only once every part is loaded, so the tests read a complete
        // screen.
        TestSupport.await(() -> detail.findViewById(R.id.progress_indicator).getVisibility() == View.GONE);
        return detail;
    }

    private static Activity startNext(Activity from) throws Exception {
        // Pops the intent last started from this activity; with none it is null and the next line
        // throws.
        Intent next = shadowOf(from).getNextStartedActivity();
        // Builds the activity class named in the intent and runs it through setup; asSubclass
        // fails with a ClassCastException if that class is not an Activity.
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
    }

    private static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<>();
        // Each row is built fresh with getView(i, null, list), so rows outside the visible area
        // are read too, with their texts in row order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.addAll(TestSupport.texts(list.getAdapter().getView(i, null, list)));
        }
        return texts;
    }
}
