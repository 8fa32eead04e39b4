/*
 * Collects the PIN for unblocking a SIM card on top of PinActivity, then hands the SIM number and
 * the PIN to UnblockSimCardResultActivity, which carries out the unblocking.
 */
package no.talrimex.faktura.ui.simcard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import no.talrimex.faktura.R;
import no.talrimex.faktura.bl.tracking.omniture.OmnitureManager;

public class UnblockSimCardActivity extends PinActivity {

    private static final String EXTRA_MSISDN = "no.talrimex.faktura.ui.sims.extra.MSISDN";
    private static final String EXTRA_SIM_MSISDN = "no.talrimex.faktura.ui.sims.extra.SIM_MSISDN";

    private String mMsisdn;
    private String mSimMsisdn;

    public static void startUnblockSimCardActivityForResult(Activity activity, String msisdn,
            String simMsisdn, int requestCode) {
        Intent intent = new Intent(activity, UnblockSimCardActivity.class);
        intent.putExtra(EXTRA_MSISDN, msisdn);
        intent.putExtra(EXTRA_SIM_MSISDN, simMsisdn);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMsisdn = getIntent().getStringExtra(EXTRA_MSISDN);
        mSimMsisdn = getIntent().getStringExtra(EXTRA_SIM_MSISDN);
        setCustomTitle(getString(R.string.unblock_simcard_title));
        OmnitureManager.getStateBuilder().setName(R.string.tracking_state_unblock_sim).build()
                .send();
    }

    @Override
    protected void initViews() {
        super.initViews();
        setDescription(getString(R.string.unblock_simcard_description));
        setHeaderText(R.string.unblock_simcards_enter_4_digit_pin);
    }

    @Override
    protected void onPinButtonClicked(String pin) {
        UnblockSimCardResultActivity.startUnblockSimCardResultActivityForResult(this, mSimMsisdn,
                pin, 1);
    }

}
