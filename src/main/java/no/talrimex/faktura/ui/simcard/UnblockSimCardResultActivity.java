/*
 * Performs the unblock by running a DeleteBarringOperation for the given SIM number and PIN, then
 * reports the outcome. ResultActivity drives the flow. This class supplies the extras, the
 * operation to run and the texts for success and failure, and sends a tracking action in both
 * cases.
 */
package no.talrimex.faktura.ui.simcard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import no.talrimex.faktura.R;
import no.talrimex.faktura.bl.tracking.omniture.OmnitureManager;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.operation.mobilesubscriptionbarringservice.DeleteBarringOperation;
import no.talrimex.faktura.ui.common.ResultActivity;
import no.talrimex.faktura.util.ServerErrorException;

public class UnblockSimCardResultActivity extends ResultActivity {

    /**
     * Keys private to this class, so only startUnblockSimCardResultActivityForResult fills them.
     */
    private static final String EXTRA_MSISDN = "no.talrimex.faktura.ui.simcard.extra.MSISDN";
    private static final String EXTRA_PIN = "no.talrimex.faktura.ui.simcard.extra.PIN";

    private String mMsisdn;
    private String mPin;

    public static void startUnblockSimCardResultActivityForResult(Activity activity, String msisdn,
            String pin, int requestCode) {
        Intent intent = new Intent(activity, UnblockSimCardResultActivity.class);
        intent.putExtra(EXTRA_MSISDN, msisdn);
        intent.putExtra(EXTRA_PIN, pin);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBar(R.string.unblock_simcard_title);
    }

    @Override
    protected void setMembersFromExtra(Intent intent) {
        mMsisdn = getIntent().getStringExtra(EXTRA_MSISDN);
        mPin = getIntent().getStringExtra(EXTRA_PIN);
    }

    @Override
    protected Operation getOperation() {
        return new DeleteBarringOperation(new Operation.OperationContext(this), mMsisdn, mPin, this);
    }

    @Override
    protected void onFailed(Exception ex) {
        super.onFailed(ex);
        if (ex instanceof ServerErrorException) {
            setMessage(R.string.unblock_simcard_result_title_negative,
                    ((ServerErrorException) ex).getMessage());
        } else {
            setMessage(R.string.unblock_simcard_result_title_negative,
                    R.string.unblock_simcard_result_description_negative);
        }
        OmnitureManager.getActionBuilder().addUnblockSimFailed()
                .setName(R.string.tracking_action_unblock_sim)
                .build().send();
    }

    @Override
    protected void onSuccess() {
        super.onSuccess();
        setMessage(R.string.unblock_simcard_result_title_positive,
                R.string.unblock_simcard_result_description_positive);

        OmnitureManager.getActionBuilder().setName(R.string.tracking_action_unblock_sim)
                .build().send();
    }
}
