/*
 * Blocks a SIM by running PostBarringOperation with an msisdn and PIN through the ResultActivity
 * base, which receives the fields through setMembersFromExtra and the request through
 * getOperation. onSuccess and onFailed set a success or error title with a description and send a
 * tracking action.
 */
package no.talrimex.faktura.ui.simcard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import no.talrimex.faktura.R;
import no.talrimex.faktura.bl.tracking.omniture.OmnitureManager;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.operation.mobilesubscriptionbarringservice.PostBarringOperation;
import no.talrimex.faktura.ui.common.ResultActivity;
import no.talrimex.faktura.util.ServerErrorException;

public class BlockSimCardResultActivity extends ResultActivity {

    private static final String EXTRA_MSISDN = "no.talrimex.faktura.ui.simcard.extra.MSISDN";
    /**
     * The PIN travels in the start intent as a plain string extra.
     */
    private static final String EXTRA_PIN = "no.talrimex.faktura.ui.simcard.extra.PIN";

    private String mMsisdn;
    private String mPin;

    public static void startBlockSimCardResultActivityForResult(Activity activity, String msisdn,
            String pin, int requestCode) {
        Intent intent = new Intent(activity, BlockSimCardResultActivity.class);
        intent.putExtra(EXTRA_MSISDN, msisdn);
        intent.putExtra(EXTRA_PIN, pin);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBar(R.string.block_simcard_title);
    }

    @Override
    protected void setMembersFromExtra(Intent intent) {
        mMsisdn = getIntent().getStringExtra(EXTRA_MSISDN);
        mPin = getIntent().getStringExtra(EXTRA_PIN);
    }

    @Override
    protected Operation getOperation() {
        // The operation takes mMsisdn and mPin at construction, so setMembersFromExtra must have
        // run before this.
        return new PostBarringOperation(new Operation.OperationContext(this), mMsisdn, mPin, this);
    }

    @Override
    protected void onFailed(Exception exception) {
        super.onFailed(exception);

        // Server errors show the server's own message under the generic error title; any other
        // exception gets the fixed negative description.
        if (exception instanceof ServerErrorException) {
            setMessage(R.string.result_screen_title_error,
                    ((ServerErrorException) exception).getMessage());
        } else {
            setMessage(R.string.result_screen_title_error,
                    R.string.block_simcard_result_description_negative);
        }

        // Failure sends the same action name as onSuccess, with the failed marker added.
        OmnitureManager.getActionBuilder().addUnblockSimFailed()
                .setName(R.string.tracking_action_unblock_sim).build().send();
    }

    @Override
    protected void onSuccess() {
        super.onSuccess();

        setMessage(R.string.result_screen_title_success,
                R.string.block_simcard_result_description_positive);

        OmnitureManager.getActionBuilder().setName(R.string.tracking_action_unblock_sim).build()
                .send();
    }
}
