/*
 * Base fragment that shows or hides a campaign section. A subclass supplies the section view
 * through setCampaignSection. On resume a campaign listener is registered with NorSentioManager,
 * and on pause it is cleared, so callbacks arrive only while the fragment is in the foreground.
 * Each callback posts its view change to the UI thread: a received campaign shows the section with
 * a language-chosen title, and a deleted one hides it.
 */
package no.talrimex.faktura.ui.common;

import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.selsaren.library.api.dto.beacon.Campaign;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TelenorApplication;
import no.talrimex.faktura.bl.NorSentioManager;
import no.talrimex.faktura.util.logging.Log;

public class NorSentioFragment extends Fragment{
    private View mCampaignSection;
    private TextView mCampaignSectionTitle;

    /**
     * The section view must contain R.id.campaign_title, because the title view is looked up
     * inside it.
     */
    protected void setCampaignSection(View section) {
        mCampaignSection = section;
        mCampaignSectionTitle = (TextView) mCampaignSection.findViewById(R.id.campaign_title);
    }

    /**
     * Must be called after setCampaignSection, since it attaches the listener to that view.
     */
    protected void setDefaultCampaignSectionListener() {
        mCampaignSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NorSentioManager.getInstance().openCampaign();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        NorSentioManager.getInstance().onPause();
        // Clearing the listener after the manager's own pause stops callbacks from touching this
        // fragment's views while it is not resumed.
        NorSentioManager.getInstance().setOnCurrentCampaignChangedListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        NorSentioManager.getInstance().onResume();
        NorSentioManager.getInstance().setOnCurrentCampaignChangedListener(new NorSentioManager.OnCurrentCampaignChangedListener() {
            @Override
            public void onCampaignReceived(final Campaign campaign) {
                Log.d("SubscriptionSelectionFragment.onCampaignReceived" + campaign);
                // Without a section set, the callback only logs a message.
                if(mCampaignSection != null) {
                    // The view changes run through runOnUiThread, so they happen on the UI thread
                    // whichever thread delivers the callback.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mCampaignSection.setVisibility(View.VISIBLE);
                            String titleToShow;
                            // The Norwegian title is chosen when the two language resources are
                            // equal; otherwise the English title is used.
                            if(TelenorApplication.getAppResources().getString(R.string.common_norwegian_language).
                                    equals(TelenorApplication.getAppResources().getString(R.string.common_current_language))) {
                                titleToShow = campaign.getBubbleTitle_NO();
                            } else {
                                titleToShow = campaign.getBubbleTitle_EN();
                            }
                            // A null or empty campaign title falls back to the default
                            // campaign_title string.
                            if(!TextUtils.isEmpty(titleToShow)) {
                                mCampaignSectionTitle.setText(titleToShow);
                            } else {
                                mCampaignSectionTitle.setText(R.string.campaign_title);
                            }
                        }
                    });
                } else {
                    Log.d("Notification section has not been set");
                }
            }

            @Override
            public void onCampaignDeleted() {
                Log.d("SubscriptionSelectionFragment.onCampaignDeleted");
                if(mCampaignSection != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mCampaignSection.setVisibility(View.GONE);
                        }
                    });
                } else {
                    Log.d("Notification section has not been set");
                }
            }
        });
    }
}
