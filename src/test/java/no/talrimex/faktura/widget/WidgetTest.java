/*
 * Creates the widget in Robolectric's widget host and checks what it draws and does in each case:
 * one subscription, several subscriptions, a split-usage subscription with payer buttons, no login
 * token, a failed usage request, a tap and the removal of the last widget. Creating or clicking
 * the widget only queues service intents; runServices() then runs each queued WidgetService intent
 * in turn, and shown() reads the bitmaps it drew. The host field, the fake backend and the
 * preferences singleton that store() writes are shared within a test, so a widget's config must be
 * stored before the services run for it to count. The scheduled alarm is compared with exact
 * times, which works only because the clock stands still.
 */
package no.talrimex.faktura.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonElement;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowSystem;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TestApplication;
import no.talrimex.faktura.TestSupport;
import no.talrimex.faktura.bc.PreferencesConnector;
import no.talrimex.faktura.data.SubscriptionModel;
import no.talrimex.faktura.data.widget.WidgetConfig;
import no.talrimex.faktura.operation.mobileusage.UnbilledOperation_v2.SUBSCRIPTION_PAYER_TYPE;
import no.talrimex.faktura.ui.DispatcherActivity;
import no.talrimex.faktura.ui.main.MainActivity;

/**
 * The home-screen widget in Robolectric's widget host: adding it (the setup screen), its updates
 * by WidgetService, a tap on it and its removal. The widget shows its parts as bitmaps; TextCanvas
 * writes the texts drawn on a bitmap into the bitmap's description, which shown() reads. The widget
 * package is instrumented so that it reads Robolectric's clock, which stands still.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.TextCanvas.class, instrumentedPackages = "no.talrimex.faktura.widget")
public class WidgetTest {

    @Implements(Canvas.class)
    public static class TextCanvas extends ShadowLegacyCanvas {
        /**
         * Calls the normal canvas first so that the drawing is kept, then records the text in
         * brackets so that separate draws stay apart in the description.
         */
        @Implementation
        protected void drawText(String text, float x, float y, Paint paint) {
            super.drawText(text, x, y, paint);
            appendDescription("[" + text + "]");
        }

        @Implementation
        protected void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
            super.drawText(text, start, end, x, y, paint);
            appendDescription("[" + text.subSequence(start, end) + "]");
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAppWidgetManager host;

    @Before
    public void setUp() throws Exception {
        TestApplication.backend().reset();
        // Each test uses the shadow of the application's widget manager as its host, for creating
        // widgets and reading their views.
        host = shadowOf(AppWidgetManager.getInstance(app));
    }

    @Test
    public void addingAWidgetPicksTheOnlySubscriptionByItself() throws Exception {
        TestSupport.signedIn();
        // With two of the three subscriptions removed from the backend, only 4790000001 is left to
        // choose.
        TestApplication.backend().area("subscriptions").remove("4790000002");
        TestApplication.backend().area("subscriptions").remove("4790000003");
        int id = host.createWidget(WidgetProvider_v2.class, R.layout.widget_skeleton);
        // getNextStartedService pops each intent, so the loop ends with the queue empty and
        // runServices() below runs only what the setup screen starts.
        while (shadowOf(app).getNextStartedService() != null) {
            // the host's first update; the setup screen starts its own
        }

        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app, WidgetConfigActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        WidgetConfigActivity setup = Robolectric.buildActivity(WidgetConfigActivity.class, configure).setup().get();
        // With one subscription the screen chooses and finishes by itself, so the test waits for
        // it to finish instead of clicking.
        TestSupport.await(setup::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        // The default of -1 makes a result without a widget id fail instead of matching by chance.
        assertEquals(id, shadowOf(setup).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        WidgetConfig config = PreferencesConnector.getInstance().getWidgetConfig(id);
        assertEquals("4790000001", config.subscription.msisdn);
        assertEquals(SUBSCRIPTION_PAYER_TYPE.PRIVATE, config.subscriptionType);
        runServices();
        Map<String, String> shown = shown(id);
        assertTrue(shown.toString(), shown.get("title_as_image").contains("[900 00 001]"));
        assertTrue(shown.toString(), shown.get("content_as_image").contains("[of 11 GB]"));
    }

    @Test
    public void updateDrawsUsageAndPayerButtonsAndSchedulesTheNextUpdateFromTheConfig() throws Exception {
        TestSupport.signedIn();
        // A frequency of "45" must come back as an alarm 45 * 60000 = 2,700,000 ms after the
        // current time.
        TestApplication.backend().area("config").addProperty("widgetUpdateFrequency2", "45");
        int id = host.createWidget(WidgetProvider_v2.class, R.layout.widget_skeleton);
        // Split usage is on, which gives the widget its private and business buttons.
        store(id, "4790000003", true);
        runServices();

        Map<String, String> shown = shown(id);
        // (?s) lets . match across the drawn texts, so the price must be drawn before the number
        // in the title image.
        assertTrue(shown.toString(), shown.get("title_as_image").matches("(?s).*\\[99,00].*\\[900 00 003].*"));
        assertTrue(shown.toString(), shown.get("content_as_image").contains("[of 15 GB]"));
        assertTrue(shown.get("private_usage_button").contains(app.getString(R.string.main_usage_screen_private_usage).toUpperCase()));
        assertTrue(shown.get("business_usage_button").contains(app.getString(R.string.main_usage_screen_business_usage).toUpperCase()));
        // collect() skips views that are not visible, so the missing ProgressBar and button keys
        // mean those views are hidden.
        assertFalse(shown.containsKey("ProgressBar"));
        assertFalse(shown.containsKey("button"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(AlarmManager.RTC, alarm.type);
        // The frozen clock makes the exact sum stable between the update and this check.
        assertEquals(ShadowSystem.currentTimeMillis() + 45 * 60000L, alarm.triggerAtTime);
        assertEquals(WidgetService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // The business button must store the NORMAL payer and request usage with payer=NORMAL.
        host.getViewFor(id).findViewById(R.id.business_usage_button).performClick();
        runServices();
        assertEquals(SUBSCRIPTION_PAYER_TYPE.NORMAL, PreferencesConnector.getInstance().getWidgetConfig(id).subscriptionType);
        assertTrue(TestApplication.backend().requests().contains("GET mobile-usage/v1/tel:4790000003/unbilled?payer=NORMAL&splitRoaming=true"));
    }

    @Test
    public void tapOpensTheAppOnTheWidgetsSubscription() throws Exception {
        TestSupport.signedIn();
        int id = host.createWidget(WidgetProvider_v2.class, R.layout.widget_skeleton);
        store(id, "4790000001", false);
        runServices();

        host.getViewFor(id).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(DispatcherActivity.class.getName(), open.getComponent().getClassName());
        DispatcherActivity dispatcher = Robolectric.buildActivity(DispatcherActivity.class, open).setup().get();
        Intent main = shadowOf(dispatcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        SubscriptionModel shownFirst = (SubscriptionModel) main.getSerializableExtra(MainActivity.EXTRA_SELECTED_SUBSCRIPTION);
        assertEquals("4790000001", shownFirst.msisdn);
    }

    @Test
    public void removingTheLastWidgetCancelsTheScheduledUpdate() throws Exception {
        TestSupport.signedIn();
        int id = host.createWidget(WidgetProvider_v2.class, R.layout.widget_skeleton);
        runServices();
        assertEquals(1, alarms().getScheduledAlarms().size());

        // Delivers the disabled broadcast straight to the provider, as when the last widget is
        // removed; the alarm must be gone afterwards.
        host.getAppWidgetProviderFor(id).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void withoutATokenTheWidgetAsksToLogInAndTheSetupLogsInFirst() throws Exception {
        int id = host.createWidget(WidgetProvider_v2.class, R.layout.widget_skeleton);
        runServices();
        Map<String, String> shown = shown(id);
        assertTrue(shown.get("content_as_image").contains(app.getString(R.string.widget_message_you_need_to_log_in_to_use_the_widget)));
        assertTrue(shown.get("button").contains(app.getString(R.string.widget_log_in)));
        // Without a token the widget asks to log in and makes no backend request at all.
        assertTrue(TestApplication.backend().requests().isEmpty());

        WidgetConfigActivity setup = openSetupFromTheButton(id);
        ShadowActivity.IntentForResult login = shadowOf(setup).getNextStartedActivityForResult();
        assertEquals(DispatcherActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(WidgetConfigActivity.LOGIN_REQUEST, login.requestCode);
        // the login succeeds, and the dispatcher answers its caller
        TestSupport.signedIn();
        ActivityController<DispatcherActivity> dispatcher = Robolectric.buildActivity(DispatcherActivity.class, login.intent);
        // The calling activity is set before setup, so the dispatcher finishes with a result for
        // the setup screen; the result code is then handed to the setup screen by hand.
        shadowOf(dispatcher.get()).setCallingActivity(new ComponentName(app, WidgetConfigActivity.class));
        dispatcher.setup();
        shadowOf(setup).receiveResult(login.intent, shadowOf(dispatcher.get()).getResultCode(), null);

        assertEquals(List.of("900 00 001", "900 00 002", "900 00 003"), listed(setup));
    }

    @Test
    public void severalSubscriptionsAreListedToChooseFrom() throws Exception {
        TestSupport.signedIn();
        int id = host.createWidget(WidgetProvider_v2.class, R.layout.widget_skeleton);
        runServices();
        Map<String, String> shown = shown(id);
        assertTrue(shown.get("content_as_image").contains(app.getString(R.string.widget_message_you_have_multiple_subscriptions)));
        assertTrue(shown.get("button").contains(app.getString(R.string.widget_config_choose_subscription)));

        WidgetConfigActivity setup = openSetupFromTheButton(id);
        assertEquals(List.of("900 00 001", "900 00 002", "900 00 003"), listed(setup));
        ListView list = setup.findViewById(R.id.subscription_list);
        // Position 2 and id 2 are the third row, so 4790000003 is stored.
        list.performItemClick(list.getChildAt(2), 2, 2);

        assertTrue(setup.isFinishing());
        assertEquals(id, shadowOf(setup).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals("4790000003", PreferencesConnector.getInstance().getWidgetConfig(id).subscription.msisdn);
    }

    @Test
    public void aFailedUsageRequestShowsTheServerErrorAndRetries() throws Exception {
        TestSupport.signedIn();
        int id = host.createWidget(WidgetProvider_v2.class, R.layout.widget_skeleton);
        store(id, "4790000001", false);
        // remove returns the removed subscription, which is kept to put back later; while it is
        // missing, the usage request fails.
        JsonElement subscription = TestApplication.backend().area("subscriptions").remove("4790000001");
        runServices();
        Map<String, String> shown = shown(id);
        assertTrue(shown.get("content_as_image").contains(app.getString(R.string.widget_message_server_error)));
        assertTrue(shown.get("button").contains(app.getString(R.string.common_retry)));

        TestApplication.backend().area("subscriptions").add("4790000001", subscription);
        // The same button now retries, and after the services run the usage is drawn again.
        host.getViewFor(id).findViewById(R.id.button).performClick();
        runServices();
        assertTrue(shown(id).toString(), shown(id).get("content_as_image").contains("[of 11 GB]"));
    }

    /** The widget's subscription as the setup screen stores it. */
    private static void store(int id, String msisdn, boolean splitUsage) {
        WidgetConfig config = new WidgetConfig();
        config.subscription = new SubscriptionModel();
        config.subscription.msisdn = msisdn;
        // With split usage off the widget draws no payer buttons.
        config.subscription.hasSplitUsage = splitUsage;
        PreferencesConnector.getInstance().setWidgetConfig(id, config);
    }

    /** Runs the WidgetService intents started so far, as the system would. */
    private void runServices() {
        Intent service;
        // Runs started WidgetService intents synchronously on the test thread; other services are
        // popped and dropped. Intents started while one is handled are queued and run by the same
        // loop.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if (service.getComponent().getClassName().equals(WidgetService.class.getName())) {
                Robolectric.buildIntentService(WidgetService.class, service).handleIntent();
            }
        }
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    private WidgetConfigActivity openSetupFromTheButton(int id) {
        host.getViewFor(id).findViewById(R.id.button).performClick();
        Intent setup = shadowOf(app).getNextStartedActivity();
        assertEquals(id, setup.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        return Robolectric.buildActivity(WidgetConfigActivity.class, setup).setup().get();
    }

    /** The rows of the setup screen's subscription list, once loaded. */
    private static List<String> listed(WidgetConfigActivity setup) throws InterruptedException {
        ListView list = setup.findViewById(R.id.subscription_list);
        TestSupport.await(() -> list.getAdapter() != null);
        // Has the list create its rows, so that their texts can be read.
        shadowOf(list).populateItems();
        return TestSupport.texts(list);
    }

    /** Per visible view of the widget: the texts drawn on an image (by its id), or the view type. */
    private Map<String, String> shown(int id) {
        // Keeps traversal order; views with the same id or class share a key, and the later one
        // replaces the earlier.
        Map<String, String> shown = new LinkedHashMap<>();
        collect(host.getViewFor(id), shown);
        return shown;
    }

    private static void collect(View view, Map<String, String> shown) {
        // A hidden view drops its whole subtree, so hidden parts never appear in the map.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
            // Keyed by the view's id name; a view without an id makes getResourceEntryName throw.
            shown.put(view.getResources().getResourceEntryName(view.getId()), shadowOf(bitmap).getDescription());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), shown);
            }
        } else {
            // Other visible leaves are recorded by type with an empty value, so only their
            // presence can be checked.
            shown.put(view.getClass().getSimpleName(), "");
        }
    }
}
