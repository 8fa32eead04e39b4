/*
 * Runs an OAuth authorization-code login inside a WebView. onCreate puts the client credentials in
 * the shared key holder, then loadLoginPage builds the authorize URL from them and the selected
 * backend. The WebViewClient watches every navigation and load error for the callback address and
 * hands it to handleCallback, which queues GetTokenOperation; on completion storeToken saves the
 * encrypted token and onLoggedIn finishes the screen. Any failure ends in a dialog whose OK button
 * reloads the login page, and mTokenRequested is the shared flag that allows only one code
 * exchange at a time.
 */
package no.talrimex.faktura.ui.login;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TelenorApplication;
import no.talrimex.faktura.bl.UserManager;
import no.talrimex.faktura.bl.backend.BackendSelectionManager;
import no.talrimex.faktura.network.framework.AppUtil;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.OperationController;
import no.talrimex.faktura.network.framework.SimpleOperationListener;
import no.talrimex.faktura.network.framework.TelenorConstants;
import no.talrimex.faktura.operation.GetTokenOperation;
import no.talrimex.faktura.ui.common.BaseActivity;
import no.talrimex.faktura.ui.main.MainActivity;
import no.talrimex.faktura.util.OperationExceptionHandler;
import no.talrimex.faktura.util.SimpleEncryptionHelper;

/**
 * SSO login: shows the selected backend's login page, catches the redirect to URL_SSO_CALLBACK
 * with the authorization code, exchanges the code for an access token and stores it. Then it
 * answers RESULT_OK and, unless started for a result, opens the main screen with the extras it was
 * started with. Errors are shown in a dialog and the login page is loaded again.
 */
public class SsoLoginActivity extends BaseActivity {

    /**
     * Appended to the backend's URL_LOGIN as an already encoded path, so its slashes stay path
     * separators and are not escaped.
     */
    private static final String PATH_AUTHORIZE = "oauth/v2/authorize";

    private WebView mWebView;
    private ProgressBar mProgressBar;
    /**
     * True from the moment a code exchange is queued until it fails or an error is shown; it
     * blocks a second exchange for the same login and keeps the spinner up while the WebView
     * finishes loading.
     */
    private boolean mTokenRequested;

    /**
     * Shared by showError and the token failure handler: dismissing either dialog starts the login
     * over with a fresh page, which also clears mTokenRequested.
     */
    private final DialogInterface.OnClickListener mReloadListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            loadLoginPage();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sso_login);
        mWebView = (WebView) findViewById(R.id.sso_login_webview);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

        // GetTokenOperation reads the client credentials from the key holder.
        TelenorApplication.getKeys().clientId = getString(R.string.oauth_client_id);
        TelenorApplication.getKeys().secretKey = getString(R.string.oauth_client_secret);

        // The credentials must be set before loadLoginPage, since the authorize URL carries
        // clientId.
        setupWebView();
        loadLoginPage();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        // JavaScript is turned on for the login page, and form data saving is off so the WebView
        // does not keep values typed into the form.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSaveFormData(false);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The callback address is never loaded: it carries the result of the login.
                if (url.startsWith(TelenorConstants.URL_SSO_CALLBACK)) {
                    handleCallback(url);
                    return true;
                }
                // Any navigation whose URL contains the web error address is stopped and replaced
                // by the app's own error dialog.
                if (url.contains(TelenorConstants.URL_WEB_ERROR)) {
                    showError();
                    return true;
                }
                // Every other URL, such as the login form's own pages, is loaded by the WebView as
                // usual.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                showProgress(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // While a token is being fetched the spinner stays visible even though the page
                // has finished loading.
                if (!mTokenRequested) {
                    showProgress(false);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // The callback address may not resolve, so a failed load of it still carries the code.
                if (failingUrl.startsWith(TelenorConstants.URL_SSO_CALLBACK)) {
                    handleCallback(failingUrl);
                } else {
                    showError();
                }
            }
        });
    }

    /**
     * Resets mTokenRequested so a new callback is accepted, then opens
     * <URL_LOGIN>/oauth/v2/authorize?response_type=code&client_id=<id>&redirect_uri=<callback>,
     * with the query values URL-encoded by Uri.Builder.
     */
    private void loadLoginPage() {
        mTokenRequested = false;
        String url = Uri.parse(BackendSelectionManager.getInstance().getSelectedBackend().URL_LOGIN).buildUpon()
                .appendEncodedPath(PATH_AUTHORIZE)
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("client_id", TelenorApplication.getKeys().clientId)
                .appendQueryParameter("redirect_uri", TelenorConstants.URL_SSO_CALLBACK)
                .build().toString();
        mWebView.loadUrl(url);
    }

    /**
     * Exchanges the code of the callback (e.g. http://localhost?code=abc) for a token; a callback
     * without a code (an error or a cancelled login) is shown as an error.
     */
    private void handleCallback(String url) {
        // The callback can arrive twice, through shouldOverrideUrlLoading and through
        // onReceivedError; only the first one starts an exchange.
        if (mTokenRequested) {
            return;
        }
        // Keeps the WebView from going on to load the callback address.
        mWebView.stopLoading();
        String code = Uri.parse(url).getQueryParameter("code");
        if (TextUtils.isEmpty(code)) {
            showError();
            return;
        }
        // Set before queueing, so a callback arriving while the request runs is ignored.
        mTokenRequested = true;
        showProgress(true);
        GetTokenOperation operation = new GetTokenOperation(code, new Operation.OperationContext(this),
                new SimpleOperationListener() {
                    @Override
                    public void commandCompleted(Operation command) {
                        GetTokenOperation.Result result = ((GetTokenOperation) command).getResult();
                        // A missing result, an empty token or a failed store all end in the same
                        // error dialog, which clears mTokenRequested and reloads on OK.
                        if (result == null || TextUtils.isEmpty(result.access_token) || !storeToken(result)) {
                            showError();
                        } else {
                            onLoggedIn();
                        }
                    }

                    @Override
                    public void commandFailed(Operation command) {
                        // Cleared here because the exception handler, not showError, shows this
                        // dialog.
                        mTokenRequested = false;
                        showProgress(false);
                        new OperationExceptionHandler(SsoLoginActivity.this).handle(command, mReloadListener);
                    }
                });
        OperationController.getInstance().queueCommand(operation);
    }

    /**
     * Stores the token encrypted, as UserManager.getAccessToken decrypts it; expires_in is in
     * seconds and UserManager takes milliseconds.
     */
    private boolean storeToken(GetTokenOperation.Result result) {
        try {
            String encryptedToken = SimpleEncryptionHelper.encrypt(result.access_token,
                    SimpleEncryptionHelper.getPasswordForEncoding());
            // For example, an expires_in of 3600 is passed as 3,600,000 milliseconds.
            UserManager.getInstance().setAccessToken(encryptedToken, result.expires_in * 1000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void onLoggedIn() {
        setResult(RESULT_OK);
        // getCallingActivity is null when the screen was opened with startActivity, so the main
        // screen is opened here with this intent's extras; a caller that used
        // startActivityForResult only gets RESULT_OK.
        if (getCallingActivity() == null) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtras(getIntent());
            startActivity(intent);
        }
        finish();
    }

    private void showError() {
        mTokenRequested = false;
        // Stops any page still loading behind the dialog.
        mWebView.stopLoading();
        showProgress(false);
        AppUtil.showAlertDialog(this, getString(R.string.common_unknown_error), mReloadListener);
    }

    private void showProgress(boolean show) {
        mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        // The WebView is made INVISIBLE rather than GONE so it keeps its place in the layout while
        // the spinner shows.
        mWebView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
    }
}
