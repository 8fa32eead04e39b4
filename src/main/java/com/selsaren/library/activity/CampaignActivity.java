/*
 * Reads the Campaign from its intent and converts it to JSON once for all event payloads. It then
 * lays out a JavaScript-enabled WebView, and the two buttons hand control back to PinchManager
 * before the activity ends.
 */
package com.selsaren.library.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.selsaren.library.R;
import com.selsaren.library.api.dto.beacon.Campaign;
import com.selsaren.library.manager.PinchManager;

/**
 * Shows the campaign of the EXTRA_BEACON_DATA extra: its web page below a top margin of
 * webViewMarginTop dp. Close (also the back key) and delete end it through PinchManager. Showing,
 * closing and deleting are reported to the PinchManager listener as the events
 * PinchEventOnCampaignOpened, ...Closed and ...Deleted, with the campaign as JSON.
 */
public class CampaignActivity extends Activity {

    public static final String EXTRA_BEACON_DATA = "EXTRA_BEACON_DATA";

    private String campaignJson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.norsentio_campaign);

        // Without the extra the activity ends at once, before any event is sent or the layout is
        // used.
        Campaign campaign = (Campaign) getIntent().getSerializableExtra(EXTRA_BEACON_DATA);
        if (campaign == null) {
            finish();
            return;
        }
        campaignJson = new Gson().toJson(campaign);
        // Skipped on recreation, so a rotation does not report the campaign as opened twice.
        if (savedInstanceState == null) {
            PinchManager.getInstance().sendEvent("PinchEventOnCampaignOpened", campaignJson);
        }

        WebView webView = (WebView) findViewById(R.id.norsentio_campaign_web);
        // The cast requires the web view's parent in norsentio_campaign to be a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) webView.getLayoutParams();
        // Converts the stored dp value to pixels and truncates: 50 dp at density 2.625 gives
        // 131.25, so 131 px.
        params.topMargin = (int) (PinchManager.spManager.getWebViewMarginTop()
                * getResources().getDisplayMetrics().density);
        webView.setLayoutParams(params);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this web view instead of handing it
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(campaign.getCampaignWebUrl());

        findViewById(R.id.norsentio_campaign_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close routes through onBackPressed, so the button and the back key share one
                // close-and-report path.
                onBackPressed();
            }
        });
        findViewById(R.id.norsentio_campaign_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PinchManager.getInstance().pinchDeleteCampaign();
                PinchManager.getInstance().sendEvent("PinchEventOnCampaignDeleted", campaignJson);
                // finish() is used instead of onBackPressed, so a deleted campaign is reported
                // only as deleted, not also as closed.
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        PinchManager.getInstance().pinchCloseCampaign();
        PinchManager.getInstance().sendEvent("PinchEventOnCampaignClosed", campaignJson);
        super.onBackPressed();
    }
}
