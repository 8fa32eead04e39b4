/*
 * Robolectric tests that drive the settings screen of MainActivity against the test application's
 * fake backend. Each test starts with the backend reset and a signed-in user, and most open the
 * screen through openSettings, which waits for the profile load to finish. The tests check the
 * contact photo and texts, the GPS section, the change-password and change-username web pages, the
 * terms page, log out, a refused customer, and page errors. For the web pages, submit plays the
 * part of the web view over real HTTP and returns the redirect address. The activity then
 * intercepts that address and finishes. resultReloadsTheProfile hands the result back and proves
 * that the profile is fetched again. The GPS flag is static config shared across tests, so it is
 * switched off after each one.
 */
package no.talrimex.faktura.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TelenorApplication;
import no.talrimex.faktura.TestApplication;
import no.talrimex.faktura.TestSupport;
import no.talrimex.faktura.bl.LocationManager;
import no.talrimex.faktura.bl.UserManager;
import no.talrimex.faktura.security.SecurityManager;
import no.talrimex.faktura.ui.login.SsoLoginActivity;
import no.talrimex.faktura.ui.main.MainActivity;
import no.talrimex.faktura.ui.main.SlidingMenuFragment;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Kept only where a test must pause and resume the same activity.
     */
    private ActivityController<MainActivity> controller;
    /**
     * The activity under test, read by tap, awaitProfile and resultReloadsTheProfile, so
     * openSettings or the test itself must set it first.
     */
    private MainActivity main;

    /**
     * Resets the backend so that changes from earlier tests cannot leak into this one, such as the
     * new password, a changed last name or a swapped customerId.
     */
    @Before
    public void signIn() throws Exception {
        TestApplication.backend().reset();
        TestSupport.signedIn();
    }

    /**
     * The flag lives in static config, so it would outlive this test unless turned back off here.
     */
    @After
    public void productionBuild() throws Exception {
        gpsToggle(false);
    }

    @Test
    public void profileFromTheDrawerShowsCustomerPhotoVersionLocationToggleAndAntivirusStatus() throws Exception {
        // The app's contact queries are answered by AddressBook. Its single row has id 7, the same
        // id as the photo stream registered below.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        // A 3x3 bitmap, so a width of 3 on the shown image proves it came from this stream and not
        // from a placeholder.
        Bitmap photo = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Any read of the photo directory under contact 7 now returns these PNG bytes.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(Uri.withAppendedPath(
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7),
                ContactsContract.Contacts.Photo.CONTENT_DIRECTORY), new ByteArrayInputStream(png.toByteArray()));
        // Eligible plus anti-virus on plus a last scan makes the status read "active" with the
        // scan day and short month name.
        SecurityManager.getInstance().setEligible();
        antiVirusOn();
        SecurityManager.getInstance().setLastScan(new GregorianCalendar(2024, Calendar.MARCH, 5));

        // setup() takes the activity through create, start and resume, so the drawer is ready to
        // click.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        ListView menu = main.findViewById(R.id.sliding_menu_list);
        // Clicks the drawer row at the SETTINGS position, so a change in menu order moves the
        // click with it.
        menu.performItemClick(null, SlidingMenuFragment.MENU_ITEM.SETTINGS.ordinal(), 0);
        awaitProfile();

        // The version comes from the package manager, so the test does not hardcode it.
        String version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
        List<String> texts = TestSupport.texts(main.findViewById(R.id.settings_content));
        // containsAll ignores order and any extra texts. The message prints every text found if
        // one is missing.
        assertTrue(texts.toString(), texts.containsAll(List.of("Ola Nordmann", "Storgata 12 B", "0155 OSLO", "900 00 001",
                "ola.nordmann@example.no", main.getString(R.string.security_active_last_scan, "5 mar"), version)));
        ImageView image = main.findViewById(R.id.settings_profile_image);
        // A width of 3 proves the contact photo was decoded and set on the image.
        assertEquals(3, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        // the production build hides the toggle and always uses the location; a build with the toggle shows it
        View gps = main.findViewById(R.id.settings_gps_section);
        assertEquals(View.GONE, gps.getVisibility());
        assertTrue(LocationManager.getInstance().isLocationUsageAllowed());
        // Setting the flag by itself changes nothing on screen. The pause and resume below is what
        // makes the section appear.
        gpsToggle(true);
        controller.pause().resume();
        CompoundButton toggle = main.findViewById(R.id.enable_mcc_checkbox);
        assertEquals(View.VISIBLE, gps.getVisibility());
        // The box shows unchecked even though location use was already allowed. Clicking it still
        // leaves use allowed.
        assertFalse(toggle.isChecked());
        toggle.performClick();
        assertTrue(LocationManager.getInstance().isLocationUsageAllowed());
    }

    @Test
    public void changePasswordAndUsernamePagesEndOnTheCallbackAndTheProfileReloads() throws Exception {
        openSettings();

        Intent started = tap(R.id.settings_changepass);
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
        assertEquals(main.getString(R.string.settings_change_password), page.getSupportActionBar().getTitle().toString());
        String callback = submit(page, Map.of("password", "Sommer2024", "newPassword", "Vinter2025", "repeatPassword", "Vinter2025"));
        // The form redirects to the same callback that was passed as redirect_uri when the page
        // loaded.
        assertEquals("http://localhost", callback);
        // Returning true means the web view does not load the callback. Instead the activity
        // finishes with RESULT_OK.
        assertTrue(client(page).shouldOverrideUrlLoading(webView(page), callback));
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // The fake backend's first user now holds the new password, so the form post reached it.
        assertEquals("Vinter2025", user().get("password").getAsString());
        resultReloadsTheProfile(started, "Fjord");

        started = tap(R.id.settings_changeid);
        page = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
        assertEquals(main.getString(R.string.settings_change_username), page.getSupportActionBar().getTitle().toString());
        callback = submit(page, Map.of("newUsername", "ola.fjord", "password", "Vinter2025"));
        assertTrue(client(page).shouldOverrideUrlLoading(webView(page), callback));
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals("ola.fjord", user().get("username").getAsString());
        resultReloadsTheProfile(started, "Berg");
        // The customer is fetched once when the screen opens and once after each of the two
        // results, 1 + 2 = 3. Contact details are fetched only on the first load.
        assertEquals(3, Collections.frequency(TestApplication.backend().requests(), "GET customers/v1"));
        assertEquals(1, Collections.frequency(TestApplication.backend().requests(), "GET customers/v1/contactdetails"));
    }

    @Test
    public void termsPageShowsTheTermsWithTheWebViewCssAsset() throws Exception {
        openSettings();

        // The intent that the terms row started is turned into the page activity.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, tap(R.id.settings_terms_and_conditions)).setup().get();

        assertEquals(main.getString(R.string.terms_and_conditions_screen_title), page.getSupportActionBar().getTitle().toString());
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(webView(page)).getLastLoadDataWithBaseURL();
        // With the asset folder as base URL, the relative href of webView.css resolves to the
        // bundled asset.
        assertEquals("file:///android_asset/", loaded.baseUrl);
        assertTrue(loaded.data, loaded.data.startsWith("<link rel=\"stylesheet\" type=\"text/css\" href=\"webView.css\" />"));
        // The terms string resource is the content, with the stylesheet link placed before it.
        assertTrue(loaded.data, loaded.data.endsWith(main.getString(R.string.terms_and_conditions_text)));
        // Opening the asset throws if webView.css is absent, so this proves the link points at a
        // real file.
        page.getAssets().open("webView.css").close();
        // a link in the terms opens in the browser
        assertTrue(client(page).shouldOverrideUrlLoading(webView(page), "https://www.talrimex.no/vilkar"));
        // Links in the terms leave the app as an ACTION_VIEW intent and do not load in the page.
        assertEquals(Intent.ACTION_VIEW, shadowOf(page).getNextStartedActivity().getAction());
    }

    @Test
    public void logOutWarnsWhenSecurityIsOnThenSignsOut() throws Exception {
        SecurityManager.getInstance().setEligible();
        antiVirusOn();
        openSettings();

        main.findViewById(R.id.settings_logout).performClick();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.security_logout_warning_message), shadowOf(warning).getMessage().toString());
        // The negative button dismisses the warning and leaves the settings in place. The
        // dismissal is awaited because it does not happen within the click.
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.await(() -> !warning.isShowing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.settings_content).getVisibility());

        main.findViewById(R.id.settings_logout).performClick();
        // The positive button confirms log out. Afterwards the backend logout must be requested,
        // the login screen started, the token cleared and security eligibility dropped.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        TestSupport.await(() -> main.isFinishing());
        assertTrue(TestApplication.backend().requests().contains("GET oauth/v2/logout"));
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(SsoLoginActivity.class.getName(), login.getComponent().getClassName());
        assertNull(UserManager.getInstance().getAccessToken());
        assertFalse(SecurityManager.getInstance().isEligible());
    }

    @Test
    public void refusedCustomerDetailsLeaveTheProfileBlankAndTheSettingsUsable() throws Exception {
        // The backend knows no party under this id, so the customer request is refused.
        user().addProperty("customerId", "c-9999");

        openSettings();

        // openSettings still returns, because the container turns visible even after a refusal. It
        // is simply empty, and the spinner is gone.
        assertEquals(List.of(), TestSupport.texts(main.findViewById(R.id.settings_profile_container)));
        assertEquals(View.GONE, main.findViewById(R.id.settings_profile_progressBar).getVisibility());
        assertTrue(TestSupport.texts(main.findViewById(R.id.settings_content)).contains(main.getString(R.string.settings_log_out)));
    }

    @Test
    public void pageErrorsOfferRetryAndAnErrorOnTheCallbackStillEndsThePage() throws Exception {
        openSettings();
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, tap(R.id.settings_changepass)).setup().get();
        WebView web = webView(page);
        String url = shadowOf(web).getLastLoadedUrl();

        // A failed load hides the web view as INVISIBLE, not GONE, and shows the error container
        // with its retry button.
        client(page).onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url);
        assertEquals(View.VISIBLE, page.findViewById(R.id.errorContainer).getVisibility());
        assertEquals(View.INVISIBLE, web.getVisibility());
        page.findViewById(R.id.webview_retry).performClick();
        // The shadow web view loads nothing, so the callbacks that a real reload fires after retry
        // are called by hand.
        client(page).onPageStarted(web, url, null);
        client(page).onPageFinished(web, url);
        assertEquals(View.GONE, page.findViewById(R.id.errorContainer).getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());

        // An error on the callback address under sso/error still ends the page with RESULT_OK, so
        // the caller reloads the profile as after success.
        client(page).onReceivedError(web, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", "http://localhost/sso/error/");
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }

    /** The main screen opened on the settings, as a notification does, with the profile loaded. */
    private void openSettings() throws Exception {
        // The extra opens the main screen straight on settings, the way a notification does,
        // without using the drawer.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_INITIAL_FRAGMENT, "Settings");
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        awaitProfile();
    }

    /**
     * The container turning visible marks the end of the profile load, whether it succeeded or was
     * refused.
     */
    private void awaitProfile() throws Exception {
        View container = main.findViewById(R.id.settings_profile_container);
        TestSupport.await(() -> container.getVisibility() == View.VISIBLE);
    }

    /**
     * Returns the intent the click started, or null if nothing started, which the caller then
     * fails on.
     */
    private Intent tap(int id) {
        main.findViewById(id).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /** The page's result handed back to the main screen; the profile then shows the customer as the server has it now. */
    private void resultReloadsTheProfile(Intent started, String lastName) throws Exception {
        // The backend's party changes before the result arrives, so the new name can only appear
        // through a fresh request.
        TestApplication.backend().state().getAsJsonObject("parties").getAsJsonObject("c-1001").addProperty("lastName", lastName);
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, null);
        // Waits until the name reads the first name followed by lastName, for example "Ola Fjord"
        // for "Fjord".
        TestSupport.await(() -> TestSupport.texts(main.findViewById(R.id.settings_name)).equals(List.of("Ola " + lastName)));
    }

    private static WebView webView(Activity page) {
        return page.findViewById(R.id.webView);
    }

    /**
     * The client the activity set on its web view, so tests can call its callbacks directly.
     */
    private static WebViewClient client(Activity page) {
        return shadowOf(webView(page)).getWebViewClient();
    }

    /**
     * What the web view does with the page it was told to load: fetches it with the activity's
     * headers, fills in its form and submits it; the address the answer redirects to.
     */
    private static String submit(Activity page, Map<String, String> fields) throws Exception {
        // The address and headers from the last loadUrl call are exactly what a real web view
        // would request.
        String url = shadowOf(webView(page)).getLastLoadedUrl();
        Map<String, String> headers = shadowOf(webView(page)).getLastAdditionalHttpHeaders();
        // The page must be the backend's sso/change- page, with the callback URL-encoded as
        // redirect_uri.
        assertTrue(url, url.startsWith(TestApplication.backend().url() + "sso/change-")
                && url.endsWith("?redirect_uri=" + URLEncoder.encode("http://localhost", "UTF-8")));
        assertEquals("Bearer " + UserManager.getInstance().getAccessToken(), headers.get("Authorization"));
        // A real HTTP request to the backend's address, sent with the same headers the activity
        // supplied.
        HttpURLConnection get = (HttpURLConnection) new URL(url).openConnection();
        headers.forEach(get::setRequestProperty);
        String html = read(get.getInputStream());

        StringBuilder form = new StringBuilder();
        // Hidden inputs are copied into the form. Their values come HTML-escaped, so &amp; is
        // turned back into & before URL-encoding.
        Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\">").matcher(html);
        while (hidden.find()) {
            form.append(hidden.group(1)).append('=').append(URLEncoder.encode(hidden.group(2).replace("&amp;", "&"), "UTF-8")).append('&');
        }
        // The caller's fields are added after the hidden ones. Every pair ends in '&', so the body
        // carries a trailing separator.
        for (Map.Entry<String, String> field : fields.entrySet()) {
            form.append(field.getKey()).append('=').append(URLEncoder.encode(field.getValue(), "UTF-8")).append('&');
        }
        Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\"").matcher(html);
        assertTrue(html, action.find());
        // The form action may be relative, so it is resolved against the page address.
        HttpURLConnection post = (HttpURLConnection) new URL(new URL(url), action.group(1)).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read. Following
        // them would try to fetch the callback address.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        post.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(302, post.getResponseCode());
        return post.getHeaderField("Location");
    }

    private static String read(InputStream in) throws Exception {
        // try-with-resources closes the stream even if reading fails.
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static JsonObject user() {
        // The first entry in the backend's auth users, which these tests treat as the signed-in
        // user.
        return TestApplication.backend().area("auth").getAsJsonArray("users").get(0).getAsJsonObject();
    }

    /** The anti-virus turned on, as its screen leaves it. */
    private static void antiVirusOn() {
        // Writes the flag into the preferences file and key that the security code uses. commit()
        // is synchronous, so the flag is in place before any activity starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("no.talrimex.faktura.security.SecuritySharedPreferencesConnector",
                Context.MODE_PRIVATE).edit().putBoolean("no.talrimex.faktura.security.AntiVirusEnabled", true).commit();
    }

    /** The build configuration's GPS toggle flag (on in development builds). */
    private static void gpsToggle(boolean on) throws Exception {
        // The field is static, so get(null) below reads it without an instance. The flag is then
        // set on the shared config object it holds.
        Field current = TelenorApplication.class.getDeclaredField("CONFIG_CURRENT");
        current.setAccessible(true);
        Field flag = current.getType().getDeclaredField("isGPSToggleEnabled");
        flag.setAccessible(true);
        flag.setBoolean(current.get(null), on);
    }

    /** The address book: one contact with a photo, whose number is the customer's. */
    public static class AddressBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Columns are named by the caller's projection. MatrixCursor rejects a row whose
            // length differs from the column count, so the app must ask for exactly four columns,
            // in the order these values match. The phone number is the customer's number with the
            // country code.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"7", "Ola", "+47 900 00 001", "3"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
