/*
 * Shows either inline HTML passed in the start intent or a remote page requested with bearer-token
 * and language headers, in a WebView that switches between a progress bar, the page and a retry
 * panel. onCreate wires the action bar, views, web settings and client, then calls loadUrl, which
 * the retry button also calls. The WebViewClient swaps the three views on page start, finish and
 * error, and the shared mIsError flag keeps page callbacks from hiding the error panel until the
 * next loadUrl. Navigations are routed to finishing the screen, an external app or in-place
 * loading. Every setResult call in the class passes RESULT_OK.
 */
package no.talrimex.faktura.ui.settings;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import no.talrimex.faktura.R;
import no.talrimex.faktura.bl.UserManager;
import no.talrimex.faktura.bl.tracking.omniture.OmnitureManager;
import no.talrimex.faktura.network.framework.AppUtil;
import no.talrimex.faktura.network.framework.TelenorConstants;
import no.talrimex.faktura.ui.common.BaseActivity;
import no.talrimex.faktura.util.ActionBarStyler;

public class WebViewActivity extends BaseActivity {

    /**
     * When both the content and URL extras are present, loadUrl uses the content and ignores the
     * URL.
     */
    public static final String EXTRA_STRING_CONTENT = "EXTRA_STRING_CONTENT";
    public static final String EXTRA_STRING_URL = "EXTRA_STRING_URL";
    public static final String EXTRA_STRING_TITLE = "EXTRA_STRING_TITLE";

    private static final boolean ALWAYS_VALIDATE_SESSION = true;
    private static final String CANCEL_ERROR_CODE = "1103";

    private WebView mWebView;
    private ProgressBar mProgressbar;
    private View mErrorContainer;
    private boolean mIsError;

    /**
     * Started without a request code, so the RESULT_OK this screen sets reaches no caller.
     */
    public static void startWebViewActivityWithContent(Context context, String title, String content) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(EXTRA_STRING_CONTENT, content);
        intent.putExtra(EXTRA_STRING_TITLE, title);
        context.startActivity(intent);
    }

    /**
     * The result comes back to the fragment's onActivityResult under requestCode; loadUrl appends
     * "?redirect_uri=" and the encoded callback to this URL exactly as given.
     */
    public static void startWebViewActivityWithUrlForResult(Fragment fragment, String title,
            String url, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), WebViewActivity.class);
        intent.putExtra(EXTRA_STRING_URL, url);
        intent.putExtra(EXTRA_STRING_TITLE, title);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        setupActionBar();
        findViews();
        setupWebView();
        setupErrorView();
        // Set up front so every way out, including finish() from the SSO callback, already reports
        // OK.
        setResult(RESULT_OK);
    }

    @Override
    public void onBackPressed() {
        // Repeated before the default back handling, which finishes the activity.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    private void findViews() {
        mWebView = (WebView) findViewById(R.id.webView);
        mProgressbar = (ProgressBar) findViewById(R.id.progressBar);
        mErrorContainer = findViewById(R.id.errorContainer);
    }

    /**
     * Retry goes through loadUrl so mIsError is cleared first and the next page start can bring
     * back the progress bar.
     */
    private void setupErrorView() {
        findViewById(R.id.webview_retry).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadUrl();
            }
        });

    }

    private void setupWebView() {
        applyWebSettings();
        // true also drops cached files on disk, so the first load is fetched fresh.
        mWebView.clearCache(true);
        setWebClient();
        loadUrl();
    }

    private void loadUrl() {
        try {
            // Must be cleared before loading: onPageStarted only changes views while this is
            // false, so a retry would otherwise leave the error panel showing.
            mIsError = false;
            if (getIntent().hasExtra(EXTRA_STRING_CONTENT)) {
                // The asset-folder base URL lets the relative "webView.css" resolve from the app's
                // assets; the content is prefixed with the stylesheet link and a font tag.
                mWebView.loadDataWithBaseURL("file:///android_asset/",
                        "<link rel=\"stylesheet\" type=\"text/css\" href=\"webView.css\" />"
                                + "<font face=\"light\">"
                                + getIntent().getStringExtra(EXTRA_STRING_CONTENT), "text/html",
                        "UTF-8", null);
            } else {
                // A base B becomes "B?redirect_uri=<encoded>", where URLEncoder turns ':' into
                // "%3A" and '/' into "%2F" so the callback survives as one query value.
                String url = getIntent().getStringExtra(EXTRA_STRING_URL) + "?redirect_uri="
                        + URLEncoder.encode(TelenorConstants.URL_SSO_CALLBACK, "utf-8");
                mWebView.loadUrl(url, createHeaders());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * The headers go only with the initial request from loadUrl; pages the WebView navigates to
     * afterwards are fetched without them.
     */
    private Map<String, String> createHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        String token = UserManager.getInstance().getAccessToken();
        if (token != null) {
            headers.put("Authorization", "Bearer " + token);
        }
        // Locale.toString gives "nb_NO" only for Norwegian Bokmål in Norway; "nb", "no_NO" and
        // every other locale fall to the English header.
        if (Locale.getDefault().toString().equalsIgnoreCase("nb_NO")) {
            headers.put("Accept-Language", "nb-NO,no");
        } else {
            headers.put("Accept-Language", "en-US,en");
        }
        return headers;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void applyWebSettings() {
        final WebSettings webSettings = mWebView.getSettings();
        // The WebView stores no passwords or form values typed into these pages.
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setLoadWithOverviewMode(true);
        // With the wide viewport off, pages are laid out to the device width.
        webSettings.setUseWideViewPort(false);

        // NOTE: This code is used to be able to view console and alert messages in Logcat.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d("WebView test", cm.message());
                // Returning true marks the message as handled, so it is logged only here.
                return true;
            };

            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                    final JsResult result) {
                Log.d("WebView test", message);
                // Confirming at once lets the page's script continue without any dialog being
                // shown.
                result.confirm();
                return true;
            }
        });
    }

    private void setWebClient() {
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Page callbacks that arrive after onReceivedError leave the error panel up until
                // loadUrl resets the flag.
                if (!mIsError) {
                    mProgressbar.setVisibility(View.VISIBLE);
                    mWebView.setVisibility(View.INVISIBLE);
                    mErrorContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!mIsError) {
                    mProgressbar.setVisibility(View.GONE);
                    mWebView.setVisibility(View.VISIBLE);
                    mErrorContainer.setVisibility(View.GONE);
                }
            }

            // Routing order: the SSO callback closes the screen, the web error URL closes with OK,
            // and any host without "talrimex.no" opens externally. The rest open externally for
            // inline content or load in place for URLs.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // true tells the WebView not to load the URL itself; only the in-place branch
                // below hands the decision to the default client.
                boolean isHandled = true;

                if (url.startsWith(TelenorConstants.URL_SSO_CALLBACK)) {
                    handleFinishCallback(url);
                } else {
                    if (url.contains(TelenorConstants.URL_WEB_ERROR)) {
                        setResult(RESULT_OK);
                        finish();
                    } else if (!url.contains("talrimex.no")) {
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            AppUtil.showAlertDialog(WebViewActivity.this,
                                    getString(R.string.common_unknown_error), null);
                        }
                        // Returning here keeps external URLs out of the content/URL branch below.
                        return isHandled;
                    }
                    // In content mode, links with the fixed host string also open externally; in
                    // URL mode the default client returns false, so the WebView loads them in
                    // place.
                    if (getIntent().hasExtra(EXTRA_STRING_CONTENT)) {
                        // Only open in new browser window if the WebView does not have external url
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    } else {
                        isHandled = super.shouldOverrideUrlLoading(view, url);
                    }
                }
                return isHandled;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                // A failing callback URL still counts as completion and closes the screen instead
                // of showing the error panel.
                if (failingUrl.startsWith(TelenorConstants.URL_SSO_CALLBACK)) {
                    handleFinishCallback(failingUrl);
                } else {
                    // Stays true until the retry button calls loadUrl.
                    mIsError = true;
                    mProgressbar.setVisibility(View.GONE);
                    mWebView.setVisibility(View.INVISIBLE);
                    mErrorContainer.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * The callback URL is not inspected; reaching it only closes the screen, with RESULT_OK
     * already set.
     */
    private void handleFinishCallback(String callback) {
        finish();
    }

    private void setupActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        // The title extra is styled and shown as is; onResume uses the same extra to pick a
        // tracking state.
        SpannableString title = ActionBarStyler.getActionbarStyledTitle(this, getIntent()
                .getStringExtra(EXTRA_STRING_TITLE));
        getSupportActionBar().setTitle(title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled;

        switch (item.getItemId()) {
            case android.R.id.home:
                isHandled = true;
                // Up is routed through onBackPressed so it also sets RESULT_OK before finishing.
                onBackPressed();
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
                break;
        }
        return isHandled;
    }

    @Override
    protected void onResume() {
        super.onResume();
        String title = getIntent().getStringExtra(EXTRA_STRING_TITLE);
        // Titles are compared with localized string resources, so only an exact match sends a
        // tracking state; any other title sends nothing.
        if (getString(R.string.settings_change_password).equals(title)) {
            OmnitureManager.getStateBuilder().setName(R.string.tracking_state_change_password)
                    .removeCurrentSubscription().build().send();

        } else if (getString(R.string.settings_change_username).equals(title)) {
            OmnitureManager.getStateBuilder().setName(R.string.tracking_state_change_username)
                    .removeCurrentSubscription().build().send();
        } else if (getString(R.string.terms_and_conditions_screen_title).equals(title)) {
            OmnitureManager.getStateBuilder().setName(R.string.tracking_state_terms_and_conditions)
                    .removeCurrentSubscription().build().send();
        } else if (getString(R.string.security_action_help_antivirus).equals(title)) {
            OmnitureManager.getStateBuilder().setName(R.string.tracking_state_security_antivirus_help)
                    .removeCurrentSubscription().build().send();
        }
    }
}
