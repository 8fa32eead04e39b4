/*
 * Helpers shared by the UI and flow tests, all working against the running test application.
 * signedIn gets a real access token from BackendServer: it posts the first user's credentials to
 * the authorize endpoint, exchanges the returned code, and stores the token encrypted in
 * UserManager. signInOnPage submits the same kind of form for a page shown in a WebView and hands
 * the redirect to the screen's client. await, runStartedServices and started play the parts of
 * Android's message loop, service starts and activity starts that Robolectric leaves to the test,
 * while dashboard and texts open and read the main screen.
 */
package no.talrimex.faktura;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import no.talrimex.faktura.bl.DispatcherManager;
import no.talrimex.faktura.bl.UserManager;
import no.talrimex.faktura.network.framework.TelenorConstants;
import no.talrimex.faktura.ui.main.MainActivity;
import no.talrimex.faktura.util.SimpleEncryptionHelper;

/**
 * What the tests share: a signed-in user, waiting for the app's worker threads, reading screens, and
 * the web view's part of a sign-in.
 */
public final class TestSupport {

    /**
     * FORM captures the action attribute and the form's inner markup. DOTALL lets .*? cross line
     * breaks, and the lazy match stops at the first </form>. All three patterns expect
     * double-quoted attributes.
     */
    private static final Pattern FORM = Pattern.compile("<form[^>]*action=\"([^\"]*)\"[^>]*>(.*?)</form>", Pattern.DOTALL);
    private static final Pattern INPUT = Pattern.compile("<input([^>]*)>");
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private TestSupport() {
    }

    /**
     * A user who has started the app before and holds a token valid for an hour, one that the
     * backend stand-in issued to its first user.
     */
    public static void signedIn() throws Exception {
        DispatcherManager.getInstance().startApplication();
        // The token is stored encrypted with the app's own password for encoding. Its validity is
        // 3600 * 1000 = 3,600,000 ms, one hour.
        UserManager.getInstance().setAccessToken(SimpleEncryptionHelper.encrypt(issuedToken(),
                SimpleEncryptionHelper.getPasswordForEncoding()), 3600 * 1000L);
    }

    /**
     * The first user's sign-in on the stand-in's form, and its code exchanged for a token with the
     * app's client credentials, as the login screen's GetTokenOperation does.
     */
    private static String issuedToken() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        String client = app.getString(R.string.oauth_client_id);
        // Encoded once and sent unchanged in both requests, since an authorization code exchange
        // needs the same redirect URI as the authorize step.
        String redirect = URLEncoder.encode(TelenorConstants.URL_SSO_CALLBACK, "UTF-8");
        // The first entry of the users array in the server's auth area is the account that signs
        // in.
        JsonObject user = TestApplication.backend().area("auth").getAsJsonArray("users").get(0).getAsJsonObject();
        String base = TestApplication.backend().url() + "oauth/v2/";
        // authorize answers the form post with a redirect. Because post does not follow redirects,
        // the Location header still holds the callback address with the code.
        String location = post(base + "authorize", null, "client_id=" + URLEncoder.encode(client, "UTF-8") + "&redirect_uri=" + redirect
                + "&username=" + URLEncoder.encode(user.get("username").getAsString(), "UTF-8")
                + "&password=" + URLEncoder.encode(user.get("password").getAsString(), "UTF-8")).getHeaderField("Location");
        // HTTP Basic client credentials: the client id and secret joined by a colon, then
        // Base64-encoded.
        String credentials = Base64.getEncoder().encodeToString((client + ":" + app.getString(R.string.oauth_client_secret))
                .getBytes(StandardCharsets.UTF_8));
        // The code is taken from the query of the redirect that authorize answered with.
        HttpURLConnection token = post(base + "token", "Basic " + credentials, "code=" + Uri.parse(location).getQueryParameter("code")
                + "&grant_type=authorization_code&redirect_uri=" + redirect);
        // read opens the response stream, which sends the request; the access_token field of the
        // JSON answer is what signedIn stores.
        return JsonParser.parseString(read(token)).getAsJsonObject().get("access_token").getAsString();
    }

    /**
     * Runs the main looper until the condition holds; operations answer from their worker thread
     * through it. Fails after twenty seconds.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The main looper is idled once before the first check, so work that is already posted
        // runs even if the condition then holds at once.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 20000;
        looper.idle();
        // Each round sleeps 10 ms so worker threads can post, then idles the looper to run what
        // they posted, until about 20 seconds have passed.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            looper.idle();
        }
        // Checked once more after the loop, so that a timeout fails with this message instead of
        // returning normally.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /**
     * Runs the services started so far, and those they start, as the system would: an
     * IntentService handles its intent and ends, another service gets its start command and is
     * returned (to see whether it stopped itself).
     */
    @SuppressWarnings("unchecked")
    public static List<Service> runStartedServices() throws Exception {
        List<Service> running = new ArrayList<>();
        Intent intent;
        // getNextStartedService consumes each start it returns. Services started while another one
        // runs are picked up by the same loop, which goes on until no start is left.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                // An IntentService is created, handles its one intent and is destroyed, as the
                // system does once its queue is empty.
                Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent().destroy();
            } else {
                // startCommand(0, 1) means no flags and start id 1. The service is kept and
                // returned so the caller can check whether it stopped itself.
                running.add(Robolectric.buildService((Class<Service>) type, intent).create().startCommand(0, 1).get());
            }
            // Idling after each service runs what it posted to the main thread before the next
            // start is read.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return running;
    }

    /**
     * Builds the activity of the type that the caller started last, as the system would; activities
     * started before it (the welcome pages) are passed over.
     */
    public static <T extends Activity> T started(Activity caller, Class<T> type) {
        Intent intent;
        do {
            // Each call takes the next recorded start, and starts of other types are consumed and
            // dropped. The caller must have started an activity of the given type.
            intent = shadowOf(caller).getNextStartedActivity();
        } while (!type.getName().equals(intent.getComponent().getClassName()));
        // setup() runs create, start, postCreate, resume and visible, so the returned activity is
        // on screen.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The main screen showing the dashboard of the subscription in the row of the subscription list. */
    public static MainActivity dashboard(int row) throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.subscription_selection_list);
        // Waiting for more than one row means the list has loaded before the row is clicked.
        await(() -> list.getCount() > 1);
        // getChildAt counts from the first visible row, so row must be among the visible children.
        list.performItemClick(list.getChildAt(row), row, 0);
        View root = main.findViewById(R.id.main_fragment_container);
        // The usage circle appearing in the fragment container is taken as the sign that the
        // dashboard is shown.
        await(() -> root.findViewById(R.id.usage_circle_view) != null);
        return main;
    }

    /** The texts of the visible views below view, and the page of each visible web view. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // An invisible or gone view hides its whole subtree, so nothing below it is collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A WebView is also a ViewGroup, so it is tested first. Its children are not walked; its
        // URL stands for its content.
        if (view instanceof WebView) {
            texts.add("page: " + ((WebView) view).getUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * The web view's part of a sign-in, which Robolectric's WebView does not do: loads the page the
     * web view shows, submits its form with the user's name and password in the form's text and
     * password fields, and hands the redirect the sign-in answers with to the screen's
     * WebViewClient, as the WebView delivers a redirect. Returns that redirect's address.
     */
    public static String signInOnPage(WebView webView, String username, String password) throws IOException {
        URI page = URI.create(webView.getUrl());
        // The page is fetched again over HTTP, because Robolectric's WebView loads nothing.
        Matcher form = FORM.matcher(read((HttpURLConnection) page.toURL().openConnection()));
        assertTrue("no sign-in form on " + page, form.find());
        StringBuilder body = new StringBuilder();
        // group(2) is the form's inner markup, and each input tag's attribute text is parsed in
        // turn.
        Matcher input = INPUT.matcher(form.group(2));
        while (input.find()) {
            Map<String, String> attributes = new HashMap<>();
            for (Matcher attribute = ATTRIBUTE.matcher(input.group(1)); attribute.find(); ) {
                // Values are unescaped for &amp;, &quot;, &lt; and &gt; before they are
                // URL-encoded again for the body.
                attributes.put(attribute.group(1), attribute.group(2).replace("&amp;", "&").replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">"));
            }
            String type = attributes.getOrDefault("type", "text");
            // A password input gets the password, and a text input (including one without a type)
            // gets the username. Any other input keeps its value attribute, or sends empty if it
            // has none. For example, a hidden field with value="x" is sent as x.
            String value = type.equals("password") ? password : type.equals("text") ? username : attributes.getOrDefault("value", "");
            // Fields are joined with & in the order they appear in the form.
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(attributes.get("name"), "UTF-8"))
                    .append('=').append(URLEncoder.encode(value, "UTF-8"));
        }
        // The action is resolved against the page's URI, so a relative action posts relative to
        // the page's address.
        HttpURLConnection submit = post(page.resolve(form.group(1)).toString(), null, body.toString());
        String location = submit.getHeaderField("Location");
        assertTrue("the sign-in did not redirect: " + submit.getResponseCode(), location != null);
        // Passing the Location to shouldOverrideUrlLoading is how the screen learns of the
        // redirect; the method's return value is not used.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location);
        return location;
    }

    /** A form's POST, with the authorization header when one is given; a redirect is not followed. */
    private static HttpURLConnection post(String address, String authorization, String body) throws IOException {
        HttpURLConnection post = (HttpURLConnection) new URL(address).openConnection();
        // Without this, the connection would follow the redirect and the Location header needed by
        // both sign-in paths would be lost.
        post.setInstanceFollowRedirects(false);
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (authorization != null) {
            post.setRequestProperty("Authorization", authorization);
        }
        try (OutputStream out = post.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return post;
    }

    private static String read(HttpURLConnection connection) throws IOException {
        // getInputStream throws IOException when the answer has an error status, so a failed
        // request surfaces here.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
