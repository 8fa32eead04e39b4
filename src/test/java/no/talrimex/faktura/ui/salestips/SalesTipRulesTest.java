/*
 * Tests the rules of the sales-tip manager and helpers without walking the whole tip UI. It covers
 * which tips the carousel and retention calls return, the new-tip count and its broadcast, the
 * locale gate on fetching, and an unknown category. It also covers the comparison's reaction to
 * failed validation, a refused order, and the formatting of prices and campaign texts. Each test
 * resets the backend, signs in and uses a bare host activity as the operation context. The shared
 * static helpers in SalesTipsTest load tips, tap through to the confirmation and read tracking
 * events.
 */
package no.talrimex.faktura.ui.salestips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TestApplication;
import no.talrimex.faktura.TestSupport;
import no.talrimex.faktura.bl.salestip.SalesTipManager;
import no.talrimex.faktura.bl.salestip.SalesTipProductChangeUtils;
import no.talrimex.faktura.bl.salestip.SalesTipProductUtils;
import no.talrimex.faktura.bl.subscription.SubscriptionManager;
import no.talrimex.faktura.data.SubscriptionModel;
import no.talrimex.faktura.data.salestip.SalesTip;
import no.talrimex.faktura.data.salestip.SalesTipProduct;
import no.talrimex.faktura.data.salestip.SalesTipProductChange;
import no.talrimex.faktura.data.salestip.SalesTipProductInformation;
import no.talrimex.faktura.data.subscription.SubscriptionProductCampaign;
import no.talrimex.faktura.network.framework.Operation;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "nb")
public class SalesTipRulesTest {

    /**
     * Plain activity built fresh for each test; it supplies the context for
     * Operation.OperationContext and is the parent that starts the compare screens.
     */
    private Activity host;

    @Before
    public void setUp() throws Exception {
        TestApplication.backend().reset();
        TestSupport.signedIn();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // Reuses the SalesTipsTest teardown so the reflective clearing of the in-memory ordered
        // tip ids stays in one place.
        new SalesTipsTest().tearDown();
    }

    @Test
    public void carouselAndRetentionTipsAreChosenAndNewTipsCounted() throws Exception {
        SubscriptionModel subscription = new SubscriptionModel();
        subscription.msisdn = "4790000001";
        // The msisdn matches the subscription key the backend's tips and later tests use, so the
        // manager asks for that subscription's tips.
        SubscriptionManager.getInstance().setCurrentSubscription(subscription);
        List<Intent> broadcasts = new ArrayList<>();
        // The receiver is registered on the application and collects every new-tip-count
        // broadcast; the sizes asserted after each step count how many changes were announced.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(SalesTipManager.ACTION_NEW_SALES_TIP_COUNT_CHANGED));

        List<SalesTip> carousel = new ArrayList<>();
        SalesTipManager.getInstance().getCarouselWithTipsForSubscription(SalesTip.PAGE_NAME.SUBSCRIPTION,
                new Operation.OperationContext(host), listInto(carousel));
        TestSupport.await(() -> !carousel.isEmpty());
        // The carousel holds only tip-1001, yet the count is 2 and one broadcast was sent, so the
        // count covers tips outside the carousel as well.
        assertEquals(List.of("tip-1001"), ids(carousel));
        assertEquals(2, SalesTipManager.getInstance().getNewSalesTipCount());
        assertEquals(1, broadcasts.size());

        List<SalesTip> retention = new ArrayList<>();
        SalesTipManager.getInstance().getRetentionTip(SalesTip.PAGE_NAME.SUBSCRIPTION, new Operation.OperationContext(host),
                new SalesTipManager.SalesTipLoadListener() {
                    @Override
                    public void onSuccess(SalesTip tip) {
                        retention.add(tip);
                    }

                    @Override
                    public void onFailed(Operation command) {
                    }
                });
        TestSupport.await(() -> !retention.isEmpty());
        assertEquals(List.of("tip-1002"), ids(retention));
        // Loading the retention tip leaves the broadcast count at 1, so it does not announce a
        // count change.
        assertEquals(1, broadcasts.size());

        SalesTipManager.getInstance().setSalesTipOld("tip-1001");
        // Marking the same tip old twice lowers the count only once, from 2 to 1, and adds one
        // broadcast; the looper is idled so queued broadcasts arrive before counting.
        SalesTipManager.getInstance().setSalesTipOld("tip-1001");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, SalesTipManager.getInstance().getNewSalesTipCount());
        assertEquals(2, broadcasts.size());
    }

    @Test
    @Config(qualifiers = "en")
    public void tipsAreOnlyFetchedInNorwegian() throws Exception {
        List<List<SalesTip>> answers = new ArrayList<>();
        SalesTipManager.getInstance().getAllTips(SalesTip.PAGE_NAME.WE_RECOMMEND, new Operation.OperationContext(host),
                new SalesTipManager.SalesTipListLoadListener() {
                    @Override
                    public void onSuccess(List<SalesTip> tips) {
                        answers.add(tips);
                    }

                    @Override
                    public void onFailed(Operation command) {
                    }
                });
        // With English resources the listener receives exactly one empty list at once, with no
        // await, and the loop below shows no request path contains sales-tips.
        assertEquals(List.of(List.of()), answers);
        for (String request : TestApplication.backend().requests()) {
            assertFalse(request, request.contains("sales-tips"));
        }
    }

    @Test
    public void aTipOfACategoryTheAppDoesNotKnowStillLoads() throws Exception {
        for (JsonElement tip : TestApplication.backend().state().getAsJsonArray("tips")) {
            if (tip.getAsJsonObject().get("id").getAsString().equals("tip-1001")) {
                // Editing the backend state in place changes what the next fetch serves; the tip
                // still loads, with a null salesTipCategory instead of a failure.
                tip.getAsJsonObject().addProperty("category", "SEASONAL");
            }
        }
        assertNull(SalesTipsTest.tip(host, "tip-1001").salesTipCategory);
    }

    @Test
    public void failedValidationClosesTheComparison() throws Exception {
        SalesTip tip = SalesTipsTest.tip(host, "tip-1001");
        // the number has left the customer since the tip was fetched
        TestApplication.backend().area("subscriptions").getAsJsonObject("4790000001").addProperty("user", "c-9999");
        TestApplication.backend().area("subscriptions").getAsJsonObject("4790000001").addProperty("owner", "c-9999");
        TestApplication.backend().area("subscriptions").getAsJsonObject("4790000001").addProperty("payer", "c-9999");
        SubscriptionCompareActivity.startSubscriptionCompareActivity(host, tip);
        SubscriptionCompareActivity compare = TestSupport.started(host, SubscriptionCompareActivity.class);
        TestSupport.await(() -> ShadowDialog.getLatestDialog() != null);

        // After the failure the change button stays invisible, and the dialog's positive button
        // (button1) finishes the comparison once the looper runs.
        assertEquals(View.INVISIBLE, compare.findViewById(R.id.button_change_to_suggested).getVisibility());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(compare.isFinishing());
    }

    @Test
    public void refusedOrderIsShownAndNotTrackedAsOrdered() throws Exception {
        SalesTip tip = SalesTipsTest.tip(host, "tip-1001");
        // changed today on another channel: the next change waits for the quarantine
        TestApplication.backend().area("subscriptions").getAsJsonObject("4790000001").addProperty("lastChanged",
                standin.BackendServer.date(standin.BackendServer.today()));
        // Index 2 of the returned array is the order confirmation screen.
        Activity confirm = SalesTipsTest.toConfirmation(host, tip)[2];
        confirm.findViewById(R.id.order_confirm_button).performClick();
        SubscriptionOrderFinishedActivity finished = TestSupport.started(confirm, SubscriptionOrderFinishedActivity.class);
        TextView title = finished.findViewById(R.id.title);
        TestSupport.await(() -> title.getText().length() > 0);

        assertEquals(finished.getString(R.string.change_subscription_result_title_negative), title.getText().toString());
        assertEquals(finished.getString(R.string.common_retry), ((TextView) finished.findViewById(R.id.button)).getText().toString());
        // A refused order cancels the result, records no ORDERED event, and leaves productId at
        // 202; a successful order in SalesTipsTest moves it to 203.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(finished).getResultCode());
        SalesTipsTest.runTracking();
        assertEquals(List.of(), SalesTipsTest.tracked("ORDERED", "Abonnement"));
        assertEquals(202, TestApplication.backend().area("subscriptions").getAsJsonObject("4790000001").get("productId").getAsInt());
    }

    @Test
    public void priceAndCampaignTexts() throws Exception {
        // The offer has a discounted monthly cost of 449 with a list amount of 549 and one
        // campaign, 601; org.json accepts the single-quoted keys.
        SalesTipProductInformation offer = new SalesTipProductInformation(new JSONObject(
                "{'price': {'monthlyCost': {'amount': 449, 'discounted': true, 'discountedListAmount': 549}},"
                        + " 'campaigns': [{'id': 601, 'name': 'Half price'}]}"));
        Spanned price = SalesTipHelper.getStrikeThroughPriceInformation(offer.monthlyPrice);
        // The list price comes first, then seven non-breaking spaces, then the discounted price;
        // the strike-through span covers only "549,-".
        assertEquals("549,-\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0449,-", price.toString());
        StrikethroughSpan strike = price.getSpans(0, price.length(), StrikethroughSpan.class)[0];
        assertEquals("549,-", price.subSequence(price.getSpanStart(strike), price.getSpanEnd(strike)).toString());
        // getPrice with true gives the discounted amount 449, and with false the list amount 549.
        assertEquals("449,-", SalesTipHelper.getPrice(offer, true));
        assertEquals("549,-", SalesTipHelper.getPrice(offer, false));

        List<SalesTipProductChange> changes = new Gson().fromJson("[{'productId': 601, 'productName': 'Half price', 'result': 'ADDED'},"
                + " {'productId': 602, 'productName': 'Free month', 'result': 'ADDED'}]", new TypeToken<List<SalesTipProductChange>>() {}.getType());
        // Of changes 601 and 602, 601 is also a campaign of the offer and is filtered out, leaving
        // only "Free month".
        List<SalesTipProductChange> extra = SalesTipProductChangeUtils.filterOutProductChangesIfExistsInCampaing(changes, offer.getCampaignChanges());
        assertEquals("Free month", extra.get(0).productName);
        assertEquals(1, extra.size());
        // Each campaign product becomes one line of the form "- name\n".
        assertEquals("- Half price\n", SalesTipHelper.getCampaignProducts(offer.getCampaignChanges(), true));

        List<SubscriptionProductCampaign> campaigns = new Gson().fromJson("[{'productId': 601, 'prices': [{'type': 'MONTHLY_PRICE_ADJUSTMENT', 'price': -225}]},"
                + " {'productId': 603, 'prices': []}]", new TypeToken<List<SubscriptionProductCampaign>>() {}.getType());
        List<SalesTipProduct> products = List.of(offer.campaignProducts.get(0), new SalesTipProduct(new JSONObject("{'id': 603, 'name': 'Bonus'}")));
        // Only 601 has a MONTHLY_PRICE_ADJUSTMENT price, so 603 with an empty price list is
        // dropped; both ids appear in campaigns, so the second filter keeps both in order.
        assertEquals(List.of(products.get(0)), SalesTipProductUtils.filterMonthlyPriceOverriderProducts(products, campaigns));
        assertEquals(products, SalesTipProductUtils.filterBySubscriptionProductCampaign(products, campaigns));
    }

    /**
     * Failures are ignored, so a failed load shows up only as an await that never completes.
     */
    private static SalesTipManager.SalesTipListLoadListener listInto(List<SalesTip> into) {
        return new SalesTipManager.SalesTipListLoadListener() {
            @Override
            public void onSuccess(List<SalesTip> tips) {
                into.addAll(tips);
            }

            @Override
            public void onFailed(Operation command) {
            }
        };
    }

    /**
     * Keeps the tips' order, so comparisons with List.of also check ordering.
     */
    private static List<String> ids(List<SalesTip> tips) {
        List<String> ids = new ArrayList<>();
        for (SalesTip tip : tips) {
            ids.add(tip.salesTipId);
        }
        return ids;
    }
}
