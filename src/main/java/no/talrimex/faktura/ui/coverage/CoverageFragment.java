/*
 * Shows a coverage web page inside a WebView and switches between a progress bar, the page and an
 * error panel. onViewCreated binds the views, configures the WebView and starts the first load
 * through loadUrl. The chrome client reveals the page when progress reaches 100, unless the view
 * client has flagged an error. The mIsError field links those two callbacks, and loadUrl clears it
 * so the retry button can restart the cycle. Attaching sets the action bar title, and every resume
 * sends a tracking state.
 */
package no.talrimex.faktura.ui.coverage;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import no.talrimex.faktura.R;
import no.talrimex.faktura.bl.tracking.omniture.OmnitureManager;
import no.talrimex.faktura.ui.common.BaseActivity;
import no.talrimex.faktura.util.ActionBarStyler;

public class CoverageFragment extends Fragment {
    private static final String URL = "http://www.mobilnett.example/privat/dekning/dekning_data.jsp";
    private WebView mWebView;
    private Button mRetryButton;
    private View mErrorLayout;
    private ProgressBar mProgressBar;
    /**
     * Set by onReceivedError and cleared by loadUrl, so a failed load that still reports 100
     * percent progress does not hide the error panel.
     */
    private boolean mIsError;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_coverage, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews();

        loadUrl();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Casts the host to BaseActivity, so attaching to any other activity throws; the title is
        // upper-cased before display.
        ActionBarStyler.setCustomTitle(((BaseActivity) getActivity()).getSupportActionBar(), getString(R.string.title_see_coverage).toUpperCase());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on each resume, so returning to this screen sends the tracking state again.
        OmnitureManager.getStateBuilder().setName(R.string.tracking_state_see_coverage).build().send();
    }

    private void loadUrl() {
        // Clearing the flag first lets the progress callback show the page for this attempt, even
        // after an earlier failure.
        mIsError = false;
        mProgressBar.setVisibility(View.VISIBLE);
        mWebView.setVisibility(View.INVISIBLE);
        mErrorLayout.setVisibility(View.INVISIBLE);

        mWebView.loadUrl(URL);
    }

    private void initViews() {
        // Works only after onCreateView has returned, because getView() is null before that.
        View layout = getView();
        mWebView = (WebView) layout.findViewById(R.id.webView);
        mErrorLayout = layout.findViewById(R.id.errorContainer);
        mProgressBar = (ProgressBar) layout.findViewById(R.id.progressBar);
        mRetryButton = (Button) layout.findViewById(R.id.retryButton);

        // Same starting visibility that loadUrl sets, since it is called right after this method.
        mProgressBar.setVisibility(View.VISIBLE);
        mWebView.setVisibility(View.INVISIBLE);
        mErrorLayout.setVisibility(View.INVISIBLE);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(false);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);

                // Progress can reach 100 after an error callback; the flag keeps the error panel
                // in front in that case.
                if (progress == 100 && !mIsError) {
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mWebView.setVisibility(View.VISIBLE);
                    mErrorLayout.setVisibility(View.INVISIBLE);
                }
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Switch the map on the page into fullscreen mode
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    mWebView.evaluateJavascript("document.getElementsByClassName('leaflet-control-fullscreen-button')[0].click()", null);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                // The flag is set before the views change, so later progress callbacks for this
                // failed load leave the error panel visible.
                mIsError = true;
                mProgressBar.setVisibility(View.INVISIBLE);
                mWebView.setVisibility(View.INVISIBLE);
                mErrorLayout.setVisibility(View.VISIBLE);
            }

        });

        mRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry reruns the whole load, clearing the flag and resetting all three views.
                loadUrl();
            }
        });
    }
}
