/*
 * Robolectric tests of the SIM card jobs: show and copy the PUK, activate, block, unblock and
 * order a new card, plus input checks and failed results. Every flow starts from the SIM grid of
 * the subscription details, which openCard opens. Robolectric does not chain activities, so each
 * next screen is built from the intent its caller started. Each finished screen's result is handed
 * back by hand through back. The backend is reset before every test and a current subscription is
 * set. The fake backend's stored areas and request log are read to prove what was sent.
 */
package no.talrimex.faktura.ui.simcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TestApplication;
import no.talrimex.faktura.TestSupport;
import no.talrimex.faktura.bl.subscription.SubscriptionManager;
import no.talrimex.faktura.data.SubscriptionModel;
import no.talrimex.faktura.ui.subscription.SubscriptionDetailActivity;
import no.talrimex.faktura.ui.view.simcard.SimCardView;

/** The SIM card jobs, each from the SIM grid of the subscription details of 4790000001. */
@RunWith(RobolectricTestRunner.class)
public class SimCardTest {

    /**
     * Positions of the card views in grid order, main first and twin second, as the grid texts in
     * the block test show.
     */
    private static final int MAIN = 0;
    private static final int TWIN = 1;

    /**
     * Set by openCard and used to hand results back to the grid.
     */
    private Activity subscriptionDetail;

    /**
     * Resets the fake backend so that barring, new cards and orders from earlier tests do not
     * carry over.
     */
    @Before
    public void signIn() throws Exception {
        TestApplication.backend().reset();
        TestSupport.signedIn();
        // the subscription the dashboard has chosen
        SubscriptionModel current = new SubscriptionModel();
        current.msisdn = "4790000001";
        SubscriptionManager.getInstance().setCurrentSubscription(current);
    }

    @Test
    public void detailShowsTheCardAndCopiesItsPuk() throws Exception {
        SimCardDetailActivity detail = openCard(MAIN);

        List<String> texts = TestSupport.texts(detail.findViewById(android.R.id.content));
        assertTrue(texts.toString(), texts.containsAll(List.of("Samsung Galaxy S23",
                detail.getString(R.string.simcards_type_main), "900 00 001",
                detail.getString(R.string.block_simcard_title), detail.getString(R.string.simcards_activate))));
        assertFalse(texts.contains(detail.getString(R.string.simcards_blocked)));
        assertFalse(texts.contains(detail.getString(R.string.unblock_simcard_title)));

        // The PUK dialog shows the code.
        detail.findViewById(R.id.show_puk_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("12345678", shadowOf(dialog).getMessage().toString());
        // The negative button copies the PUK to the clipboard and closes the dialog. Idling the
        // main looper lets the posted dismissal run before isShowing is checked.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("12345678", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void activatesANewSimCardByItsIccId() throws Exception {
        SimCardDetailActivity detail = openCard(MAIN);
        detail.findViewById(R.id.activate_button).performClick();
        ActivateActivity activate = next(detail, ActivateActivity.class);
        ((TextView) activate.findViewById(R.id.sim_number_text)).setText("89470000000000009999");
        activate.findViewById(R.id.activate_button).performClick();
        ActivateResultActivity result = next(activate, ActivateResultActivity.class);

        assertSucceeded(result, R.string.activate_simcard_result_title_positive);
        JsonObject card = TestApplication.backend().area("simcards").getAsJsonArray("4790000001").get(0).getAsJsonObject();
        assertEquals("89470000000000009999", card.get("iccId").getAsString());
        // Closing the result sends RESULT_OK back, and the activation screen then finishes too.
        close(result, activate);
        assertTrue(activate.isFinishing());
    }

    @Test
    public void blocksTheCardWithItsPin() throws Exception {
        SimCardDetailActivity detail = openCard(MAIN);
        detail.findViewById(R.id.block_button).performClick();
        BlockSimCardActivity pin = next(detail, BlockSimCardActivity.class);
        BlockSimCardResultActivity result = enterPin(pin, "1234", BlockSimCardResultActivity.class);

        assertSucceeded(result, R.string.result_screen_title_success);
        // The backend records a barring entry with barred set for the card's number.
        assertTrue(barring().getAsJsonObject("4790000001").get("barred").getAsBoolean());
        // the detail screen and the grid behind it reload and show the card barred
        close(result, pin);
        back(pin, detail);
        // Results travel back step by step, result to PIN screen to detail to grid. Each one makes
        // its receiver reload.
        showsBarred(detail, true);
        detail.onBackPressed();
        back(detail, subscriptionDetail);
        String blocked = detail.getString(R.string.simcards_blocked);
        // The twin is already barred in the seed data, so both cards end up showing as blocked.
        TestSupport.await(() -> TestSupport.texts(subscriptionDetail.findViewById(R.id.simcard_container)).equals(List.of(
                detail.getString(R.string.simcards_type_main), blocked, detail.getString(R.string.simcards_type_twin), blocked)));
    }

    @Test
    public void unblocksTheBarredTwinCard() throws Exception {
        SimCardDetailActivity detail = openCard(TWIN);
        showsBarred(detail, true);
        assertEquals(View.GONE, detail.findViewById(R.id.block_button).getVisibility());
        detail.findViewById(R.id.unblock_button).performClick();
        UnblockSimCardActivity pin = next(detail, UnblockSimCardActivity.class);
        UnblockSimCardResultActivity result = enterPin(pin, "2345", UnblockSimCardResultActivity.class);

        assertSucceeded(result, R.string.unblock_simcard_result_title_positive);
        // Unblocking removes the twin's barring entry entirely, rather than setting barred to
        // false.
        assertFalse(barring().has("4790000011"));
        close(result, pin);
        back(pin, detail);
        showsBarred(detail, false);
    }

    @Test
    public void ordersANewGoldenSimCardForTheUser() throws Exception {
        TestApplication.backend().area("config").addProperty("newSimCardsAreGolden", "true");
        SimCardDetailActivity detail = openCard(MAIN);
        detail.findViewById(R.id.order_new_button).performClick();
        OrderNewActivity order = next(detail, OrderNewActivity.class);
        // Address and description load on their own, so both must be visible before the texts are
        // checked.
        TestSupport.await(() -> order.findViewById(R.id.address_container).getVisibility() == View.VISIBLE
                && order.findViewById(R.id.description_text_view).getVisibility() == View.VISIBLE);
        assertTrue(TestSupport.texts(order.findViewById(android.R.id.content)).containsAll(List.of(
                order.getString(R.string.order_simcard_golden_description), "The SIM card is sent to Ola Nordmann.")));

        order.findViewById(R.id.order_new_button).performClick();
        OrderNewResultActivity result = next(order, OrderNewResultActivity.class);
        assertSucceeded(result, R.string.order_new_simcard_result_title_positive);
        // The backend's first stored order must be for the current subscription's number.
        JsonObject placed = TestApplication.backend().area("simOrders").entrySet().iterator().next().getValue().getAsJsonObject();
        assertEquals("4790000001", placed.get("simMsisdn").getAsString());
        close(result, order);
        assertTrue(order.isFinishing());
    }

    @Test
    public void simNumberAndPinAreCheckedBeforeTheButtonShows() {
        ActivateActivity activate = Robolectric.buildActivity(ActivateActivity.class).setup().get();
        TextView simNumber = activate.findViewById(R.id.sim_number_text);
        View activateButton = activate.findViewById(R.id.activate_button);
        assertEquals(View.GONE, activateButton.getVisibility());
        // A 20-character number shows the button and 19 characters hide it again. Only length is
        // checked here, as the failure test shows.
        simNumber.setText("89470000000000009999");
        assertEquals(View.VISIBLE, activateButton.getVisibility());
        simNumber.setText("8947000000000000999");
        assertEquals(View.GONE, activateButton.getVisibility());

        BlockSimCardActivity block = Robolectric.buildActivity(BlockSimCardActivity.class).setup().get();
        TextView pin = block.findViewById(R.id.pin_text);
        View pinButton = block.findViewById(R.id.pin_button);
        // Four digits show the PIN button. Three digits, a letter, or 0000 hide it.
        pin.setText("1234");
        assertEquals(View.VISIBLE, pinButton.getVisibility());
        for (String wrong : new String[] {"123", "12a4", "0000"}) {
            pin.setText(wrong);
            assertEquals(wrong, View.GONE, pinButton.getVisibility());
        }
    }

    @Test
    public void failedResultsShowTheBackendsReasonAndRetry() throws Exception {
        SimCardDetailActivity detail = openCard(MAIN);
        detail.findViewById(R.id.block_button).performClick();
        BlockSimCardActivity pin = next(detail, BlockSimCardActivity.class);
        // The backend refuses this PIN and returns its message, which the result screen shows.
        BlockSimCardResultActivity block = enterPin(pin, "9999", BlockSimCardResultActivity.class);

        assertFailed(block, "Wrong PIN.");
        assertEquals(1, posts("barring"));
        // Retry repeats the request on the same screen, so the barring posts rise from 1 to 2.
        block.findViewById(R.id.button).performClick();
        assertFailed(block, "Wrong PIN.");
        assertEquals(2, posts("barring"));
        // Going back from a failure returns RESULT_CANCELED, so the PIN screen stays open and the
        // card remains unbarred.
        block.onBackPressed();
        back(block, pin);
        assertFalse(pin.isFinishing());
        assertFalse(barring().has("4790000001"));

        // a number of the right length with wrong characters passes the screen, the backend refuses it
        detail.findViewById(R.id.activate_button).performClick();
        ActivateActivity activate = next(detail, ActivateActivity.class);
        ((TextView) activate.findViewById(R.id.sim_number_text)).setText("8947000000000000999X");
        activate.findViewById(R.id.activate_button).performClick();
        ActivateResultActivity result = next(activate, ActivateResultActivity.class);
        assertFailed(result, "The SIM card number is not valid.");
        assertEquals(result.getString(R.string.activate_simcard_result_title_negative),
                ((TextView) result.findViewById(R.id.title)).getText().toString());
    }

    /** The SIM detail screen of the grid's card at index, loaded. */
    private SimCardDetailActivity openCard(int index) throws Exception {
        // The grid belongs to the subscription named in the "subscription" extra.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), SubscriptionDetailActivity.class)
                .putExtra("subscription", "4790000001");
        subscriptionDetail = Robolectric.buildActivity(SubscriptionDetailActivity.class, start).setup().get();
        List<SimCardView> cards = new ArrayList<>();
        // Polls until the grid holds more card views than index.
        TestSupport.await(() -> simCardViews(subscriptionDetail.findViewById(R.id.simcard_container), cards) > index);
        cards.get(index).performClick();
        SimCardDetailActivity detail = next(subscriptionDetail, SimCardDetailActivity.class);
        // The detail screen is ready once its progress bar is gone.
        TestSupport.await(() -> detail.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        return detail;
    }

    /**
     * A depth-first walk that adds every SimCardView in child order. It returns the list's size,
     * which counts views gathered by earlier calls too.
     */
    private static int simCardViews(View view, List<SimCardView> cards) {
        if (view instanceof SimCardView) {
            cards.add((SimCardView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                simCardViews(((ViewGroup) view).getChildAt(i), cards);
            }
        }
        return cards.size();
    }

    /** The screen that from started, created and shown. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Fails if the next started screen is not of type. Otherwise it builds that screen from
        // its intent and takes it through setup.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Types the PIN, taps the button and returns the result screen that the tap started.
     */
    private static <T extends Activity> T enterPin(PinActivity pinScreen, String pin, Class<T> resultType) {
        ((TextView) pinScreen.findViewById(R.id.pin_text)).setText(pin);
        pinScreen.findViewById(R.id.pin_button).performClick();
        return next(pinScreen, resultType);
    }

    /** Taps the result screen's button, which closes it, and goes back to the screen that started it. */
    private static void close(Activity result, Activity caller) {
        result.findViewById(R.id.button).performClick();
        back(result, caller);
    }

    /** Hands a finished screen's result to the screen that started it. */
    private static void back(Activity finished, Activity caller) {
        // The finished screen's own start intent tells the caller which request the result
        // answers.
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), null);
    }

    /**
     * Success means RESULT_OK, the given title, and a button that reads close.
     */
    private static void assertSucceeded(Activity result, int title) throws Exception {
        awaitOutcome(result);
        assertEquals(Activity.RESULT_OK, shadowOf(result).getResultCode());
        assertEquals(result.getString(title), ((TextView) result.findViewById(R.id.title)).getText().toString());
        assertEquals(result.getString(R.string.common_close), ((TextView) result.findViewById(R.id.button)).getText().toString());
    }

    /**
     * Failure means RESULT_CANCELED, the backend's reason as the description, and a button that
     * reads retry.
     */
    private static void assertFailed(Activity result, String reason) throws Exception {
        awaitOutcome(result);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(result).getResultCode());
        assertEquals(reason, ((TextView) result.findViewById(R.id.description)).getText().toString());
        assertEquals(result.getString(R.string.common_retry), ((TextView) result.findViewById(R.id.button)).getText().toString());
    }

    /**
     * The outcome counts as shown once the content is visible and the button is enabled again.
     */
    private static void awaitOutcome(Activity result) throws Exception {
        TestSupport.await(() -> result.findViewById(R.id.content_container).getVisibility() == View.VISIBLE
                && result.findViewById(R.id.button).isEnabled());
    }

    /** Waits until the detail screen shows the card barred (unblock only) or open (block and more). */
    private static void showsBarred(SimCardDetailActivity detail, boolean barred) throws Exception {
        TestSupport.await(() -> detail.findViewById(barred ? R.id.unblock_button : R.id.block_button).getVisibility() == View.VISIBLE);
        // The blocked label is visible exactly when the card is barred.
        assertEquals(barred ? View.VISIBLE : View.GONE, detail.findViewById(R.id.blocked_view).getVisibility());
    }

    private static JsonObject barring() {
        return TestApplication.backend().area("barring");
    }

    /**
     * Counts logged requests that start with POST and end with path, for example the posts that
     * hit "barring".
     */
    private static long posts(String path) {
        return TestApplication.backend().requests().stream()
                .filter(request -> request.startsWith("POST") && request.endsWith(path)).count();
    }
}
