/*
 * Presents a PIN entry screen on top of PinActivity, setting its title, description and header and
 * sending a tracking state on creation. When the PIN button is clicked, the SIM msisdn and PIN go
 * to BlockSimCardResultActivity, which performs the block.
 */
package no.talrimex.faktura.ui.simcard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import no.talrimex.faktura.R;
import no.talrimex.faktura.bl.tracking.omniture.OmnitureManager;

public class BlockSimCardActivity extends PinActivity {

    private static final String EXTRA_MSISDN = "no.talrimex.faktura.ui.sims.extra.MSISDN";
    private static final String EXTRA_SIM_MSISDN = "no.talrimex.faktura.ui.sims.extra.SIM_MSISDN";

    private static final int REQUEST_BLOCK_SIMCARD_RESULT = 1;

    private String mMsisdn;
    private String mSimMsisdn;

    public static void startBlockSimCardActivityForResult(Activity activity, String msisdn,
            String simMsisdn, int requestCode) {
        Intent intent = new Intent(activity, BlockSimCardActivity.class);
        intent.putExtra(EXTRA_MSISDN, msisdn);
        intent.putExtra(EXTRA_SIM_MSISDN, simMsisdn);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMsisdn = getIntent().getStringExtra(EXTRA_MSISDN);
        mSimMsisdn = getIntent().getStringExtra(EXTRA_SIM_MSISDN);

        setCustomTitle(getString(R.string.block_simcard_title));

        OmnitureManager.getStateBuilder().setName(R.string.tracking_state_block_sim).build()
                .send();
    }

    @Override
    protected void onPinButtonClicked(String pin) {
        // Only the SIM msisdn is forwarded, and it becomes the result screen's msisdn extra.
        BlockSimCardResultActivity.startBlockSimCardResultActivityForResult(this, mSimMsisdn, pin,
                REQUEST_BLOCK_SIMCARD_RESULT);
    }

    @Override
    protected void initViews() {
        // The base views are built first so the description and header have views to fill.
        super.initViews();
        setDescription(getString(R.string.block_simcard_description));
        setHeaderText(R.string.block_simcards_enter_4_digit_pin);
    }
}
