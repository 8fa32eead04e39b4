/*
 * Activates a SIM by running PutSimCardsOperation through the ResultActivity base, which receives
 * the fields through setMembersFromExtra and the request through getOperation, and reports back
 * through onSuccess or onFailed. The fields must be filled before getOperation is called, because
 * the operation takes them at construction. Each outcome sets a title and description and sends a
 * tracking action.
 */
package no.talrimex.faktura.ui.simcard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import no.talrimex.faktura.R;
import no.talrimex.faktura.bl.tracking.omniture.OmnitureManager;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.operation.mobilesubscription.PutSimCardsOperation;
import no.talrimex.faktura.ui.common.ResultActivity;
import no.talrimex.faktura.util.ServerErrorException;

public class ActivateResultActivity extends ResultActivity {

    /**
     * These keys use the "simcard" segment while ActivateActivity's use "sims", so each screen
     * reads only its own starter's extras.
     */
    private static final String EXTRA_MSISDN = "no.talrimex.faktura.ui.simcard.extra.MSISDN";
    private static final String EXTRA_SIM_MSISDN = "no.talrimex.faktura.ui.simcard.extra.SIM_MSISDN";
    private static final String EXTRA_ICC_ID = "no.talrimex.faktura.ui.simcard.extra.ICC_ID";

    private String mMsisdn;
    private String mSimMsisdn;
    private String mIccId;

    /**
     * iccId is the SIM number typed in ActivateActivity.
     */
    public static void startOrderNewResultActivityForResult(Activity activity, String msisdn,
            String simMsisdn, String iccId, int requestCode) {
        Intent intent = new Intent(activity, ActivateResultActivity.class);
        intent.putExtra(EXTRA_MSISDN, msisdn);
        intent.putExtra(EXTRA_SIM_MSISDN, simMsisdn);
        intent.putExtra(EXTRA_ICC_ID, iccId);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar(R.string.simcards_activate);
    }

    @Override
    protected void setMembersFromExtra(Intent intent) {
        mMsisdn = getIntent().getStringExtra(EXTRA_MSISDN);
        mSimMsisdn = getIntent().getStringExtra(EXTRA_SIM_MSISDN);
        mIccId = getIntent().getStringExtra(EXTRA_ICC_ID);
    }

    @Override
    protected Operation getOperation() {
        // The operation takes msisdn, ICC id, then SIM msisdn, which is not the order the extras
        // are stored in.
        return new PutSimCardsOperation(new Operation.OperationContext(this), mMsisdn, mIccId,
                mSimMsisdn, this);
    }

    @Override
    protected void onFailed(Exception exception) {
        super.onFailed(exception);
        if (exception instanceof ServerErrorException) {
            // Server errors show the server's own message under the activate title.
            setMessage(R.string.activate_simcard_result_title_negative,
                    ((ServerErrorException) exception).getMessage());
        } else {
            // Any other exception gets the fixed negative description.
            setMessage(R.string.activate_simcard_result_title_negative,
                    R.string.activate_simcard_result_description_negative);
        }

        // Failure sends the same action name as success but with the failed marker added.
        OmnitureManager.getActionBuilder().addActivateSimFailed()
                .setName(R.string.tracking_action_activate_sim).build().send();
    }

    @Override
    protected void onSuccess() {
        super.onSuccess();
        setMessage(R.string.activate_simcard_result_title_positive,
                R.string.activate_simcard_result_description_positive);

        OmnitureManager.getActionBuilder().setName(R.string.tracking_action_activate_sim).build()
                .send();
    }
}
